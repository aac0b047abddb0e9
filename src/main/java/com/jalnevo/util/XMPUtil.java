/*
 * Reads a JPEG's marker segments up to Start of Scan, plus the bytes that follow them, parses any
 * XMP APP1 packet it finds into an Xmp object, and can write the file back with a new fixed-size
 * XMP APP1 segment. The constructor must run first. Its call to jpegMarkerSegmentRead fills
 * jpegMarkerSegments, imageData and mImageDataSize, and through readXMP it also fills the xmp
 * field; the constructor then loads image size, heading, pitch and roll into the gpano serializer.
 * addXMP serializes gpano into the new segment, while writeXMP serializes a caller-supplied Xmp
 * and appends that segment to the shared list before saving. Both save paths write SOI, the APP1
 * segments, the other segments in read order with Start of Scan last, and then the image data.
 */
package com.jalnevo.util;

import android.graphics.BitmapFactory;

import com.jalnevo.entity.Xmp;
import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.JpegMarkerSegment;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.utils.ExifReaderFactory;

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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance holds the segments and image bytes of one source file, captured at construction
 * and reused by every later save.
 */
public class XMPUtil {

    private static final Logger LOG = new Logger(XMPUtil.class.getSimpleName());

    /** JPEG Start of Image. */
    private static final char SOI = 0xFFD8;

    /** JPEG Start of Scan. */
    private static final char SOS = 0xFFDA;

    /** JPEG Application1 segment marker. */
    private static final char APP1 = 0xFFE1;

    /** XMP Signature with null character.  */
    private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/"
            + (char) 0x00;

    /** List of JPEG segment markers. */
    private List<JpegMarkerSegment> jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();

    /** Buffer for image data. */
    private byte[] imageData;

    /** Imagedata size. */
    private int mImageDataSize = 0;

    /** Xmp Information. */
    private Xmp xmp = null;

    /** GPano Serializer. */
    private XMPGPanoSirializer gpano = null;

    /**
     * Scale used when rounding degree values.
     */
    private static final int TWO_DECIMAL = 1;

    /**
     * The padding block is SPACE_PADDING bytes built from lines of SPACE_LINE_LENGTH bytes.
     * PADDING_FORMAT "%1$127s" applied to an empty string gives 127 spaces, and CODE_LF adds the
     * 128th byte, so 2048 / 128 = 16 lines fill the buffer exactly. Changing one constant without
     * the others leaves the buffer short or overflows it.
     */
    private final int SPACE_PADDING = 2048;
    private final int SPACE_LINE_LENGTH = 128;
    private final String PADDING_FORMAT = "%1$" + (SPACE_LINE_LENGTH - 1) + "s";
    private final byte CODE_LF = 0x0A;


    /**
     * Constructor.
     * @param file Image file
     * @throws IOException IOException
     * @throws ExifReadException ExifReadException
     */
    public XMPUtil(File file) throws IOException, ExifReadException {
        // gpano is created before reading so the steps below can fill it. jpegMarkerSegmentRead
        // also sets xmp through readXMP, and the pitch and roll lookup further down depends on
        // that.
        gpano = new XMPGPanoSirializer();

        try {
            // Read MarkerSegment
            jpegMarkerSegments = jpegMarkerSegmentRead(file);

            // get OmniInfo
            OmniInfo info = ExifReaderFactory.create(file).getOmniInfo();

            // Get width and height
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only the bounds are decoded, so no pixel memory is allocated; if decoding fails,
            // BitmapFactory leaves outWidth and outHeight at -1, and those values are passed on.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opt);
            gpano.setWidthPixcels(opt.outWidth);
            gpano.setHeightPixcels(opt.outHeight);

            // When no OmniInfo is returned the heading stays unset, but pitch and roll below are
            // still set.
            if (info != null) {
                Double orientationDegrees = info.getOrientationAngle();
                Double elevationDegrees = info.getElevationAngle();
                Double azimuthDegrees = info.getHorizontalAngle();

                // Orientation and azimuth must lie in [0, 360) and elevation in [-90, 90]. A null
                // or out-of-range orientation leaves the heading unset, and a bad elevation or
                // azimuth falls back to the rounded orientation alone.
                boolean checkOrientationDegrees = orientationDegrees != null
                        && 0.0 <= orientationDegrees && orientationDegrees < 360.0;
                boolean checkElevationDegrees = elevationDegrees != null
                        && -90.0 <= elevationDegrees && elevationDegrees <= 90.0;
                boolean checkAzimuthDegrees = azimuthDegrees != null
                        && 0.0 <= azimuthDegrees && azimuthDegrees < 360.0;

                if (checkOrientationDegrees) {
                    if (checkElevationDegrees && checkAzimuthDegrees) {
                        gpano.setHeadingDegrees(
                                createGpanoHeadingDegrees(
                                        orientationDegrees,
                                        elevationDegrees,
                                        azimuthDegrees));
                    } else {
                        gpano.setHeadingDegrees(
                                roundNewScale(TWO_DECIMAL, orientationDegrees));
                    }
                }
            }

            // Pitch and roll come only from an XMP packet already in the source file; a missing
            // packet or property gives 0.0, so setPitchDegrees and setRollDegrees never receive
            // null.
            Double pitchDegrees = null;
            Double rollDegrees = null;
            if (xmp != null) {
                pitchDegrees = xmp.getPitchDegrees();
                rollDegrees = xmp.getRollDegrees();
            }

            if (pitchDegrees == null) {
                pitchDegrees = 0.0d;
            }

            if (rollDegrees == null) {
                rollDegrees = 0.0d;
            }
            gpano.setPitchDegrees(pitchDegrees);
            gpano.setRollDegrees(rollDegrees);

        } catch (IOException e) {
            throw e;
        } catch (ExifReadException e) {
            throw e;
        }
    }

