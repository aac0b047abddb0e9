/*
 * Rewrites a JPEG so that its APP1 XMP segment carries GPano panorama metadata. The constructor
 * parses the file's marker segments up to and including SOS and keeps the remaining bytes as
 * imageData. It also fills an XMPGPanoSirializer from the bitmap bounds and camera angles. addXMP
 * writes a new file from that serializer. writeXMP first appends a segment built from a supplied
 * Xmp, then writes. Output order is SOI, non-XMP APP1 segments, one padded XMP segment, the other
 * segments through SOS, then image data.
 */
package com.bellatra.theta.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.JpegMarkerSegment;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.utils.ExifReaderFactory;
import com.jalnevo.entity.Xmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XMPUtil {
	/**
	 * Markers and lengths are held as char because readChar and writeChar move exactly two
	 * big-endian bytes. char is unsigned 16-bit, so 0xFFE1 or a length up to 65535 round-trips
	 * without sign problems.
	 */
	private static final char APP1 = (char)0XFFE1;
	private static final char SOI = (char)0XFFD8;
	private static final char SOS = (char)0XFFDA;
	/**
	 * Includes the terminating NUL byte; isXMP matches segment data against these bytes.
	 */
	private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\0";
	// 小数点第何位で丸めるか
	private static final int TWO_DECIMAL = 1;
	
	// input
	private byte[] imageData;
	private OmniInfo omniInfo = null;
	/**
	 * Filled in the constructor and serialized later, when no appended XMP segment is present.
	 */
	private XMPGPanoSirializer gpano = null;
	
	private Xmp xmp = null;
	
	// 余白を追加するサイズ
	private final int SPACE_PADDING = 2048;
	
	// 余白の一行の長さ
	private final int SPACE_LINE_LENGTH = 128;
	
	// 余白の一行を生成するためのフォーマット
	private final String PADDING_FORMAT = "%1$127s";
	
	// 改行コード
	private final byte CODE_LF = 0x0A;
	
	/**
	 * Holds the segments after SOI through SOS, in file order; writeXMP may append one XMP segment
	 * at the end.
	 */
	private List<JpegMarkerSegment> jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();
	
	public XMPUtil(File file) throws IOException, ExifReadException {
		gpano = new XMPGPanoSirializer();
		try {
			jpegMarkerSegments = jpegMarkerSegmentRead(file);
			
			omniInfo = ExifReaderFactory.create(file).getOmniInfo();
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);

			gpano.setWidthPixcels(options.outWidth);
			gpano.setHeightPixcels(options.outHeight);
			if (omniInfo != null) {
				Double x = omniInfo.getOrientationAngle();
				Double y = omniInfo.getElevationAngle();
				Double z = omniInfo.getHorizontalAngle();
				boolean angleFlag = false, locationFlag = false, directionFlag = false;
				
				// Each angle counts only inside its range: x in [0, 360), y in [-90, 90], z in [0,
				// 360). A null or out-of-range x leaves the heading unset, so no
				// PoseHeadingDegrees element is written.
				if (x != null && 0.0 <= x && x < 360.0) {
					angleFlag = true;
				}
				if (y != null && -90.0 <= y && y <= 90.0) {
					locationFlag = true;
				}
				if (z != null && 0.0 <= z && z < 360) {
					directionFlag = true;
				}
				
				// With all three angles valid the heading is corrected for steep tilt; otherwise x
				// alone, rounded to one decimal, is used.
				if (angleFlag) {
					if (locationFlag && directionFlag) {
						gpano.setHeadingDegrees(createGpanoHeadingDegrees(x, y, z));
					} else {
						gpano.setHeadingDegrees(roundNewScale(TWO_DECIMAL, x));
					}
				}
			}
		
			// Pitch and roll are written as 0.0 whether or not angle data exists.
			gpano.setPitchDegrees(0.0);
			gpano.setRollDegrees(0.0);
		} catch (IOException ex) {
			throw ex;
		} catch (ExifReadException ex) {
			throw ex;
		}
	}
	
	public Xmp getXmp() {
		return xmp;
	}
	
	public void addXMP(File fromFile) throws IOException {
		saveXMPJpegFile(fromFile);
	}
	
	/**
	 * Overwrites newFile. Each segment writes getLength()-2 data bytes because a JPEG length
	 * counts its own two bytes, e.g. 2050 gives 2048 bytes.
	 */
	private void saveXMPJpegFile(File newFile) throws IOException {
		DataOutputStream outputStream = null;
		try {
			outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));

			// SOI: 0xffd8
			outputStream.writeChar(SOI);
			
			// APP1 (XMP以外): 0xffe1
			for(JpegMarkerSegment s: jpegMarkerSegments) {
				// XMP APP1 segments from the source are dropped here; other APP1 segments keep
				// their order ahead of the new XMP.
				if (s.getMarker() == APP1) {
					if (!isXMP(s)) {
						outputStream.writeChar(s.getMarker());
						outputStream.writeChar(s.getLength());
						outputStream.write(s.getData(), 0, s.getLength() - 2);
					}
				}
			}
			
			// APP1: 0xffe1 (the one writeXMP added after the SOS header, else one from gpano)
			{
				// After writeXMP the appended segment is last. After addXMP the last is SOS, which
				// fails the signature test, so a packet is built from gpano.
				JpegMarkerSegment xmpSegment = jpegMarkerSegments.get(jpegMarkerSegments.size() - 1);
				if (!isXMP(xmpSegment)) {
					xmpSegment = new JpegMarkerSegment();
					createXMPGPanoMetadata(xmpSegment);
				}
				outputStream.writeChar(xmpSegment.getMarker());
				outputStream.writeChar(xmpSegment.getLength());
				outputStream.write(xmpSegment.getData(), 0, xmpSegment.getLength() - 2);
			}

			// APPn: 0xffen
			// SOS: 0xffda
			for(JpegMarkerSegment s: jpegMarkerSegments) {
				// Every APP1 segment, including the appended XMP, was handled above; SOS ends the
				// list, right before the image data.
				if (s.getMarker() == APP1) {
					continue;
				}
				outputStream.writeChar(s.getMarker());
				outputStream.writeChar(s.getLength());
				outputStream.write(s.getData(), 0, s.getLength() - 2);
			}

			// Image data
			// EOI: 0xffd9
			outputStream.write(imageData, 0, imageData.length);
			
			outputStream.flush();
			outputStream.close();

		} catch (IOException ex) {
			throw ex;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					Log.d("saveXMPJpegFile()", ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * Data shorter than the signature, such as a 10-byte payload, returns false before copying.
	 */
	private boolean isXMP(JpegMarkerSegment seg) {
		byte[] sig = XMP_SIGNATURE.getBytes();
		int len = sig.length;
		byte[] arr = seg.getData();
		byte[] cmp = new byte[len];
		
		if (arr.length < len) {
			return false;
		}
		
		System.arraycopy(arr, 0, cmp, 0, len);

		if (Arrays.equals(sig, cmp)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Throws InvalidObjectException when the first two bytes are not 0xFFD8. EOFException passes
	 * through unchanged; any other failure is wrapped in IOException.
	 */
	private List<JpegMarkerSegment> jpegMarkerSegmentRead(File jpegFile) throws IOException {
		try (DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(jpegFile)))) {
			char marker;
			char length;
			byte[] data = null;
			
			// SOI: 0xffd8
			marker = inputStream.readChar();
			if (marker != SOI) {
				throw new InvalidObjectException("SOI not found.");
			}
			
			List<JpegMarkerSegment> segs = new ArrayList<JpegMarkerSegment>();
			
			// APP0: 0xffe0
			// APPn: 0xffen
			// SOS: 0xffda
			while (true) {
				try {
					marker = inputStream.readChar();
					length = inputStream.readChar();
					// The array has length bytes but only length-2 are filled, because the value
					// includes the length field; the last two bytes stay zero.
					data = new byte[length];
					inputStream.read(data, 0, length - 2);
					
					JpegMarkerSegment seg = new JpegMarkerSegment();
					seg.setMarker(marker);
					seg.setLength(length);
					seg.setData(data);
					segs.add(seg);
					
					// The scan data after the SOS header has no marker-length structure, so
					// parsing stops here.
					if (marker == SOS) {
						break;
					}
				} catch (Exception e) {
					if (e instanceof EOFException) {
						throw e;
					} else {
						e.printStackTrace();
						throw new IOException(e);
					}
				}
			}
			
			// Image data
			imageData = new byte[(int)jpegFile.length()];
			int readSize = inputStream.read(imageData);
			// 読み込んだ分だけに切り詰める
			imageData = Arrays.copyOf(imageData, Math.max(readSize, 0));
			
			return segs;
		}
	}
	
	/**
	 * Builds a fixed 2048-byte payload of 16 lines, each 127 spaces plus LF (16 × 128 = 2048).
	 * Signature, packet header and gpano XML overwrite its start and the packet trailer its end.
	 * The header part must fit in 2048 bytes less the trailer.
	 */
	private void createXMPGPanoMetadata(JpegMarkerSegment seg) throws UnsupportedEncodingException {
		String xpacketBegin = new String("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
		String xpacketEnd = new String("\n<?xpacket end=\"w\"?>\n");
		ByteBuffer padding = ByteBuffer.allocate(SPACE_PADDING);
		byte[] bLineSeparator = new byte[1];
		int len = 0;

		// パディングデータの生成用データ
		bLineSeparator[0] = CODE_LF;
		try {
			while(len < SPACE_PADDING) {
				// Formatting an empty string at width 127 yields 127 spaces.
				byte[] padline = String.format(PADDING_FORMAT, "").getBytes("UTF-8");
				padding.put(padline);
				padding.put(bLineSeparator);
				len += SPACE_LINE_LENGTH;
			}
		} catch (UnsupportedEncodingException ex) {
			throw ex;
		}
		seg.setMarker(APP1);
		byte[] gpanoData = gpano.sirialize();
		ByteBuffer b = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length + xpacketBegin.getBytes().length + gpanoData.length);
		b.put(XMP_SIGNATURE.getBytes());
		b.put(xpacketBegin.getBytes());
		b.put(gpanoData);
		
		System.arraycopy(b.array(), 0, padding.array(), 0, b.array().length);
		// The trailer fills the last bytes; the spaces between XML and trailer remain as padding.
		System.arraycopy(xpacketEnd.getBytes(), 0, padding.array(), padding.array().length - xpacketEnd.length(), xpacketEnd.length());
		
		seg.setData(padding.array());
		// セグメント長は長さフィールド自身の2バイトを含む
		seg.setLength((char)(SPACE_PADDING + 2));
	}
	
	/**
	 * Writes the result to fromFile, while toFileName only goes to the serializer; the appended
	 * segment stays in the list for later calls.
	 */
	public void writeXMP(File fromFile, Xmp xmp, String toFileName) throws IOException {
		createXMPGPanoMetadata(xmp, toFileName);
		saveXMPJpegFile(fromFile);
	}
	
	// XMP情報のパディングを追加
	private void createXMPGPanoMetadata(Xmp xmp, String toFileName) throws UnsupportedEncodingException {
		JpegMarkerSegment seg = new JpegMarkerSegment();
		String xpacketBegin = new String("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
		String xpacketEnd = new String("\n<?xpacket end=\"w\"?>\n");
		ByteBuffer padding = ByteBuffer.allocate(SPACE_PADDING);
		int len = 0;

		// パディングデータの生成用データ
		while(len < SPACE_PADDING) {
			byte[] padline = String.format(PADDING_FORMAT, "").getBytes("UTF-8");
			padding.put(padline);
			padding.put(CODE_LF);
			len += SPACE_LINE_LENGTH;
		}
		
		seg.setMarker(APP1);
		// Uses the other package's serializer with xmp and toFileName, not the gpano fields filled
		// in the constructor.
		byte[] gpanoData = new com.jalnevo.util.XMPGPanoSirializer().sirialize(xmp, toFileName);
		ByteBuffer b = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length + xpacketBegin.getBytes().length + gpanoData.length);
		
		b.put(XMP_SIGNATURE.getBytes());
		b.put(xpacketBegin.getBytes());
		b.put(gpanoData);
		
		System.arraycopy(b.array(), 0, padding.array(), 0, b.array().length);
		System.arraycopy(xpacketEnd.getBytes(), 0, padding.array(), padding.array().length - xpacketEnd.length(), xpacketEnd.length());

		seg.setData(padding.array());
		seg.setLength((char)(SPACE_PADDING + 2));
		
		// Appended last so that saveXMPJpegFile finds it with its last-element check.
		jpegMarkerSegments.add(seg);
	}
	
	/**
	 * For y within ±45 it returns x rounded; steeper tilt takes atan2 of pitch and yaw terms,
	 * subtracts x and mirrors around 180. For example, x=10, y=90, z=0 gives hcf=-0.0 and vcf=1.
	 * atan2(0.0, -1) is 180, 180-10=170, and (180-170)%360 gives 10.0. For valid x the value
	 * before rounding lies in [0, 360).
	 */
	private static double createGpanoHeadingDegrees(double x, double y, double z) {

		double pitch = y;
		double yaw = z;
		double hcf = 0.0d;
		double vcf = 0.0d;
		if (-45.0 <= y && y <= 45.0) {
			return roundNewScale(TWO_DECIMAL, x);
		}
		
		double pitchRad = Math.toRadians(pitch);
		double yawRad = Math.toRadians(yaw);
		
		// The two branches flip the signs, so with x=10 and yaw 0, both pitch -90 and +90 give
		// 10.0.
		if (pitch < -45.0) {
			hcf = Math.sin(yawRad);
			vcf =  -Math.sin(pitchRad) * Math.cos(yawRad);
		}else if (pitch > 45.0){
			hcf = -Math.sin(yawRad);
			vcf =  Math.sin(pitchRad) * Math.cos(yawRad);
		}
		
		// atan2(-hcf, -vcf)の角度から方位角を引く
		double degrees = Math.toDegrees(Math.atan2(-hcf, -vcf)) - x;
		
		// 180°を起点に向きを反転する
		degrees = (180.0d - degrees) % 360.0;
		return roundNewScale(TWO_DECIMAL, degrees);
	}
	
	// 指定した小数点以下の桁で四捨五入
	private static double roundNewScale(int newScale, double value) {
		
		return new BigDecimal(value).setScale(newScale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
