/*
 * Builds an XMP metadata packet describing a panorama as a DOM tree and serializes it to bytes.
 * There are two paths: sirialize(String) takes image size and optional pose from this object's
 * setters and the initial projection from the editor returned by Editor.getEditor(), while
 * sirialize(Xmp, String) takes every value from an Xmp object. Each call runs createXMP, which
 * replaces the document field with a fresh tree, then writedata, which renders that tree through a
 * Transformer into a byte buffer. The DocumentBuilder is made on first use and reused by later
 * calls on the same instance.
 */
package com.jalnevo.util;

import com.jalnevo.entity.Xmp;
import com.calnotor.edit.Editor;
import com.calnotor.model.Projection;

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

public class XMPGPanoSirializer {

    /**
     * Default size used by sirialize(String) when no setter is called; each value is written as
     * both the cropped-area and the full-panorama size.
     */
    private int widthPixcels = 2048;
    private int heightPixcels = 1024;
    /**
     * Null means the matching Pose element is left out of the output.
     */
    private Double headingDegrees = null;
    private Double pitchDegrees = null;
    private Double rollDegrees = null;

    /**
     * Created lazily in createXMP and reused; document holds the tree from the latest createXMP
     * call and is read right after it by sirialize.
     */
    private DocumentBuilder documentBuilder = null;
    private Document document = null;

