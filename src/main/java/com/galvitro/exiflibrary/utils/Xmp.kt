/*
 * Builds a panorama metadata packet as XMP text from the current values of an Xmp instance.
 * decodeToString first calls createXMPDocument, which builds a fresh DOM tree, and then writes
 * that tree to a string with indentation and no XML declaration. The tree has an opening xpacket
 * processing instruction, an x:xmpmeta element containing rdf:RDF and a single rdf:Description,
 * and a closing xpacket instruction. The Description holds one child element per field, named by
 * an XmpTags value. The cached builder and the last built document are private state shared by the
 * two methods.
 */
package com.galvitro.exiflibrary.utils

import com.galvitro.exiflibrary.values.XmpTags
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import timber.log.Timber

/**
 * Because this is a data class, equals, hashCode and copy use only the constructor properties, so
 * the private builder and document below never affect equality. The var properties can change
 * between calls, and each call to decodeToString reads their values at that moment.
 */
data class Xmp(
    val projectionType: String = "equirectangular",
    val usePanoramaViewer: Boolean = false,
    var croppedAreaImageWidthPixels: Int = 0,
    var croppedAreaImageHeightPixels: Int = 0,
    var fullPanoWidthPixels: Int = 0,
    var fullPanoHeightPixels: Int = 0,
    var croppedAreaLeftPixels: Int = 0,
    var croppedAreaTopPixels: Int = 0,
    var poseHeadDegrees: Double = 0.0,
    var posePitchDegrees: Double = 0.0,
    var poseRollDegrees: Double = 0.0,
    var initialHeadDegrees: Double = 0.0,
    var initialPitchDegrees: Double = 0.0,
    var initialRollDegrees: Double = 0.0,
    var initialHorizontalFovDegrees: Double = 0.0,
    var initialCameraDolly: Double = 0.0,
    var initialViewProjectionType: String = ""
) {
    /**
     * Created on first use and then reused. If creating it throws ParserConfigurationException, it
     * stays null and creation is tried again on the next call.
     */
    private var documentBuilder: DocumentBuilder? = null
    /**
     * Replaced on every build. It is null when no builder could be created.
     */
    private var document: Document? = null

    /**
     * Generate XMP data
     */
    @Throws(TransformerConfigurationException::class)
    fun decodeToString(version: String): String {
        // This must run before the transform so the serialized tree matches the current field
        // values. The document may be null here if the builder failed.
        createXMPDocument(version)
        val writer = StringWriter()
        val transformer = TransformerFactory.newInstance().newTransformer()
        // Indenting puts whitespace text between elements. This only changes layout, not the
        // values.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        // With the declaration left out, the output starts directly with the opening xpacket
        // instruction.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        try {
            // A transform failure is logged and not rethrown. The caller then gets whatever the
            // writer holds, which may be an empty string.
            transformer.transform(DOMSource(document), StreamResult(writer))
        } catch (e: TransformerException) {
            Timber.e(e)
        }
        return writer.toString()
    }

    /**
     * Generate New XMP data
     */
    private fun createXMPDocument(version: String) {
        // Lazy creation means the factory lookup runs at most once per instance after it succeeds.
        if (documentBuilder == null) {
            try {
                documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            } catch (e: ParserConfigurationException) {
                Timber.e(e)
            }
        }
        // A new document is made on each call, so repeated calls never add duplicate nodes to an
        // earlier tree.
        document = documentBuilder?.newDocument()
        // When the document is null, the whole tree build is skipped.
        document?.let { XMPDoc ->
            val pi = XMPDoc.createProcessingInstruction(
                "xpacket",
                "begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\""
            )
            // Processing instructions may sit beside the single root element at document level. So
            // this one comes before xmpmeta, and the closing one comes after it.
            XMPDoc.appendChild(pi)

            // The prefixed names and the xmlns attributes are set as plain attributes, not through
            // the namespace-aware DOM calls. The prefixes are therefore written exactly as given.
            val xmpmeta: Element = XMPDoc.createElement("x:xmpmeta")
            xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/")
            xmpmeta.setAttribute("x:xmptk", "THETA+ for Android $version")
            // xmpmeta is the document's only element child. A second appendChild of an element
            // here would be rejected by DOM.
            XMPDoc.appendChild(xmpmeta)

            val rdf = XMPDoc.createElement("rdf:RDF")
            rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
            xmpmeta.appendChild(rdf)

            val description = XMPDoc.createElement("rdf:Description")
            description.setAttribute("rdf:about", "")
            // The XmpTags values below are used as element names exactly as they are returned by
            // getValue.
            description.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/")
            rdf.appendChild(description)

            val cProjectionType = XMPDoc.createElement(XmpTags.PROJECTION_TYPE.getValue())
            cProjectionType.appendChild(XMPDoc.createTextNode(projectionType))
            description.appendChild(cProjectionType)

            val cUsePanoramaViewer = XMPDoc.createElement(XmpTags.USE_PANORAMA_VIEWER.getValue())
            // The boolean is written as capitalized "True" or "False", not as Kotlin's lowercase
            // toString output.
            cUsePanoramaViewer.appendChild(XMPDoc.createTextNode(if (usePanoramaViewer) "True" else "False"))
            description.appendChild(cUsePanoramaViewer)

            val cCroppedAreaImageWidthPixels = XMPDoc.createElement(XmpTags.CROPPED_AREA_IMAGE_WIDTH_PIXELS.getValue())
            // Int values are written in decimal with no grouping. For example, 5376 becomes
            // "5376", and the default writes "0".
            cCroppedAreaImageWidthPixels.appendChild(XMPDoc.createTextNode(croppedAreaImageWidthPixels.toString()))
            description.appendChild(cCroppedAreaImageWidthPixels)

            val cCroppedAreaImageHeightPixels = XMPDoc.createElement(XmpTags.CROPPED_AREA_IMAGE_HEIGHT_PIXELS.getValue())
            cCroppedAreaImageHeightPixels.appendChild(XMPDoc.createTextNode(croppedAreaImageHeightPixels.toString()))
            description.appendChild(cCroppedAreaImageHeightPixels)

            val cFullPanoWidthPixels = XMPDoc.createElement(XmpTags.FULL_PANO_WIDTH_PIXELS.getValue())
            cFullPanoWidthPixels.appendChild(XMPDoc.createTextNode(fullPanoWidthPixels.toString()))
            description.appendChild(cFullPanoWidthPixels)

            val cFullPanoHeightPixels = XMPDoc.createElement(XmpTags.FULL_PANO_HEIGHT_PIXELS.getValue())
            cFullPanoHeightPixels.appendChild(XMPDoc.createTextNode(fullPanoHeightPixels.toString()))
            description.appendChild(cFullPanoHeightPixels)

            val cCroppedAreaLeftPixels = XMPDoc.createElement(XmpTags.CROPPED_AREA_LEFT_PIXELS.getValue())
            cCroppedAreaLeftPixels.appendChild(XMPDoc.createTextNode(croppedAreaLeftPixels.toString()))
            description.appendChild(cCroppedAreaLeftPixels)

            val cCroppedAreaTopPixels = XMPDoc.createElement(XmpTags.CROPPED_AREA_TOP_PIXELS.getValue())
            cCroppedAreaTopPixels.appendChild(XMPDoc.createTextNode(croppedAreaTopPixels.toString()))
            description.appendChild(cCroppedAreaTopPixels)

            val cPoseHeadDegrees = XMPDoc.createElement(XmpTags.POSE_HEAD_DEGREES.getValue())
            // Double.toString always keeps a fraction, so 90.0 becomes "90.0". Very small or very
            // large values switch to exponent form: 0.0001 becomes "1.0E-4", and 1.0E7 stays
            // "1.0E7".
            cPoseHeadDegrees.appendChild(XMPDoc.createTextNode(poseHeadDegrees.toString()))
            description.appendChild(cPoseHeadDegrees)

            val cPosePitchDegrees = XMPDoc.createElement(XmpTags.POSE_PITCH_DEGREES.getValue())
            cPosePitchDegrees.appendChild(XMPDoc.createTextNode(posePitchDegrees.toString()))
            description.appendChild(cPosePitchDegrees)

            val cPoseRollDegrees = XMPDoc.createElement(XmpTags.POSE_ROLL_DEGREES.getValue())
            cPoseRollDegrees.appendChild(XMPDoc.createTextNode(poseRollDegrees.toString()))
            description.appendChild(cPoseRollDegrees)

            val cInitialHeadDegrees = XMPDoc.createElement(XmpTags.INITIAL_HEAD_DEGREES.getValue())
            cInitialHeadDegrees.appendChild(XMPDoc.createTextNode(initialHeadDegrees.toString()))
            description.appendChild(cInitialHeadDegrees)

            val cInitialPitchDegrees = XMPDoc.createElement(XmpTags.INITIAL_PITCH_DEGREES.getValue())
            cInitialPitchDegrees.appendChild(XMPDoc.createTextNode(initialPitchDegrees.toString()))
            description.appendChild(cInitialPitchDegrees)

            val cInitialRollDegrees = XMPDoc.createElement(XmpTags.INITIAL_ROLL_DEGREES.getValue())
            cInitialRollDegrees.appendChild(XMPDoc.createTextNode(initialRollDegrees.toString()))
            description.appendChild(cInitialRollDegrees)

            val cInitialHorizontalFovDegrees = XMPDoc.createElement(XmpTags.INITIAL_HORIZONTAL_FOV_DEGREES.getValue())
            // The explicit this refers to the property and reads the same value as the unqualified
            // names used for the other fields.
            cInitialHorizontalFovDegrees.appendChild(XMPDoc.createTextNode(this.initialHorizontalFovDegrees.toString()))
            description.appendChild(cInitialHorizontalFovDegrees)

            val cInitialCameraDolly = XMPDoc.createElement(XmpTags.INITIAL_CAMERA_DOLLY.getValue())
            cInitialCameraDolly.appendChild(XMPDoc.createTextNode(initialCameraDolly.toString()))
            description.appendChild(cInitialCameraDolly)

            val cInitialViewProjectionType = XMPDoc.createElement(XmpTags.INITIAL_VIEW_PROJECTION_TYPE.getValue())
            // The string is written as given, with no validation against the main projectionType.
            cInitialViewProjectionType.appendChild(XMPDoc.createTextNode(initialViewProjectionType))
            description.appendChild(cInitialViewProjectionType)

            // The closing instruction is appended last, after xmpmeta, so the packet ends after
            // all the metadata.
            val pi2 = XMPDoc.createProcessingInstruction("xpacket", "end=\"w\"")
            XMPDoc.appendChild(pi2)
        }
    }
}
