package api.ricoh.sv_glcore.util;

import android.content.Context;
import android.util.Log;

import api.ricoh.sv_glcore.entity.Xmp;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.entity.JpegMarkerSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class for parsing / archiving the XMP file.
 */
public class XMPUtil {
    private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\u0000";
    private static final char SOI = (char) 0xFFD8;
    private static final char APP1 = (char) 0xFFE1;
    private static final char SOS = (char) 0xFFDA;

    private Xmp xmp = null;
    private List<JpegMarkerSegment> jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();
    private byte[] imageData;

    private final int SPACE_PADDING = 4096;
    private final int SPACE_LINE_LENGTH = 128;
    private final String PADDING_FORMAT = "%1$127s";
    private final byte CODE_LF = 0x0a;

    private static final String TAG_GPANO_PROJECTIONTYPE = "GPano:ProjectionType";
    private static final String TAG_GPANO_USEPANORAMAVIEWER = "GPano:UsePanoramaViewer";
    private static final String TAG_GPANO_CROPPEDAREAIMAGEWIDTHPIXELS = "GPano:CroppedAreaImageWidthPixels";
    private static final String TAG_GPANO_CROPPEDAREAIMAGEHEIGHTPIXELS = "GPano:CroppedAreaImageHeightPixels";
    private static final String TAG_GPANO_FULLPANOWIDTHPIXELS = "GPano:FullPanoWidthPixels";
    private static final String TAG_GPANO_FULLPANOHEIGHTPIXELS = "GPano:FullPanoHeightPixels";
    private static final String TAG_GPANO_CROPPEDAREALEFTPIXELS = "GPano:CroppedAreaLeftPixels";
    private static final String TAG_GPANO_CROPPEDAREATOPPIXELS = "GPano:CroppedAreaTopPixels";
    private static final String TAG_GPANO_POSEHEADINGDEGREES = "GPano:PoseHeadingDegrees";
    private static final String TAG_GPANO_POSEPITCHDEGREES = "GPano:PosePitchDegrees";
    private static final String TAG_GPANO_POSEROLLDEGREES = "GPano:PoseRollDegrees";
    private static final String TAG_GPANO_INITIALVIEWHEADINGDEGREES = "GPano:InitialViewHeadingDegrees";
    private static final String TAG_GPANO_INITIALVIEWPITCHDEGREES = "GPano:InitialViewPitchDegrees";
    private static final String TAG_GPANO_INITIALHORIZONTALFOVDEGREES = "GPano:InitialHorizontalFOVDegrees";
    private static final String TAG_GPANO_INITIALCAMERADOLLY = "GPano:InitialCameraDolly";

    /**
     * Reads the marker segments and the XMP content of a Jpeg file.
     *
     * @param file Jpeg file to read
     * @throws IOException
     * @throws ExifReadException
     */
    public XMPUtil(File file) throws IOException, ExifReadException {
        this.jpegMarkerSegments = jpegMarkerSegmentRead(file);
    }

    /**
     * Get the value of XMP.
     *
     * @return The value of XMP of equirectangular projection extended
     */
    public Xmp getXmp() {
        return this.xmp;
    }