    /**
     * Returns null when writing the tree fails, otherwise the XML bytes without a declaration
     * line.
     */
    public byte[] sirialize(String app) {
        this.createXMP(app);
        if (this.document == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (this.writedata(buffer, this.document)) {
            return buffer.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Builds x:xmpmeta > rdf:RDF > rdf:Description and adds one child per property. Names carry
     * their prefixes as plain text through createElement, and the prefixes are bound only by the
     * xmlns attributes set here, not through namespace-aware DOM calls.
     */
    private void createXMP(String app) {
        if (this.documentBuilder == null) {
            try {
                this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        Document doc = this.documentBuilder.newDocument();
        this.document = doc;

        Element xmpMetaElement = doc.createElement("x:xmpmeta");
        xmpMetaElement.setAttribute("xmlns:x", "adobe:ns:meta/");
        // The toolkit attribute ends with the caller's app string after a space.
        xmpMetaElement.setAttribute("x:xmptk", "THETA+ for Android " + app);
        doc.appendChild(xmpMetaElement);

        Element rdfElement = doc.createElement("rdf:RDF");
        rdfElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        xmpMetaElement.appendChild(rdfElement);

        Element descriptionElement = doc.createElement("rdf:Description");
        // This path writes an unprefixed about attribute, while the Xmp path writes rdf:about.
        descriptionElement.setAttribute("about", "");
        descriptionElement.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
        descriptionElement.setAttribute("xmlns:RPano", "http://ns.ricoh.com/photos/1.0/panorama/");
        rdfElement.appendChild(descriptionElement);

        // ProjectionType is always equirectangular on this path; the editor's choice goes only
        // into InitialViewProjectionType below.
        Element projectionTypeElement = doc.createElement("GPano:ProjectionType");
        projectionTypeElement.appendChild(doc.createTextNode("equirectangular"));
        descriptionElement.appendChild(projectionTypeElement);

        Element usePanoramaViewerElement = doc.createElement("GPano:UsePanoramaViewer");
        usePanoramaViewerElement.appendChild(doc.createTextNode("True"));
        descriptionElement.appendChild(usePanoramaViewerElement);

        Editor editor = Editor.getEditor();

        // Maps the editor's current projection to a text token; for any other ProjectionType value
        // the element is still appended, with no text.
        Element rpanProjTypeElement = doc.createElement("RPano:InitialViewProjectionType");
        if (editor.getProjectionType() == Projection.ProjectionType.MIRROR_BALL) {
            rpanProjTypeElement.appendChild(doc.createTextNode("mirror-ball"));
        } else if(editor.getProjectionType() == Projection.ProjectionType.LITTLE_PLANET) {
            rpanProjTypeElement.appendChild(doc.createTextNode("little-planet"));
        } else if(editor.getProjectionType() == Projection.ProjectionType.EQUIRECTANGULAR) {
            rpanProjTypeElement.appendChild(doc.createTextNode("equirectangular"));
        } else if(editor.getProjectionType() == Projection.ProjectionType.RECTILINEAR) {
            rpanProjTypeElement.appendChild(doc.createTextNode("rectilinear"));
        }
        descriptionElement.appendChild(rpanProjTypeElement);

        // Cropped and full sizes come from the same two fields, so the image is declared as the
        // whole panorama; with the defaults both widths are 2048 and both heights 1024.
        Element croppedAreaImageWidthPixelsElement = doc.createElement("GPano:CroppedAreaImageWidthPixels");
        croppedAreaImageWidthPixelsElement.appendChild(doc.createTextNode(Integer.toString(this.widthPixcels)));
        descriptionElement.appendChild(croppedAreaImageWidthPixelsElement);

        Element croppedAreaImageHeightPixelsElement = doc.createElement("GPano:CroppedAreaImageHeightPixels");
        croppedAreaImageHeightPixelsElement.appendChild(doc.createTextNode(Integer.toString(this.heightPixcels)));
        descriptionElement.appendChild(croppedAreaImageHeightPixelsElement);

        Element fullPanoWidthPixelsElement = doc.createElement("GPano:FullPanoWidthPixels");
        fullPanoWidthPixelsElement.appendChild(doc.createTextNode(Integer.toString(this.widthPixcels)));
        descriptionElement.appendChild(fullPanoWidthPixelsElement);

        Element fullPanoHeightPixelsElement = doc.createElement("GPano:FullPanoHeightPixels");
        fullPanoHeightPixelsElement.appendChild(doc.createTextNode(Integer.toString(this.heightPixcels)));
        descriptionElement.appendChild(fullPanoHeightPixelsElement);

        // The crop starts at the top-left corner, consistent with equal cropped and full sizes.
        Element croppedAreaLeftPixelsElement = doc.createElement("GPano:CroppedAreaLeftPixels");
        croppedAreaLeftPixelsElement.appendChild(doc.createTextNode("0"));
        descriptionElement.appendChild(croppedAreaLeftPixelsElement);

        Element croppedAreaTopPixelsElement = doc.createElement("GPano:CroppedAreaTopPixels");
        croppedAreaTopPixelsElement.appendChild(doc.createTextNode("0"));
        descriptionElement.appendChild(croppedAreaTopPixelsElement);

        // Pose angles are written only when set; Double.toString writes 90 as "90.0".
        if (this.headingDegrees != null) {
            Element poseHeadingDegreesElement = doc.createElement("GPano:PoseHeadingDegrees");
            poseHeadingDegreesElement.appendChild(doc.createTextNode(Double.toString(this.headingDegrees)));
            descriptionElement.appendChild(poseHeadingDegreesElement);
        }

        if (this.pitchDegrees != null) {
            Element pitchDegreesElement = doc.createElement("GPano:PosePitchDegrees");
            pitchDegreesElement.appendChild(doc.createTextNode(Double.toString(this.pitchDegrees)));
            descriptionElement.appendChild(pitchDegreesElement);
        }

        if (this.rollDegrees != null) {
            Element rollDegreesElement = doc.createElement("GPano:PoseRollDegrees");
            rollDegreesElement.appendChild(doc.createTextNode(Double.toString(this.rollDegrees)));
            descriptionElement.appendChild(rollDegreesElement);
        }
    }

    /**
     * Renders the tree with an identity Transformer into os; returns false if the transformer
     * cannot be created or the transform fails, and sirialize then returns null.
     */
    private boolean writedata(OutputStream os, Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Output starts at the x:xmpmeta element with no XML declaration, and INDENT adds line
            // breaks and indentation.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            try {
                transformer.transform(new DOMSource(doc), new StreamResult(os));
                return true;
            } catch (TransformerException e) {
                e.printStackTrace();
                return false;
            }
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getWidthPixcels() {
        return widthPixcels;
    }

    /**
     * These setters affect only sirialize(String); sirialize(Xmp, String) reads none of these
     * fields.
     */
    public void setWidthPixcels(int widthPixcels) {
        this.widthPixcels = widthPixcels;
    }

    public int getHeightPixcels() {
        return heightPixcels;
    }

    public void setHeightPixcels(int heightPixcels) {
        this.heightPixcels = heightPixcels;
    }

    public Double getHeadingDegrees() {
        return headingDegrees;
    }

    public void setHeadingDegrees(Double headingDegrees) {
        this.headingDegrees = headingDegrees;
    }

    public Double getPitchDegrees() {
        return pitchDegrees;
    }

    public void setPitchDegrees(Double pitchDegrees) {
        this.pitchDegrees = pitchDegrees;
    }

    public Double getRollDegrees() {
        return rollDegrees;
    }

    public void setRollDegrees(Double rollDegrees) {
        this.rollDegrees = rollDegrees;
    }

    /**
     * Same flow as sirialize(String), but every value comes from xmp and the editor is not
     * consulted.
     */
    public byte[] sirialize(Xmp xmp, String app) {
        this.createXMP(xmp, app);
        if (this.document == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (this.writedata(buffer, this.document)) {
            return buffer.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Builds the same tree shape as createXMP(String) but without the RPano namespace or
     * editor-based element; here the projection, cropped and full sizes and crop offsets all come
     * from xmp and may differ.
     */
    private void createXMP(Xmp xmp, String app) {
        if (this.documentBuilder == null) {
            try {
                this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        Document doc = this.documentBuilder.newDocument();
        this.document = doc;

        Element xmpMetaElement = doc.createElement("x:xmpmeta");
        xmpMetaElement.setAttribute("xmlns:x", "adobe:ns:meta/");
        // Uses a different toolkit prefix before the app string than the other path.
        xmpMetaElement.setAttribute("x:xmptk", "RICOH THETA for Android " + app);
        doc.appendChild(xmpMetaElement);

        Element rdfElement = doc.createElement("rdf:RDF");
        rdfElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        xmpMetaElement.appendChild(rdfElement);

        Element descriptionElement = doc.createElement("rdf:Description");
        descriptionElement.setAttribute("rdf:about", "");
        descriptionElement.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
        rdfElement.appendChild(descriptionElement);

        Element projectionTypeElement = doc.createElement("GPano:ProjectionType");
        String projectionType;
        // A null projection type falls back to the EQUIRECTANGULAR value.
        if (xmp.getProjectionType() != null) {
            projectionType = xmp.getProjectionType().getValue();
        } else {
            projectionType = Xmp.ProjectionType.EQUIRECTANGULAR.getValue();
        }
        projectionTypeElement.appendChild(doc.createTextNode(projectionType));
        descriptionElement.appendChild(projectionTypeElement);

        Element usePanoramaViewerElement = doc.createElement("GPano:UsePanoramaViewer");
        String usePanoramaViewer;
        // The flag is written as "True" or "False", capitalized as in the other path.
        if (xmp.getUsePanoramaViewer()) {
            usePanoramaViewer = "True";
        } else {
            usePanoramaViewer = "False";
        }
        usePanoramaViewerElement.appendChild(doc.createTextNode(usePanoramaViewer));
        descriptionElement.appendChild(usePanoramaViewerElement);

        // Cropped and full sizes come from separate getters, so a partial panorama can be
        // described, e.g. a 2048x512 crop of a 2048x1024 panorama with CroppedAreaTopPixels 256.
        Element croppedAreaImageWidthPixelsElement = doc.createElement("GPano:CroppedAreaImageWidthPixels");
        croppedAreaImageWidthPixelsElement.appendChild(doc.createTextNode(Integer.toString(xmp.getImageWidthPixcels())));
        descriptionElement.appendChild(croppedAreaImageWidthPixelsElement);

        Element croppedAreaImageHeightPixelsElement = doc.createElement("GPano:CroppedAreaImageHeightPixels");
        croppedAreaImageHeightPixelsElement.appendChild(doc.createTextNode(Integer.toString(xmp.getImageHeightPixcels())));
        descriptionElement.appendChild(croppedAreaImageHeightPixelsElement);

        Element fullPanoWidthPixelsElement = doc.createElement("GPano:FullPanoWidthPixels");
        fullPanoWidthPixelsElement.appendChild(doc.createTextNode(Integer.toString(xmp.getFullWidthPixcels())));
        descriptionElement.appendChild(fullPanoWidthPixelsElement);

        Element fullPanoHeightPixelsElement = doc.createElement("GPano:FullPanoHeightPixels");
        fullPanoHeightPixelsElement.appendChild(doc.createTextNode(Integer.toString(xmp.getFullHeightPixcels())));
        descriptionElement.appendChild(fullPanoHeightPixelsElement);

        // String.valueOf writes the offsets in whatever numeric form their getters return.
        Element croppedAreaLeftPixelsElement = doc.createElement("GPano:CroppedAreaLeftPixels");
        croppedAreaLeftPixelsElement.appendChild(doc.createTextNode(String.valueOf(xmp.getCroppedAreaLeftPixels())));
        descriptionElement.appendChild(croppedAreaLeftPixelsElement);

        Element croppedAreaTopPixelsElement = doc.createElement("GPano:CroppedAreaTopPixels");
        croppedAreaTopPixelsElement.appendChild(doc.createTextNode(String.valueOf(xmp.getCroppedAreaTopPixels())));
        descriptionElement.appendChild(croppedAreaTopPixelsElement);

        // Each pose and initial-view value is optional: a null getter leaves its element out, and
        // present ones follow in the fixed order below.
        if (xmp.getHeadingDegrees() != null) {
            Element poseHeadingDegreesElement = doc.createElement("GPano:PoseHeadingDegrees");
            poseHeadingDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getHeadingDegrees())));
            descriptionElement.appendChild(poseHeadingDegreesElement);
        }

        if (xmp.getPitchDegrees() != null) {
            Element pitchDegreesElement = doc.createElement("GPano:PosePitchDegrees");
            pitchDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getPitchDegrees())));
            descriptionElement.appendChild(pitchDegreesElement);
        }

        if (xmp.getRollDegrees() != null) {
            Element rollDegreesElement = doc.createElement("GPano:PoseRollDegrees");
            rollDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getRollDegrees())));
            descriptionElement.appendChild(rollDegreesElement);
        }

        // Initial-view heading, pitch and roll follow the same null-skip rule as the pose angles.
        if (xmp.getInitialHeadingDegrees() != null) {
            Element initialViewHeadingDegreesElement = doc.createElement("GPano:InitialViewHeadingDegrees");
            initialViewHeadingDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getInitialHeadingDegrees())));
            descriptionElement.appendChild(initialViewHeadingDegreesElement);
        }

        if (xmp.getInitialPitchDegrees() != null) {
            Element initialViewPitchDegreesElement = doc.createElement("GPano:InitialViewPitchDegrees");
            initialViewPitchDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getInitialPitchDegrees())));
            descriptionElement.appendChild(initialViewPitchDegreesElement);
        }

        if (xmp.getInitialRollDegrees() != null) {
            Element initialViewRollDegreesElement = doc.createElement("GPano:InitialViewRollDegrees");
            initialViewRollDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getInitialRollDegrees())));
            descriptionElement.appendChild(initialViewRollDegreesElement);
        }

        // The field of view is written under InitialHorizontalFOVDegrees, e.g. "75.0" for a getter
        // value of 75.
        if (xmp.getInitialFOVDegrees() != null) {
            Element initialHorizontalFOVDegreesElement = doc.createElement("GPano:InitialHorizontalFOVDegrees");
            initialHorizontalFOVDegreesElement.appendChild(doc.createTextNode(Double.toString(xmp.getInitialFOVDegrees())));
            descriptionElement.appendChild(initialHorizontalFOVDegreesElement);
        }

        // Dolly is the last optional element, so it always follows any angle elements.
        if (xmp.getInitialDolly() != null) {
            Element initialCameraDollyElement = doc.createElement("GPano:InitialCameraDolly");
            initialCameraDollyElement.appendChild(doc.createTextNode(Double.toString(xmp.getInitialDolly())));
            descriptionElement.appendChild(initialCameraDollyElement);
        }
    }

}
