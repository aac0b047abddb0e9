/*
 * Builds an XMP packet as a DOM tree holding GPano panorama properties and turns it into bytes.
 * Callers set the size and optional pose angles through the setters, then call sirialize.
 * sirialize rebuilds the whole tree from the current field values with createXMP and passes it to
 * writedata. writedata streams the tree through a Transformer into a byte buffer. A failure in
 * either step yields null instead of bytes.
 */
package com.bellatra.theta.util;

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
	 * Each dimension is written twice, as both the cropped-area size and the full-panorama size,
	 * so the crop always covers the whole image.
	 */
	private int		widthPixcels = 2048;
	private int		heightPixcels = 1024;
	/**
	 * Pose angles are optional: null leaves the matching GPano:Pose element out of the XML, while
	 * any non-null value, even 0.0, is written.
	 */
	private Double	headingDegrees = null;
	private Double	pitchDegrees = null;
	private Double	rollDegrees = null;
	
	/**
	 * Created on first use and reused by later calls; document is replaced on every serialization.
	 */
	private DocumentBuilder documentBuilder = null;
	private Document document = null;
	
	/**
	 * Fields are read at call time, so setters must run first; returns null when the DOM could not
	 * be built or written.
	 */
	public byte[] sirialize() {
		createXMP();
		if (document == null) {
			return null;
		}
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		if (writedata(bao, document)) {
			return bao.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Elements are created without namespace awareness, so prefixed names and xmlns declarations
	 * are plain names and attributes copied as written into the output.
	 */
	private void createXMP() {
		if (documentBuilder == null) {
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		document = documentBuilder.newDocument();
		
		Element xmpmeta = document.createElement("x:xmpmeta");
		xmpmeta.setAttribute("xmlns:x", "adobe:ns:meta/");
		xmpmeta.setAttribute("x:xmptk", "Adobe XMP Core 5.1.0-jc003");
		document.appendChild(xmpmeta);
		
		Element rdfRDF = document.createElement("rdf:RDF");
		rdfRDF.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		xmpmeta.appendChild(rdfRDF);
		
		Element rdfDescription = document.createElement("rdf:Description");
		rdfDescription.setAttribute("about", "");
		rdfDescription.setAttribute("xmlns:GPano", "http://ns.google.com/photos/1.0/panorama/");
		rdfRDF.appendChild(rdfDescription);
		
		Element gp = document.createElement("GPano:ProjectionType");
		gp.appendChild(document.createTextNode("equirectangular"));
		rdfDescription.appendChild(gp);

		gp = document.createElement("GPano:UsePanoramaViewer");
		gp.appendChild(document.createTextNode("True"));
		rdfDescription.appendChild(gp);
		
		gp = document.createElement("GPano:CroppedAreaImageWidthPixels");
		gp.appendChild(document.createTextNode(Integer.toString(widthPixcels)));
		rdfDescription.appendChild(gp);

		gp = document.createElement("GPano:CroppedAreaImageHeightPixels");
		gp.appendChild(document.createTextNode(Integer.toString(heightPixcels)));
		rdfDescription.appendChild(gp);
		
		gp = document.createElement("GPano:FullPanoWidthPixels");
		gp.appendChild(document.createTextNode(Integer.toString(widthPixcels)));
		rdfDescription.appendChild(gp);

		gp = document.createElement("GPano:FullPanoHeightPixels");
		gp.appendChild(document.createTextNode(Integer.toString(heightPixcels)));
		rdfDescription.appendChild(gp);

		// The crop origin is fixed at the top-left corner, consistent with equal cropped and full
		// sizes.
		gp = document.createElement("GPano:CroppedAreaLeftPixels");
		gp.appendChild(document.createTextNode("0"));
		rdfDescription.appendChild(gp);

		gp = document.createElement("GPano:CroppedAreaTopPixels");
		gp.appendChild(document.createTextNode("0"));
		rdfDescription.appendChild(gp);
		
		// Double.toString gives forms like 12.3 or 0.0, and scientific notation such as 1.0E-4 for
		// very small or very large magnitudes.
		if (headingDegrees != null) {
			gp = document.createElement("GPano:PoseHeadingDegrees");
			gp.appendChild(document.createTextNode(Double.toString(headingDegrees)));
			rdfDescription.appendChild(gp);
		}
		
		if (pitchDegrees != null) {
			gp = document.createElement("GPano:PosePitchDegrees");
			gp.appendChild(document.createTextNode(Double.toString(pitchDegrees)));
			rdfDescription.appendChild(gp);
		}
		
		if (rollDegrees != null) {
			gp = document.createElement("GPano:PoseRollDegrees");
			gp.appendChild(document.createTextNode(Double.toString(rollDegrees)));
			rdfDescription.appendChild(gp);
		}
	}
	
	/**
	 * Uses an identity Transformer, so the tree is written unchanged; any configuration or
	 * transform exception is printed and reported as false.
	 */
	private boolean writedata(OutputStream os, Document document) {
		Transformer transformer;
		try {
			transformer = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			return false;
		}

		// The packet is embedded inside other markup, so the leading XML declaration is
		// suppressed; indenting only adds whitespace between elements.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			transformer.transform(new DOMSource(document), new StreamResult(os));
		} catch (TransformerException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public int getWidthPixcels() {
		return widthPixcels;
	}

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
}
