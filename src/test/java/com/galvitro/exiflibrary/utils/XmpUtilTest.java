/*
 * Parses XMP packets with XmpUtil.INSTANCE.parse and reads the GPano fields back from the result.
 * A full packet with each field as an element gives the projection, viewer flag, pixel size and
 * pose. A description carrying the pitch only as an attribute gives back the defaults: an empty
 * projection and zeros.
 */
package com.galvitro.exiflibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMP: the projection and pose of a 360° image, and what a packet without them gives. */
@RunWith(RobolectricTestRunner.class)
public class XmpUtilTest {

    /**
     * Every GPano value here is element text, the form the first test reads successfully.
     */
    private static final String PACKET =
            "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
            + "<GPano:ProjectionType>equirectangular</GPano:ProjectionType>"
            + "<GPano:UsePanoramaViewer>True</GPano:UsePanoramaViewer>"
            + "<GPano:FullPanoWidthPixels>5376</GPano:FullPanoWidthPixels>"
            + "<GPano:FullPanoHeightPixels>2688</GPano:FullPanoHeightPixels>"
            + "<GPano:PoseHeadingDegrees>90.5</GPano:PoseHeadingDegrees>"
            + "<GPano:PosePitchDegrees>-3.5</GPano:PosePitchDegrees>"
            + "<GPano:PoseRollDegrees>1.25</GPano:PoseRollDegrees>"
            + "</rdf:Description></rdf:RDF></x:xmpmeta>";

    @Test
    public void projectionAndPoseAreRead() throws Exception {
        Xmp xmp = XmpUtil.INSTANCE.parse(PACKET);
        assertEquals("equirectangular", xmp.getProjectionType());
        assertTrue(xmp.getUsePanoramaViewer());
        assertEquals(5376, xmp.getFullPanoWidthPixels());
        assertEquals(2688, xmp.getFullPanoHeightPixels());
        assertEquals(90.5, xmp.getPoseHeadDegrees(), 0);
        assertEquals(-3.5, xmp.getPosePitchDegrees(), 0);
        assertEquals(1.25, xmp.getPoseRollDegrees(), 0);
    }

    @Test
    public void attributeFormAndMissingTagsLeaveTheDefaults() throws Exception {
        Xmp xmp = XmpUtil.INSTANCE.parse("<rdf:Description GPano:PosePitchDegrees=\"9\"/>");
        assertEquals("", xmp.getProjectionType());
        // The attribute's pitch of 9 is not taken up, so the field keeps 0.0; likewise width keeps
        // 0 and projection the empty string.
        assertEquals(0.0, xmp.getPosePitchDegrees(), 0);
        assertEquals(0, xmp.getFullPanoWidthPixels());
    }
}
