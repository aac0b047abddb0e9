/*
 * Reads a JPEG file when constructed and keeps it in two forms: the whole file as raw bytes, and a
 * list of marker segments up to and including the first SOS, with the bytes after it kept as image
 * data. copyExifTo parses the target file with a second operator and rewrites it with this file's
 * APP1 segments, followed by the target's own segments other than APP0 and APP1, then the target's
 * image data. clearMakerNote finds the maker note through ExifReader and rewrites this file from
 * rawBytes with that range zeroed. Both write paths use the state read at construction, so the
 * file must not change on disk in between.
 */
package com.galvitro.thetaexiflibrary;

import com.galvitro.thetaexiflibrary.entity.EntryField;
import com.galvitro.thetaexiflibrary.entity.JpegImageData;
import com.galvitro.thetaexiflibrary.entity.JpegMarkerSegment;
import com.galvitro.thetaexiflibrary.util.DataProcessingUtil;
import com.galvitro.thetaexiflibrary.util.FieldDataAnalizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RawExifOperator {
	
	/*
	 * Member fields
	 */
	private File file;
	/**
	 * The whole file, used by writeZeros to rebuild the file around the zeroed range.
	 */
	private byte[] rawBytes;
	/**
	 * Segments in file order; each declared length counts its own two length bytes.
	 */
	private List<JpegMarkerSegment> jpegMarkerSegments;
	/**
	 * The bytes after the SOS segment. The buffer is sized to the whole file, and size records how
	 * many bytes were actually read.
	 */
	private JpegImageData jpegImageData;
	
	public byte[] getRawBytes() {
		return rawBytes;
	}
	public List<JpegMarkerSegment> getJpegMarkerSegments() {
		return jpegMarkerSegments;
	}
	public JpegImageData getJpegImageData() {
		return jpegImageData;
	}
	
	/*
	 * Constructor
	 * @param file File object to read
	 */
	public RawExifOperator(File file) throws IOException, ExifReadException {
		
		this.file = file;
		jpegMarkerSegments = new ArrayList<>();
		jpegImageData = new JpegImageData();
		// Parsing happens here, so a file that does not start with SOI fails construction with
		// ExifReadException.
		read();
	}
	
	public void copyExifTo(File file) throws IOException, ExifReadException {
		
		// Building the operator parses the target's segments and image data before
		// writeJpegMarkerSegments overwrites that same file.
		RawExifOperator operator = new RawExifOperator(file);
		operator.writeJpegMarkerSegments(jpegMarkerSegments);
	}
	
	private void read() throws IOException, ExifReadException {
		
		readRawBytes();
		readJpegMarkerSegmentsAndImageData();
	}
	
	private void readRawBytes() throws IOException {
		
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			rawBytes = new byte[(int) file.length()];
			stream.read(rawBytes);
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			if (stream != null) stream.close();
		}
	}
	
	private void readJpegMarkerSegmentsAndImageData() throws IOException, ExifReadException {
		
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			
			/*
			 * Read SOI
			 * If SOI is not found, cannot process file as Jpeg.
			 */
			char marker = stream.readChar();
			if ('\uffd8' != marker) throw new ExifReadException("SOI not found.");
			
			// An embedded SOI raises the count and SOS lowers it.
			int soiCount = 1;
			while (true) {
				/*
				 * Read Jpeg Marker
				 */
				marker = stream.readChar();
				
				if (marker == '\uffd8') soiCount++;
				if (marker == '\uffda') soiCount--;
				
				/*
				 * Read Jpeg Marker Length
				 */
				char length = stream.readChar();

				/*
				 * Read Jpeg Marker Segment data
				 */
				byte[] data = new byte[length - 2];
				// The payload is length minus 2; for example, a declared length of 16 gives 14
				// payload bytes.
				stream.read(data);
				
				/*
				 * Set Jpeg Marker Segment to segments list
			 	 */
				JpegMarkerSegment segment = new JpegMarkerSegment();
				segment.setMarker(marker);
				segment.setLength(length);
				segment.setData(data);
				jpegMarkerSegments.add(segment);
				
				// Stops once the first SOS segment is stored, so the SOS header stays a segment
				// and everything after it is image data.
				if (marker == '\uffda' || soiCount <= 0) break;
			}
			
			byte[] data = new byte[(int) file.length()];
			// Only the number of bytes this read returned is written back later, not the full
			// buffer.
			int size = stream.read(data);
			jpegImageData.setData(data);
			jpegImageData.setSize(size);
			
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			if (stream != null) stream.close();
		}
	}
	
	/**
	 * Write Jpeg Marker Segments.
	 * APP1 segments come from the given list, the other segments and the image data from this file.
	 */
	private void writeJpegMarkerSegments(List<JpegMarkerSegment> jpegMarkerSegments) throws IOException {
		
		DataOutputStream stream = null;
		try {
			stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			// SOI comes first, then the APP1 segments of the given list in their order.
			stream.writeChar('\uffd8');
			
			/*
			 * APP1 marker first
			 */
			for (JpegMarkerSegment jms : jpegMarkerSegments) {
				char marker = jms.getMarker();
				char length = jms.getLength();
				byte[] data = jms.getData();
				if ('\uffe1' == marker) {
					stream.writeChar(marker);
					stream.writeChar(length);
					stream.write(data);
				}
			}
			
			for (JpegMarkerSegment jms : this.jpegMarkerSegments) {
				char marker = jms.getMarker();
				char length = jms.getLength();
				byte[] data = jms.getData();
				// The target's APP0 and APP1 are dropped, so the output carries only the source's
				// APP1.
				if ('\uffe0' != marker && '\uffe1' != marker) {
					stream.writeChar(marker);
					stream.writeChar(length);
					stream.write(data);
				}
			}
			stream.flush();
			
			// Writes in 1024-byte chunks; for example, size 2500 writes 1024, 1024, then 452
			// bytes.
			int offset = 0;
			do {
				stream.write(jpegImageData.getData(), offset, Math.min(1024, jpegImageData.getSize() - offset));
				offset += 1024;
				stream.flush();
			} while (jpegImageData.getSize() > offset);
			
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			if (stream != null) stream.close();
		}
	}
	
	/**
	 * Clear Maker Note.
	 * 
	 * @throws ExifReadException 
	 */
	public void clearMakerNote() throws IOException, ExifReadException {
		
		ExifReader reader;
		try {
			reader = new ExifReader(file);
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
			// A malformed file that makes ExifReader size an array negatively is reported as
			// ExifReadException.
			throw new ExifReadException("NegativeArraySizeException", 0);
		}
		EntryField field = reader.getExifIfd() == null ? null : reader.getExifIfd().getEntryField(ExifReader.TAG_MAKER_NOTE);
		// A photo from another camera may carry no maker note: nothing to clear.
		if (field == null) return;
		// Exif offsets count from the TIFF header, 12 bytes in when APP1 directly follows SOI: SOI
		// 2, APP1 marker 2, length 2, identifier 6.
		long tiffOffset = 12L;
		// Adds the entry's stored offset to the 12-byte base to get the maker note's position in
		// the file.
		int	offset = (int) (DataProcessingUtil.byteToLong(field.getOffset(), 0) + tiffOffset);
		int length = FieldDataAnalizer.getDataLength(field);
		
		writeZeros(offset, length);
	}
	
	private void writeZeros(int offset, int length) throws IOException {
		
		DataOutputStream stream = null;
		try {
			stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			byte[] zeros = new byte[length];
			Arrays.fill(zeros, (byte) 0);
			// The file keeps its length: bytes before offset, then zeros, then the rest from
			// offset + length. For example, offset 100 and length 50 zero bytes 100 to 149.
			stream.write(rawBytes, 0, offset);
			stream.write(zeros);
			stream.flush();
			
			int cnt = offset + length;
			do {
				stream.write(rawBytes, cnt, Math.min(1024, rawBytes.length - cnt));
				cnt += 1024;
				stream.flush();
			} while (rawBytes.length > cnt);
			
		} catch (IOException ioex) {
			throw ioex;
		} finally {
			if (stream != null) stream.close();
		}
	}
}
