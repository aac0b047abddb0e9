/*
 * Reads the per-frame correction records of an RDTD box in an MP4 file, one 16-byte record at a
 * time, through a single open FileReader. The constructor positions the reader past the box header
 * and parses the sensor data header, which supplies the record count and sampling rate.
 * getTopBottomCorrection reads the next record into one reused TopBottomCorrection object.
 * setReadPosition moves forward by skipping and backward by reopening, and close releases the file
 * when done.
 */
package com.galvitro.thetaexiflibrary;

import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.thetaexiflibrary.entity.Mp4Box;
import com.galvitro.lib.rexif.entity.SensorDataHeader;
import com.galvitro.thetaexiflibrary.entity.TopBottomCorrection;
import com.galvitro.lib.rexif.util.FileReader;

import java.io.File;
import java.io.IOException;

public class MovieTopBottomCorrectionReader {

    /**
     * Each record holds X, Y and Z as 2 bytes each, 2 ignored bytes and an 8-byte timestamp.
     */
    private static final int CORRECTION_SIZE = 16;

    private File file;
    private long startAddress;
    private FileReader openedFile = null;
    private TopBottomCorrection currentCorrection;
    private int currentFramePosition;
    private SensorDataHeader header;

    private int totalCorrectionCount;
    private int samplingRate;  // Hz

    public MovieTopBottomCorrectionReader(File file,Mp4Box box) throws IOException, Mpeg4ReadException {
        if (!box.getType().equals(BoxType.RDTD)) {
            throw new Mpeg4ReadException();
        }
        currentCorrection = new TopBottomCorrection();
        currentFramePosition = 0;
        this.file = file;
        this.startAddress = box.getStartAddress();
        openTopBottomCorrection();
        openHeader();
    }

    public TopBottomCorrection getTopBottomCorrection() throws IOException, Mpeg4ReadException {
        readTopBottomCorrection();
        return currentCorrection;
    }

    /**
     * コレクションの読み込み位置を設定
     * 
     * @param position
     * @throws IOException
     * @throws Mpeg4ReadException
     */
    public void setReadPosition(int position) throws IOException, Mpeg4ReadException {
        // Example: position 250 with a sampling rate of 100 gives frame 2; moving to an earlier
        // frame reopens the file because the reader only skips forward.
        int framePosition = position / samplingRate;
        if (currentFramePosition > framePosition) {
            reOpen();
            skipCorrection(framePosition);
        } else if (currentFramePosition < framePosition) {
            skipCorrection(framePosition - currentFramePosition);
        }
        currentFramePosition = framePosition;
    }

    public void reOpen() throws IOException, Mpeg4ReadException {
        openTopBottomCorrection();
        skipHeader();
        // On reopen the header is skipped rather than parsed again, so its byte order is applied
        // here.
        openedFile.setOrder(header.getOrder());
    }

    public int getCorrectionIntervalTime() {
        // Example: a sampling rate of 100 Hz gives 10 ms between records.
        return 1000 / samplingRate;  // msec
    }

    /** Closes the opened file; call when done with the reader. */
    public void close() throws IOException {
        openedFile.close();
    }

    private void openTopBottomCorrection() throws IOException, Mpeg4ReadException {
        if (openedFile != null) {
            openedFile.close();
        }
        currentFramePosition = 0;
        openedFile = new FileReader(file);
        // Skips the 8-byte box size and type so the next read starts at the sensor data header.
        openedFile.skip(startAddress + Mpeg4BoxReader.BOX_INFO_SIZE);
    }

    private void openHeader() throws IOException {
        header = new SensorDataHeader(openedFile);
        totalCorrectionCount = header.getEntries();
        samplingRate = header.getSamplingRate();
    }
    
    private void skipHeader() throws IOException {
        openedFile.skip(SensorDataHeader.HEADER_SIZE);
    }
    
    private void skipCorrection(int correctionSkipCount) throws IOException {
        openedFile.skip(correctionSkipCount * CORRECTION_SIZE);
        currentFramePosition = correctionSkipCount;
    }
    
    private void readTopBottomCorrection() throws IOException {
        // Counts before reading, so with 3 entries the fourth call throws an IOException instead
        // of reading past the records.
        currentFramePosition = currentFramePosition + 1;
        if (currentFramePosition > totalCorrectionCount) {
            throw new IOException();
        }
        // Overwrites the same instance on each call, so a caller holding an earlier result sees it
        // change.
        currentCorrection.setX(openedFile.read2Byte()); 
        currentCorrection.setY(openedFile.read2Byte()); 
        currentCorrection.setZ(openedFile.read2Byte()); 
        //unknown
        openedFile.skip(2);
        currentCorrection.setTimeStamp(openedFile.readByteArray(8)); 
    }

}