    private void saveXMPJpegFile(File file) throws IOException {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            dos.writeChar(SOI);
            for (JpegMarkerSegment markerSegment : this.jpegMarkerSegments) {
                if (markerSegment.getMarker() == APP1) {
                    dos.writeChar(markerSegment.getMarker());
                    dos.writeChar(markerSegment.getLength());
                    dos.write(markerSegment.getData(), 0, markerSegment.getLength() - 2);
                }
            }
            for (JpegMarkerSegment markerSegment : this.jpegMarkerSegments) {
                if (markerSegment.getMarker() != APP1) {
                    dos.writeChar(markerSegment.getMarker());
                    dos.writeChar(markerSegment.getLength());
                    dos.write(markerSegment.getData(), 0, markerSegment.getLength() - 2);
                }
            }
            dos.write(this.imageData, 0, this.imageData.length);
            dos.flush();
            dos.close();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                Log.d("saveXMPJpegFile()", e.getMessage(), e);
            }

        }
    }

    private boolean isXMP(JpegMarkerSegment jpegMarkerSegment) {
        boolean isXMP = false;
        byte[] xmpIdArray = XMP_SIGNATURE.getBytes();
        int idLen = xmpIdArray.length;
        byte[] data = jpegMarkerSegment.getData();
        byte[] isXMPArray = new byte[idLen];
        if (data.length < idLen)
            return isXMP;
        System.arraycopy(data, 0, isXMPArray, 0, idLen);
        if (Arrays.equals(xmpIdArray, isXMPArray)) {
            isXMP = true;
        }
        return isXMP;
    }

    private List<JpegMarkerSegment> jpegMarkerSegmentRead(File file) throws IOException {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            char marker = dis.readChar();
            if (marker != SOI) {
                throw new InvalidObjectException("SOI not found.");
            }
            List<JpegMarkerSegment> markerSegments = new ArrayList<JpegMarkerSegment>();
            while (true) {
                try {
                    marker = dis.readChar();
                    char len = dis.readChar();
                    if (len < 2) {
                        throw new InvalidObjectException("Invalid segment length.");
                    }
                    byte[] data = new byte[len];
                    dis.read(data, 0, len - 2);
                    JpegMarkerSegment markerSegment = new JpegMarkerSegment();
                    markerSegment.setMarker(marker);
                    markerSegment.setLength(len);
                    markerSegment.setData(data);

                    if (isXMP(markerSegment)) {
                        readXMP(markerSegment);
                    } else {
                        markerSegments.add(markerSegment);
                    }

                    if (marker == SOS) {
                        break;
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.imageData = new byte[(int) file.length()];
            // keep only the bytes after the SOS header, as saveXMPJpegFile writes them all
            this.imageData = Arrays.copyOf(this.imageData, Math.max(dis.read(this.imageData), 0));
            return markerSegments;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Log.d("jpegMarkerSegmentRead()", e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
                Log.d("jpegMarkerSegmentRead()", e.getMessage(), e);
            }
        }
    }

    private void readXMP(JpegMarkerSegment segment) {
        StringBuilder sbXML = null;
        try {
            sbXML = new StringBuilder(new String(segment.getData(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("XMPUtil", "failed to encording", e);
        }
        int start = sbXML.indexOf("<x:xmpmeta");
        int end = sbXML.indexOf("</x:xmpmeta>");
        Document document = parseToXML(sbXML.substring(start, end + 12));
        if (document == null) {
            return;
        }
        this.xmp = new Xmp();
        NodeList rdfList = document.getElementsByTagName("rdf:Description");
        if (rdfList == null || rdfList.getLength() != 1) {
            return;
        }

        for (int idx = 0; idx < rdfList.getLength(); idx++) {
            NamedNodeMap attrsObj = rdfList.item(idx).getAttributes();
            for (int attrsIdx = 0; attrsIdx < attrsObj.getLength(); ++attrsIdx) {
                setTagValue(attrsObj.item(attrsIdx));
            }

            NodeList childList = rdfList.item(idx).getChildNodes();
            for (int childIdx = 0; childIdx < childList.getLength(); ++childIdx) {
                setTagValue(childList.item(childIdx));
            }
        }
    }

    private String getXmpNodeValue(Node node) {
        String value = null;
        if (node == null) {
            return value;
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            value = node.getNodeValue();
        } else if (node.getFirstChild() == null) {
            return value;
        } else {
            value = node.getFirstChild().getNodeValue();
        }
        return value;
    }

    private void setTagValue(Node node) {
        if (node == null) {
            return;
        }
        String tagName = node.getNodeName();
        String tagValue = getXmpNodeValue(node);
        try {
            if (TAG_GPANO_PROJECTIONTYPE.equals(tagName)) {
                xmp.setProjectionType(Xmp.ProjectionType.getFromValue(String.valueOf(tagValue)));
            } else if (TAG_GPANO_USEPANORAMAVIEWER.equals(tagName)) {
                xmp.setUsePanoramaViewer(Boolean.valueOf(tagValue));
            } else if (TAG_GPANO_CROPPEDAREAIMAGEWIDTHPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setImageWidthPixcels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_CROPPEDAREAIMAGEHEIGHTPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setImageHeightPixcels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_FULLPANOWIDTHPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setFullWidthPixcels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_FULLPANOHEIGHTPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setFullHeightPixcels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_CROPPEDAREALEFTPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setCroppedAreaLeftPixels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_CROPPEDAREATOPPIXELS.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setCroppedAreaTopPixels(Integer.valueOf(tagValue));
                }
            } else if (TAG_GPANO_POSEHEADINGDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setHeadingDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_POSEPITCHDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setPitchDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_POSEROLLDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setRollDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_INITIALVIEWHEADINGDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setInitialHeadingDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_INITIALVIEWPITCHDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setInitialPitchDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_INITIALHORIZONTALFOVDEGREES.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setInitialFOVDegrees(Double.valueOf(tagValue));
                }
            } else if (TAG_GPANO_INITIALCAMERADOLLY.equals(tagName)) {
                if (tagValue != null) {
                    xmp.setInitialDolly(Double.valueOf(tagValue));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d("XMPUtil", "failed to parse a numerical value", e);
        }
    }

    /**
     * Write the XMP content of the given Xmp instance with the Jpeg file.
     *
     * @param context Context of application
     * @param outputFile Output jpeg file
     * @param xmp XMP instance for writing
     * @throws IOException
     */
    public void writeXMP(Context context, File outputFile, Xmp xmp) throws IOException{
        createXMPGPanoMetadata(context, xmp);
        saveXMPJpegFile(outputFile);
    }

    /**
     * Parse the XMP string into an XML document.
     *
     * @param xmpstr XMP string
     * @return Document
     */
    private Document parseToXML(String xmpstr) {
        if (xmpstr.equals("") || xmpstr == null) {
            return null;
        }

        InputSource source = new InputSource(new StringReader(xmpstr));
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports it
        try {
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.d("XMPUtil", "failed to disallow DOCTYPE", e);
        }
        Document document = null;
        try {
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            document = builder.parse(source);
        } catch (Exception e) {
            Log.d("XMPUtil", "failed to parse String to XML", e);
            return null;
        }
        return document;
    }

    private void createXMPGPanoMetadata(Context context,Xmp xmp) throws UnsupportedEncodingException {
        JpegMarkerSegment markerSegment = new JpegMarkerSegment();
        String xpacketHeader = new String("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        String xpacketFooter = new String("\n<?xpacket end=\"w\"?>\n");

        ByteBuffer bb = ByteBuffer.allocate(SPACE_PADDING);
        // add space for XPacket
        for (int i = 0; i < SPACE_PADDING; i += SPACE_LINE_LENGTH) {
            bb.put(String.format(PADDING_FORMAT, "").getBytes("UTF-8"));
            bb.put(CODE_LF);
        }

        markerSegment.setMarker(APP1);

        XMPGPanoSirializer serializer = new XMPGPanoSirializer();
        byte[] bodyText = serializer.serialize(context, xmp);

        ByteBuffer tmp = ByteBuffer.allocate(XMP_SIGNATURE.getBytes().length + xpacketHeader.getBytes().length
                + bodyText.length);
        tmp.put(XMP_SIGNATURE.getBytes());
        tmp.put(xpacketHeader.getBytes());
        tmp.put(bodyText);
        System.arraycopy(tmp.array(), 0, bb.array(), 0, tmp.array().length);
        System.arraycopy(xpacketFooter.getBytes(), 0, bb.array(), bb.array().length - xpacketFooter.length(), xpacketFooter.length());

        markerSegment.setData(bb.array());
        markerSegment.setLength((char) (bb.array().length + 2));
        this.jpegMarkerSegments.add(markerSegment);
    }
}