    /**
     *
     * @return xmp
     */
    public Xmp getXmp() {
        // Null when the source file had no XMP segment that parsed; an Xmp with no values set when
        // its packet did not hold exactly one rdf:Description.
        return xmp;
    }

    /**
     * addXMP.
     * @param file File
     * @param mOutFile out file
     * @throws IOException IOException
     */
    public void addXMP(File file,String mOutFile) throws IOException {
        // Uses the gpano values built by the constructor and any resetPitchAndRoll call, not the
        // xmp field. mOutFile is handed to the serializer as a name, while file is the path
        // actually overwritten.
        saveXMPJpegFile(file,mOutFile);
    }

    /**
     * for Image Compensation.
     */
    public void resetPitchAndRoll() {
        // Affects only later addXMP calls, since writeXMP serializes its own Xmp argument instead
        // of gpano.
        if (gpano != null) {
            gpano.setPitchDegrees(0.0d);
            gpano.setRollDegrees(0.0d);
        }
    }

    /**
     * Overwrites file with SOI, each non-XMP APP1 segment, one new XMP segment, then all non-APP1
     * segments and the image data. APP1 segments therefore move ahead of any other segments that
     * preceded them in the source.
     */
    private void saveXMPJpegFile(File file,String outfile) throws IOException {
        DataOutputStream output = null;
        try {
            // Create a new file and overwrite
            output = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));

            // Write SOI
            output.writeChar(SOI);

            // The stored length counts its own two bytes, so getLength() - 2 data bytes follow
            // each marker and length.
            for (JpegMarkerSegment segment : jpegMarkerSegments) {
                if (segment.getMarker() == APP1) {
                    // XMP segments are skipped so only the freshly built one is written.
                    // jpegMarkerSegmentRead never stores XMP segments, but
                    // createXMPGPanoMetadata(Xmp, String) appends them to the list during
                    // writeXMP.
                    if (isXMP(segment)) {
                        // Skip
                        continue;
                    }
                    // Write segment marker
                    output.writeChar(segment.getMarker());
                    // Write segment length
                    output.writeChar(segment.getLength());
                    // Write segment data
                    output.write(segment.getData(), 0,
                            segment.getLength() - 2);

                }
            }

            // Write XMP
            JpegMarkerSegment xmpSegment = new JpegMarkerSegment();
            // Fills xmpSegment with the APP1 marker, a length of 2050 and a 2048-byte padded
            // payload.
            createXMPGPanoMetadata(xmpSegment,outfile);
            // Write segment marker
            output.writeChar(xmpSegment.getMarker());
            // Write segment length
            output.writeChar(xmpSegment.getLength());
            // Write segment data
            output.write(xmpSegment.getData(), 0,
                    xmpSegment.getLength() - 2);

