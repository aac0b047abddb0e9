/*
 * Turns an Xmp entity into XML bytes that carry panorama metadata. serialize has createXMP build a
 * fresh DOM tree and store it in the document field, then writedata copies that tree into a byte
 * stream through an identity Transformer. The element order is fixed, and the pose and
 * initial-view values are written only when present. A transform failure makes serialize return
 * null instead of bytes.
 */
package api.ricoh.sv_glcore.util;

import android.content.Context;

import api.ricoh.sv_glcore.GLESutil;
import api.ricoh.sv_glcore.entity.Xmp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the builder and the most recently built document as fields, and each serialize call
 * overwrites the document.
 */
public class XMPGPanoSirializer {

    private int widthPixcels = 2048;
    private int heightPixcels = 1024;

    private Double headingDegrees = null;
    private Double pitchDegrees = null;
    private Double rollDegrees = null;

    /**
     * Created on the first createXMP call and reused afterwards, while each call still gets a new
     * document.
     */
    private DocumentBuilder documentBuilder = null;
    private Document document = null;

    /**
     * serialize xmp information
     */
    public byte[] serialize(Context context, Xmp xmp) {
        // Replaces the document field, so the output always reflects the Xmp passed in this call.
        createXMP(context, xmp);
        if (document == null) {
            return null;
        }
        ByteArrayOutputStream OS = new ByteArrayOutputStream();
        // A failed transform returns null rather than partial bytes.
        if (!writedata(OS, document)) {
            return null;
        }

        return OS.toByteArray();
    }


