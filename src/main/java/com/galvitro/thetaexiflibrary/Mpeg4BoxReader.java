/*
 * Scans an MP4 file's box structure once, at construction, and keeps each box's start address,
 * size and type in a flat list. Container types are entered by reading their children in place,
 * and other boxes are skipped by their size, so nested boxes follow their parents in the list.
 * Later calls reopen the file by path: searchBox filters the list by type, getSensorDataHeader
 * parses the header at the start of an RDTA to RDTD box, and getData returns a box's payload.
 */
package com.galvitro.thetaexiflibrary;

import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.thetaexiflibrary.entity.Mp4Box;
import com.galvitro.lib.rexif.entity.SensorDataHeader;
import com.galvitro.lib.rexif.util.FileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Mpeg4BoxReader {

    /**
     * Each box starts with a 4-byte size and a 4-byte type.
     */
    public static final int BOX_INFO_SIZE = 8;
    /**
     * A size of 1 means the real size follows as an 8-byte value.
     */
    public static final int EXTENDED_SIZE  = 1;

    private File file;
    private long startAddress = 0;
    private int size;
    private int type;

    private List<Mp4Box> boxList = new ArrayList<>();

    public Mpeg4BoxReader(File file) throws IOException, Mpeg4ReadException {
        this.file = file;

        FileReader reader = new FileReader(file);
        try {
            for(;;) {
                startAddress = reader.getPosition();
                size = reader.read4Byte();
                // A zero or negative size ends the scan before the box is added to the list.
                if (size <= 0) {
                    break;
                }
                type = reader.read4Byte();
                boxList.add(new Mp4Box(startAddress,size, type));
                // A box of exactly 8 bytes has no payload, so nothing is skipped and the next
                // header follows directly.
                if (size != BOX_INFO_SIZE) {
                    switch (BoxType.getFromValue(type)) {
                        case MOOV:
                            /* fall-through */
                        case META:
                            /* fall-through */
                        case TRAK:
                            /* fall-through */
                        case UDTA:
                            /* fall-through */
                        case MDIA:
                            /* fall-through */
                        case MINF:
                            /* fall-through */
                        case DINF:
                            /* fall-through */
                        case STBL:
                            // Containers are not skipped, so the loop reads their first child
                            // next.
                            break;
                        case MDAT:
                            // Video data having skipped
                            if (size == EXTENDED_SIZE) {
                                // Skips the 8-byte size minus the 16 bytes already consumed: 8 for
                                // size and type and 8 for the size itself.
                                reader.skip(reader.read8Byte() - 16L);
                            } else {
                                reader.skip(size - BOX_INFO_SIZE);
                            }
                            break;
                        default:
                            // Example: a 24-byte box skips 16 bytes past its header to reach the
                            // next box.
                            reader.skip(size - BOX_INFO_SIZE);
                            break;
                    }
                }
                if (size == -1) {
                    break;
                }
            }
        } catch(IOException e) {
            throw e;
        } finally {
            // The reader is closed whether the scan ends by break or by an exception.
            reader.close();
        }
        
    }

    public BoxType getCurrentBoxType() {
        return BoxType.getFromValue(type);
    }

    public void close() {

    }

    public List<Mp4Box> searchBox(BoxType type) throws IOException {
        List<Mp4Box> infoList = new ArrayList<>();
        for (Mp4Box info : boxList) {
            if (info.getType().equals(type)) {
                infoList.add(info);
            }
        }
        return infoList;
    }
    
    public SensorDataHeader getSensorDataHeader(Mp4Box box) throws IOException, Mpeg4ReadException {
        SensorDataHeader header = null;
        FileReader reader = new FileReader(file);
         try {
            BoxType type = box.getType();
            if (type.equals(BoxType.RDTA) || type.equals(BoxType.RDTB)
                    || type.equals(BoxType.RDTC) || type.equals(BoxType.RDTD)) {
                ;
            } else {
                throw new Mpeg4ReadException();
            }
            // Skips past the box header; the fields then follow in order: entries (4 bytes), then
            // sampling rate, unit size and endian (2 bytes each).
            reader.skip(box.getStartAddress() + BOX_INFO_SIZE);
            header = new SensorDataHeader();
            header.setEntries(reader.read4Byte());              
            header.setSamplingRate(reader.read2Byte());
            header.setUnitSize(reader.read2Byte());
            header.setEndian(reader.read2Byte());
            //unknown
            reader.skip(SensorDataHeader.RESERVE_SIZE);
        } finally {
             reader.close();
        }
         return header;
    }

    public byte[] getData(Mp4Box box) throws IOException {
        byte[] data = null;
        // Rejects boxes smaller than a header or reaching past the end of the file before the file
        // is opened.
        if (box.getSize() < BOX_INFO_SIZE
                || box.getStartAddress() < 0
                || box.getStartAddress() + box.getSize() > file.length()) {
            throw new IOException();
        }
        FileReader reader = new FileReader(file);
        try {
            reader.skip(box.getStartAddress() + BOX_INFO_SIZE);
            // Example: a 24-byte box at address 100 yields the 16 bytes from 108 to 123.
            data = reader.readByteArray(box.getSize() - BOX_INFO_SIZE);
        } finally {
            reader.close();
        }
        return data;
    }

}