            // Non-APP1 segments keep their read order, and because reading stopped at Start of
            // Scan, that segment is written last, directly before the scan data.
            for (JpegMarkerSegment segment : jpegMarkerSegments) {
                if (segment.getMarker() != APP1) {
                    // Write segment marker
                    output.writeChar(segment.getMarker());
                    // Write segment length
                    output.writeChar(segment.getLength());
                    // Write segment data
                    output.write(segment.getData(), 0,
                            segment.getLength() - 2);
                }
            }

            // Write image data
            output.write(imageData, 0, mImageDataSize);

            output.flush();
            output.close();
        } catch (Throwable e) {
            // On any failure the stream is closed, a close error is only logged, and the original
            // exception is rethrown.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    LOG.d("saveXMPJpegFile() " + e1.getMessage(), e1);
                }
            }
            throw e;
        }
    }

    /**
     * Compares the first 29 bytes of segment data (the signature text plus its terminating NUL)
     * with the XMP signature; data shorter than that is not XMP.
     */
    private boolean isXMP(JpegMarkerSegment segment) {
        byte[] checkXMP = XMP_SIGNATURE.getBytes();
        byte[] target = new byte[checkXMP.length];
        byte[] segmentData = segment.getData();

        if (segmentData.length < checkXMP.length) {
            return false;
        }

        System.arraycopy(segmentData, 0, target, 0, checkXMP.length);

        if (Arrays.equals(checkXMP, target)) {
            return true;
        }
        return false;
    }

    /**
     * Reads from SOI through the Start of Scan segment, collecting non-XMP segments and parsing
     * XMP ones into xmp; everything after SOS goes into imageData.
     */
    private List<JpegMarkerSegment> jpegMarkerSegmentRead(File file)
            throws IOException {
        List<JpegMarkerSegment> segments = new ArrayList<JpegMarkerSegment>();
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {

            // readChar reads two bytes big-endian as an unsigned char, which matches JPEG markers
            // and lengths and lets them be compared with the char constants directly.
            char markerValue = input.readChar();
            if (markerValue != SOI) {
                throw new InvalidObjectException("SOI not found.");
            }

            while (true) {
                try {
                    // Read MarkerSegment
                    markerValue = input.readChar();

                    char segmentLength = input.readChar();
                    // The length field counts itself, so anything under 2 is malformed.
                    // InvalidObjectException is an IOException, so the catch below rethrows it and
                    // reading ends.
                    if (segmentLength < 2) {
                        throw new InvalidObjectException("Invalid segment length.");
                    }

                    // The array has segmentLength bytes but only segmentLength - 2 are read, so
                    // its last two bytes stay zero; the writers output only the first getLength()
                    // - 2 bytes.
                    byte[] segmentData = new byte[segmentLength];
                    input.read(segmentData, 0, segmentLength - 2);

                    JpegMarkerSegment segment = new JpegMarkerSegment();
                    segment.setMarker(markerValue);
                    segment.setLength(segmentLength);
                    segment.setData(segmentData);

                    // XMP segment
                    if (isXMP(segment)) {
                        // XMP segments are parsed but not stored, so a saved file carries only the
                        // newly built packet.
                        readXMP(segment);
                    } else {
                        // Add MarkerSegment
                        segments.add(segment);
                    }

                    // Check SOS
                    if (markerValue == SOS) {
                        // Stopping after SOS means bytes in the compressed scan data are never
                        // read as segments.
                        break;
                    }
                } catch (Exception e) {
                    // A read error is rethrown; any other exception is printed and reading
                    // continues with the next marker.
                    if (e instanceof IOException){
                        // A file that ends before any SOS makes readChar throw EOFException, which
                        // is an IOException too, so the constructor fails.
                        throw e;
                    }
                    // Exceptions from readXMP land here, such as substring failing when a tag is
                    // missing. That segment's bytes were already consumed, so the next readChar
                    // starts at the following marker.
                    e.printStackTrace();
                }
            }

            // Read Image Data
            imageData = new byte[(int) file.length()];
            // imageData is sized to the whole file, which is always more than what remains after
            // SOS. read returns the number of bytes actually read, or -1 when nothing follows.
            mImageDataSize = input.read(imageData);

            return segments;
        }
    }



    /**
     * Builds the 2048-byte payload from the gpano serializer. It starts as 16 space-filled lines,
     * then is overwritten at the start by the 29-byte signature, the 51-byte xpacket header and
     * the serialized packet, and at the end by the 21-byte xpacket trailer.
     */
    private void createXMPGPanoMetadata(JpegMarkerSegment segment,String fileName)
            throws UnsupportedEncodingException {
        ByteBuffer paddingBuffer = ByteBuffer.allocate(SPACE_PADDING);
        try {
            // Sixteen iterations of 127 spaces plus LF fill the 2048 bytes exactly; any spaces
            // left between the packet and the trailer stay in the payload.
            for (int i = 0; i < SPACE_PADDING; i = i + SPACE_LINE_LENGTH) {
                paddingBuffer.put(
                        String.format(PADDING_FORMAT, "").getBytes("UTF-8"));
                paddingBuffer.put(CODE_LF);
            }
        } catch (UnsupportedEncodingException e) {
            throw e;
        }

        // Write segment marker value
        segment.setMarker(APP1);
        // Write segment data
        byte[] xmpPayLoad = gpano.sirialize(fileName);
        // The signature and header take 80 bytes and the trailer 21, so the serialized packet must
        // stay within 1947 bytes. If the three parts exceed 2048 bytes in total, the arraycopy
        // below throws IndexOutOfBoundsException; if the packet falls between the two limits, the
        // trailer overwrites its tail.
        ByteBuffer data = ByteBuffer.allocate(
                XMP_SIGNATURE.getBytes().length
                        + "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes().length
                        + xmpPayLoad.length);
        data.put(XMP_SIGNATURE.getBytes());
        data.put("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes());
        data.put(xmpPayLoad);
        System.arraycopy(data.array(), 0, paddingBuffer.array(), 0, data.array().length);
        System.arraycopy("\n<?xpacket end=\"w\"?>\n".getBytes(), 0, paddingBuffer.array(), paddingBuffer.array().length - "\n<?xpacket end=\"w\"?>\n".getBytes().length, "\n<?xpacket end=\"w\"?>\n".getBytes().length);
        // Length 2050 covers the 2048 data bytes plus the two length bytes, within the 65535 limit
        // of the 16-bit length field.
        segment.setData(paddingBuffer.array());
        // Set segment length
        segment.setLength((char) (SPACE_PADDING + 2));
    }

    /**
     * HeadingDegrees 値を求める
     * @param re Orientation
     * @param theta Elevation
     * @param phi Azimuth
     * @return HeadingDegrees
     */
    private static double createGpanoHeadingDegrees(final double re, final double theta,
            final double phi) {
        // An elevation within ±45 degrees is treated as upright, and the orientation itself
        // becomes the heading, rounded to one decimal place.
        if (-45.0 <= theta && theta <= 45.0) {
            // XY
            //Portrait
            return roundNewScale(TWO_DECIMAL, re);
        }
        // XZ
        double thetaInRad = Math.toRadians(theta);
        double phiInRad = Math.toRadians(phi);
        double azimuthY = 0;
        double azimuthZ = 0;

        // For a camera tilted down or up, phi and theta give Y and Z components with opposite
        // signs in the two cases, and atan2 of the negated components gives an angle in [-180,
        // 180] degrees.
        if (theta < -45) {
            azimuthY = Math.sin(phiInRad);
            azimuthZ = -Math.sin(thetaInRad) * Math.cos(phiInRad);
        } else if (theta > 45) {
            azimuthY = -Math.sin(phiInRad);
            azimuthZ = Math.sin(thetaInRad) * Math.cos(phiInRad);
        }
        double orientationInRad = Math.atan2(-azimuthY, -azimuthZ);
        double orientationInDeg = Math.toDegrees(orientationInRad);
        orientationInDeg = orientationInDeg - re;

        // With re in [0, 360) from the caller, oppositeDirection lies in [0, 720), so % 360 cannot
        // go negative. For theta 90, phi 0, re 30: atan2 gives 180, minus 30 is 150, and 180 - 150
        // = 30.0. For theta -90: atan2 gives -180, minus 30 is -210, 180 - (-210) = 390, and 390 %
        // 360 = 30.0.
        final double oppositeDirection = 180.0 - orientationInDeg;

        return roundNewScale(TWO_DECIMAL, oppositeDirection % 360.0);
    }

    /**
     * new Scale.
     * @param scale scale
     * @param value value
     * @return new Scale
     */
    private static double roundNewScale(int scale, double value) {
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP applies to that value:
        // 0.25 becomes 0.3, but 0.15, stored as 0.1499..., becomes 0.1. TWO_DECIMAL is 1, so
        // callers round to one decimal place.
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Read XMP.
     * @param segment JpegMarkerSegments
     */
    private void readXMP(JpegMarkerSegment segment) {
        StringBuilder sb = null;
        try {
           sb = new StringBuilder(new String(segment.getData(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.d("failed to encording", e);
        }

        // Keeps the text from <x:xmpmeta through the 12-character closing tag, dropping the
        // signature and xpacket wrapper. A missing start tag gives index -1, and a missing end tag
        // gives an end of 11, which lies before any start after the 29-byte signature, so either
        // way substring throws.
        String xmpDataString = sb.substring(
                sb.indexOf("<x:xmpmeta"), sb.indexOf("</x:xmpmeta>") + 12);

        Document xmlDoc = parseToXML(xmpDataString);
        if (xmlDoc == null) {
            return;
        }

        // xmp is replaced even if the Description check below fails, which leaves an Xmp with no
        // values.
        xmp = new Xmp();
        NodeList listDescription = xmlDoc.getElementsByTagName("rdf:Description");
        // Only a packet with exactly one rdf:Description is read, so the loop runs once.
        // Properties written as attributes of that element are not child nodes and are not read.
        if (listDescription == null || listDescription.getLength() != 1) {
            return;
        }

        for (int i = 0 ; i < listDescription.getLength(); i++) {
            NodeList nList = listDescription.item(i).getChildNodes();
            for (int j = 0; j < nList.getLength(); j++) {
                Node node = nList.item(j);
                setTagValue(node);
            }
        }
    }

    private Document parseToXML(final String xmpDataString) {
        if (xmpDataString.equals("") || (xmpDataString == null)) {
            return null;
        }
        InputSource inputSource = new InputSource(new StringReader(xmpDataString));

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Refuse DOCTYPE declarations so no external entities are resolved
            documentBuilderFactory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        // Entity expansion is turned off whether or not the DOCTYPE feature was accepted.
        documentBuilderFactory.setExpandEntityReferences(false);
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Parse errors, including a rejected DOCTYPE, are logged and give null, and readXMP
            // then returns before assigning xmp.
            return documentBuilder.parse(inputSource);
        } catch (Exception e) {
            LOG.d("failed to parse String to XML", e);
        }
        return null;
    }

    private void setTagValue(final Node node) {
        // Whitespace text nodes between elements and empty elements have no first child, so both
        // are skipped.
        if (node == null || node.getFirstChild() == null) {
            return;
        }

        String nodeName = node.getNodeName();
        try {
            // Names are matched exactly with their prefix, so the same properties under another
            // namespace prefix are ignored.
            if (nodeName.equals("GPano:ProjectionType")) {
                xmp.setProjectionType(Xmp.ProjectionType.getFromValue(
                        String.valueOf(node.getFirstChild().getNodeValue())));
            } else if (nodeName.equals("GPano:UsePanoramaViewer")) {
                xmp.setUsePanoramaViewer(Boolean.valueOf(node.getFirstChild().getNodeValue()));
            } else if (nodeName.equals("GPano:CroppedAreaImageWidthPixels")) {
                // Integer.valueOf rejects decimals and surrounding whitespace, while
                // Double.valueOf trims whitespace; a bad number throws NumberFormatException,
                // which the catch below handles.
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setImageWidthPixcels(Integer.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:CroppedAreaImageHeightPixels")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setImageHeightPixcels(Integer.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:FullPanoWidthPixels")) {
                if (node.getFirstChild().getNodeValue() != null) {
                    xmp.setFullWidthPixcels(Integer.valueOf(node.getFirstChild().getNodeValue()));
                }
            } else if (nodeName.equals("GPano:FullPanoHeightPixels")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setFullHeightPixcels(Integer.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:CroppedAreaLeftPixels")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setCroppedAreaLeftPixels(Integer.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:CroppedAreaTopPixels")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setCroppedAreaTopPixels(Integer.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:PoseHeadingDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setHeadingDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:PosePitchDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setPitchDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:PoseRollDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setRollDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:InitialViewHeadingDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setInitialHeadingDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:InitialViewPitchDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setInitialPitchDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:InitialHorizontalFOVDegrees")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setInitialFOVDegrees(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("GPano:InitialCameraDolly")) {
                String strContent = node.getFirstChild().getNodeValue();
                if (strContent != null) {
                    xmp.setInitialDolly(Double.valueOf(strContent));
                }
            } else if (nodeName.equals("RPano:InitialViewProjectionType")) {
                xmp.setInitialViewProjectionType(Xmp.ProjectionType.getFromValue(
                        String.valueOf(node.getFirstChild().getNodeValue())));
            }
        } catch (NumberFormatException e) {
            // Each node is handled by its own call, so a parse failure loses only the current
            // property.
            LOG.d("failed to parse a numerical value", e);
        }
    }

    /**
     * InjectXmp.
     * @param file OutPutFile
     * @param xmp XMP Information
     * @throws IOException
     */
    public void writeXMP(File file, Xmp xmp,String fileName) throws IOException {

        // Create Metadata Segment
        createXMPGPanoMetadata(xmp,fileName);

        // Save XMP in JPEG
        saveXMPJpegFile(file);

    }

    /**
     * Serializes the given Xmp with a fresh XMPGPanoSirializer, so gpano values from the
     * constructor and resetPitchAndRoll are not used. It then appends the 2050-length segment to
     * jpegMarkerSegments, so each call adds one more segment to the list.
     */
    private void createXMPGPanoMetadata(Xmp xmp, String fileName)
            throws UnsupportedEncodingException {

        // Create JPEG Makrer Segment
        JpegMarkerSegment segment = new JpegMarkerSegment();

        // Uses the same 16-line padding and the same signature, header and trailer layout as the
        // gpano overload, with the same 1947-byte limit on the serialized packet.
        ByteBuffer paddingBuffer = ByteBuffer.allocate(SPACE_PADDING);
        for (int i = 0; i < SPACE_PADDING; i = i + SPACE_LINE_LENGTH) {
            paddingBuffer.put(String.format(PADDING_FORMAT, "").getBytes("UTF-8"));
            paddingBuffer.put(CODE_LF);
        }

        // Write segment marker value
        segment.setMarker(APP1);
        // Write segment data
        byte[] xmpPayLoad = new XMPGPanoSirializer().sirialize(xmp,fileName);

        ByteBuffer data = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length + "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes().length + xmpPayLoad.length);
        data.put(XMP_SIGNATURE.getBytes());
        data.put("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n".getBytes());
        data.put(xmpPayLoad);

        System.arraycopy(data.array(), 0, paddingBuffer.array(), 0, data.array().length);
        System.arraycopy("\n<?xpacket end=\"w\"?>\n".getBytes(), 0, paddingBuffer.array(), paddingBuffer.array().length - "\n<?xpacket end=\"w\"?>\n".getBytes().length, "\n<?xpacket end=\"w\"?>\n".getBytes().length);

        segment.setData(paddingBuffer.array());
        // Set segment length
        segment.setLength((char) (SPACE_PADDING + 2));

        // Add JPEG Makrer Segment
        jpegMarkerSegments.add(segment);

    }

    /**
     * Writes APP1 segments first in list order, including non-XMP ones from the source and any
     * appended XMP segments, then the rest. Unlike the other overload it neither filters nor
     * builds XMP segments.
     */
    private void saveXMPJpegFile(File file) throws IOException {
        DataOutputStream output = null;
        try {
            // Create a new file and overwrite
            output = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));

            // Write SOI
            output.writeChar(SOI);

            // Write XMP
            for (JpegMarkerSegment segment : jpegMarkerSegments) {
                if (segment.getMarker() == APP1) {
                    // Write segment marker
                    output.writeChar(segment.getMarker());
                    // Write segment length
                    output.writeChar(segment.getLength());
                    // Write segment data
                    output.write(segment.getData(), 0,
                            segment.getLength() - 2);
                }
            }

            // Start of Scan stays the last non-APP1 segment, so the image data written next
            // follows its header.
            for (JpegMarkerSegment segment : jpegMarkerSegments) {
                if (segment.getMarker() != APP1) {
                    // Write segment marker
                    output.writeChar(segment.getMarker());
                    // Write segment length
                    output.writeChar(segment.getLength());
                    // Write segment data
                    output.write(segment.getData(), 0,
                            segment.getLength() - 2);
                }
            }

            // Write image data (only the bytes actually read after SOS)
            output.write(imageData, 0, Math.max(0, mImageDataSize));

            output.flush();
            output.close();
        } catch (Throwable e) {
            // Closing on failure releases the file handle; a close failure is only logged, so the
            // original exception is the one rethrown.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    LOG.d("saveXMPJpegFile() " + e1.getMessage(), e1);
                }
            }
            throw e;
        }
    }

}
