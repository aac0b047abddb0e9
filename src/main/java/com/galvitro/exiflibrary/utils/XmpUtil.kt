/*
 * Reads panorama metadata out of an XMP packet held as a string and returns it as one Xmp value. A
 * single pull-parser pass walks the events, and each start tag's name is looked up in XmpTags. For
 * a known tag the parser is advanced one event, so the element's text, when that comes next, is
 * converted and stored in a local. Fields whose tag never appears keep their defaults, and all
 * locals are passed to Xmp at the end.
 */
package com.galvitro.exiflibrary.utils

import com.galvitro.exiflibrary.values.XmpTags
import com.galvitro.exiflibrary.values.XmpTags.*
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser.END_DOCUMENT
import org.xmlpull.v1.XmlPullParser.START_TAG
import org.xmlpull.v1.XmlPullParser.TEXT
import org.xmlpull.v1.XmlPullParserFactory
import timber.log.Timber

object XmpUtil {
    @Throws(IOException::class)
    fun parse(xmp: String): Xmp {
        // These are the defaults returned for any absent tag: empty strings, false, 0 and 0.0.
        var projectionType = ""
        var initialViewProjectionType = ""
        var usePanoramaViewer = false
        var croppedAreaImageWidth = 0
        var croppedAreaImageHeight = 0
        var fullPanoWidth = 0
        var fullPanoHeight = 0
        var croppedAreaLeft = 0
        var croppedAreaTop = 0
        var poseHeadingDegrees = 0.0
        var posePitchDegrees = 0.0
        var poseRollDegrees = 0.0
        var initialViewHeadingDegrees = 0.0
        var initialViewPitchDegrees = 0.0
        var initialViewRollDegrees = 0.0
        var initialHorizontalFovDegrees = 0.0
        var initialCameraDolly = 0.0

        // The factory's namespace processing is off by default, so names keep their prefix, e.g.
        // "GPano:FullPanoWidthPixels", which is the form XmpTags stores.
        val xmlPullParserFactory = XmlPullParserFactory.newInstance()
        val xmlPullParser = xmlPullParserFactory.newPullParser()
        xmlPullParser.setInput(StringReader(xmp))

        var eventType = xmlPullParser.eventType

        while (eventType != END_DOCUMENT) {
            // Read for every event but used only under START_TAG, where it is set; for text or end
            // events it may be null.
            val name = xmlPullParser.name
            when (eventType) {
                START_TAG ->
                    when (XmpTags.getFromValue(name)) {
                        PROJECTION_TYPE -> {
                            // next() consumes the element's text event here, and the loop's own
                            // next() then moves past it. Whatever text comes first is taken, so
                            // whitespace before a child element would become the value; an empty
                            // element yields END_TAG and leaves the field unchanged.
                            if (xmlPullParser.next() == TEXT) {
                                projectionType = xmlPullParser.text
                            }
                        }
                        USE_PANORAMA_VIEWER -> {
                            if (xmlPullParser.next() == TEXT) {
                                // toBoolean is true only for "true" in any letter case, e.g.
                                // "True"; anything else, such as "1", gives false.
                                usePanoramaViewer = xmlPullParser.text.toBoolean()
                            }
                        }
                        CROPPED_AREA_IMAGE_WIDTH_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                // toInt accepts only an optional sign and digits, so "1920" gives
                                // 1920 while " 1920" or "1920.0" throws.
                                croppedAreaImageWidth = xmlPullParser.text.toInt()
                            }
                        }
                        CROPPED_AREA_IMAGE_HEIGHT_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                croppedAreaImageHeight = xmlPullParser.text.toInt()
                            }
                        }
                        FULL_PANO_WIDTH_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                fullPanoWidth = xmlPullParser.text.toInt()
                            }
                        }
                        FULL_PANO_HEIGHT_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                fullPanoHeight = xmlPullParser.text.toInt()
                            }
                        }
                        CROPPED_AREA_LEFT_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                croppedAreaLeft = xmlPullParser.text.toInt()
                            }
                        }
                        CROPPED_AREA_TOP_PIXELS -> {
                            if (xmlPullParser.next() == TEXT) {
                                croppedAreaTop = xmlPullParser.text.toInt()
                            }
                        }
                        POSE_HEAD_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                poseHeadingDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        POSE_ROLL_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                poseRollDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        POSE_PITCH_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                posePitchDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_HEAD_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialViewHeadingDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_ROLL_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialViewRollDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_PITCH_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialViewPitchDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_HORIZONTAL_FOV_DEGREES -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialHorizontalFovDegrees = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_CAMERA_DOLLY -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialCameraDolly = xmlPullParser.text.toDouble()
                            }
                        }
                        INITIAL_VIEW_PROJECTION_TYPE -> {
                            if (xmlPullParser.next() == TEXT) {
                                initialViewProjectionType = xmlPullParser.text
                            }
                        }
                        // Every start tag with no matching entry, including any enclosing
                        // container elements, is logged here at info level and otherwise skipped.
                        NONE -> {
                            Timber.i("tag not found")
                        }
                    }
            }
            // Advances after every event until END_DOCUMENT ends the loop; malformed XML surfaces
            // as an exception from next().
            eventType = xmlPullParser.next()
        }
        // Arguments are positional, so this order must match Xmp's constructor; pitch comes before
        // roll here for both pose and initial view.
        return Xmp(
            projectionType,
            usePanoramaViewer,
            croppedAreaImageWidth, croppedAreaImageHeight,
            fullPanoWidth, fullPanoHeight,
            croppedAreaLeft, croppedAreaTop,
            poseHeadingDegrees, posePitchDegrees, poseRollDegrees,
            initialViewHeadingDegrees, initialViewPitchDegrees, initialViewRollDegrees,
            initialHorizontalFovDegrees, initialCameraDolly,
            initialViewProjectionType
        )
    }
}