    private void createXMP(Context context, Xmp XMP) {
        if (documentBuilder == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                documentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        document = documentBuilder.newDocument();

        // create root node, with xml namespace
        Element xmpmeta = document.createElement("x:xmpmeta");
        // Elements use literal prefixed names and hand-written xmlns attributes rather than
        // namespace-aware creation, so the prefixes appear in the output exactly as written.
        xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/");
        // The toolkit attribute ends with the app's version name, which is the reason serialize
        // needs a Context.
        xmpmeta.setAttribute("x:xmptk", "RICOH THETA for Android " + GLESutil.getVersionName(context));
        document.appendChild(xmpmeta);

        Element rdf = document.createElement("rdf:RDF");
        rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        xmpmeta.appendChild(rdf);

        // Every metadata element hangs off this one Description node, in the order it is appended
        // below.
        Element descr = document.createElement("rdf:Description");
        descr.setAttribute("rdf:about", "");
        descr.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
        rdf.appendChild(descr);

        //ProjectionType
        Element e_ProjectionType = document.createElement("GPano:ProjectionType");
        String ProjectionType;
        // A null projection type falls back to the equirectangular value.
        if (XMP.getProjectionType() != null) {
            ProjectionType = XMP.getProjectionType().getValue();
        } else {
            ProjectionType = Xmp.ProjectionType.EQUIRECTANGULAR.getValue();
        }
        // The transformer escapes text nodes on output, so special characters in values need no
        // handling here.
        e_ProjectionType.appendChild(document.createTextNode(ProjectionType));
        descr.appendChild(e_ProjectionType);

        //UsePanoramaViewer
        Element e_UsePanoramaViewer = document.createElement("GPano:UsePanoramaViewer");
        // Written as the capitalized text True or False.
        String UsePanoramaViewer = XMP.getUsePanoramaViewer() ? "True" : "False";
        e_UsePanoramaViewer.appendChild(document.createTextNode(UsePanoramaViewer));
        descr.appendChild(e_UsePanoramaViewer);

        //CroppedAreaImageWidthPixels
        Element e_CroppedAreaImageWidthPixels = document.createElement("GPano:CroppedAreaImageWidthPixels");
        // The cropped-area size comes from the image width and height getters, while the
        // full-panorama size below uses separate getters, so the two can differ for a cropped
        // image.
        e_CroppedAreaImageWidthPixels.appendChild(document.createTextNode(Integer.toString(XMP.getImageWidthPixcels())));
        descr.appendChild(e_CroppedAreaImageWidthPixels);

        //CroppedAreaImageHeightPixels
        Element e_CroppedAreaImageHeightPixels = document.createElement("GPano:CroppedAreaImageHeightPixels");
        e_CroppedAreaImageHeightPixels.appendChild(document.createTextNode(Integer.toString(XMP.getImageHeightPixcels())));
        descr.appendChild(e_CroppedAreaImageHeightPixels);

        //FullPanoWidthPixels
        Element e_FullPanoWidthPixels = document.createElement("GPano:FullPanoWidthPixels");
        e_FullPanoWidthPixels.appendChild(document.createTextNode(Integer.toString(XMP.getFullWidthPixcels())));
        descr.appendChild(e_FullPanoWidthPixels);

        //FullPanoHeightPixels
        Element e_FullPanoHeightPixels = document.createElement("GPano:FullPanoHeightPixels");
        e_FullPanoHeightPixels.appendChild(document.createTextNode(Integer.toString(XMP.getFullHeightPixcels())));
        descr.appendChild(e_FullPanoHeightPixels);

        //CroppedAreaLeftPixels
        Element e_CroppedAreaLeftPixels = document.createElement("GPano:CroppedAreaLeftPixels");
        // Offsets go through String.valueOf and are written as plain decimal text with no
        // formatting.
        e_CroppedAreaLeftPixels.appendChild(document.createTextNode(String.valueOf(XMP.getCroppedAreaLeftPixels())));
        descr.appendChild(e_CroppedAreaLeftPixels);

        //CroppedAreaTopPixels
        Element e_CroppedAreaTopPixels = document.createElement("GPano:CroppedAreaTopPixels");
        e_CroppedAreaTopPixels.appendChild(document.createTextNode(String.valueOf(XMP.getCroppedAreaTopPixels())));
        descr.appendChild(e_CroppedAreaTopPixels);

        // Each pose angle becomes an element only when its getter is non-null, and Double.toString
        // writes 90 as 90.0.
        if (XMP.getHeadingDegrees() != null) {
            Element e_PoseHeadingDegrees = document.createElement("GPano:PoseHeadingDegrees");
            e_PoseHeadingDegrees.appendChild(document.createTextNode(Double.toString(XMP.getHeadingDegrees())));
            descr.appendChild(e_PoseHeadingDegrees);
        }

        if (XMP.getPitchDegrees() != null) {
            Element e_PosePitchDegrees = document.createElement("GPano:PosePitchDegrees");
            e_PosePitchDegrees.appendChild(document.createTextNode(Double.toString(XMP.getPitchDegrees())));
            descr.appendChild(e_PosePitchDegrees);
        }

        if (XMP.getRollDegrees() != null) {
            Element e_PoseRollDegrees = document.createElement("GPano:PoseRollDegrees");
            e_PoseRollDegrees.appendChild(document.createTextNode(Double.toString(XMP.getRollDegrees())));
            descr.appendChild(e_PoseRollDegrees);
        }

        //InitialHeadingDegrees
        if (XMP.getInitialHeadingDegrees() != null) {
            // Getter names differ from element names: initial heading maps to
            // InitialViewHeadingDegrees, FOV to InitialHorizontalFOVDegrees and dolly to
            // InitialCameraDolly.
            Element e_InitialViewHeadingDegrees = document.createElement("GPano:InitialViewHeadingDegrees");
            e_InitialViewHeadingDegrees.appendChild(document.createTextNode(Double.toString(XMP.getInitialHeadingDegrees())));
            descr.appendChild(e_InitialViewHeadingDegrees);
        }

        if (XMP.getInitialPitchDegrees() != null) {
            Element e_InitialViewPitchDegrees = document.createElement("GPano:InitialViewPitchDegrees");
            e_InitialViewPitchDegrees.appendChild(document.createTextNode(Double.toString(XMP.getInitialPitchDegrees())));
            descr.appendChild(e_InitialViewPitchDegrees);
        }

        if (XMP.getInitialRollDegrees() != null) {
            Element e_InitialViewRollDegrees = document.createElement("GPano:InitialViewRollDegrees");
            e_InitialViewRollDegrees.appendChild(document.createTextNode(Double.toString(XMP.getInitialRollDegrees())));
            descr.appendChild(e_InitialViewRollDegrees);
        }

        if (XMP.getInitialFOVDegrees() != null) {
            Element e_InitialHorizontalFOVDegrees = document.createElement("GPano:InitialHorizontalFOVDegrees");
            e_InitialHorizontalFOVDegrees.appendChild(document.createTextNode(Double.toString(XMP.getInitialFOVDegrees())));
            descr.appendChild(e_InitialHorizontalFOVDegrees);
        }

        // The dolly value is appended last, after all the angles, and only when present.
        if (XMP.getInitialDolly() != null) {
            Element e_InitialCameraDolly = document.createElement("GPano:InitialCameraDolly");
            e_InitialCameraDolly.appendChild(document.createTextNode(Double.toString(XMP.getInitialDolly())));
            descr.appendChild(e_InitialCameraDolly);
        }
    }

    /**
     * write to document metadata in stream
     */
    private boolean writedata(OutputStream stream, Document document) {

        Transformer transformer;
        try {
            // A new Transformer is made on each call; with no stylesheet it copies the tree to the
            // stream unchanged.
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            return false;
        }

        // The output has no XML declaration line, so it starts straight at the root element, and
        // it is indented.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        try {
            // Writes into the caller's stream; on failure the stream may hold partial output,
            // which serialize drops by returning null.
            transformer.transform(new DOMSource(document), new StreamResult(stream));
        } catch (TransformerException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
