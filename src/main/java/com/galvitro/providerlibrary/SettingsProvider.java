/*
 * Reads camera settings from Android's global settings table and turns each raw value into a typed
 * result, with a fixed default when the key is missing or empty. Many getters first consult the
 * capture mode through isCaptureModeImage or isCaptureModeVideo, which re-read the captureMode key
 * on each call, and then pick an image or video key. File formats and GPS data are stored as JSON
 * and parsed with Gson, while the demo_system flag overrides the stored video format and
 * stitching. Only setCaptureInterval writes, and getCaptureInterval calls it to raise a too-low
 * RAW interval.
 */
package com.galvitro.providerlibrary;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.galvitro.providerlibrary.common.objects.FileFormatObject;
import com.galvitro.providerlibrary.common.objects.GpsInfoObject;
import com.galvitro.providerlibrary.common.values.Aperture;
import com.galvitro.providerlibrary.common.values.Bitrate;
import com.galvitro.providerlibrary.common.values.CaptureInterval;
import com.galvitro.providerlibrary.common.values.CaptureMode;
import com.galvitro.providerlibrary.common.values.CaptureNumber;
import com.galvitro.providerlibrary.common.values.ColorTemperature;
import com.galvitro.providerlibrary.common.values.ExposureProgram;
import com.galvitro.providerlibrary.common.values.FileFormatType;
import com.galvitro.providerlibrary.common.values.Filter;
import com.galvitro.providerlibrary.common.values.Gain;
import com.galvitro.providerlibrary.common.values.ImageFileFormat;
import com.galvitro.providerlibrary.common.values.ShootingMode;
import com.galvitro.providerlibrary.common.values.VideoFileFormat;
import com.galvitro.providerlibrary.common.values.VideoStitching;
import com.galvitro.providerlibrary.common.values.WhiteBalance;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class manages settings information.
 */
public class SettingsProvider {
    /**
     * Gets AdbEnabled information in boolean.
     * @param context Application context
     * @return Adb enabled status
     */
    public static boolean getAdbEnabled(@NonNull Context context) {
        // A missing key reads as 0, so ADB is reported off; any nonzero value counts as enabled.
        return android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                "adb_enabled",
                0
        ) != 0;
    }

    /**
     * Gets CaptureMode information in CaptureMode.
     * @param context Application context
     * @return Capture mode
     */
    public static CaptureMode getCaptureMode(@NonNull Context context) {
        String captureModeName =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "captureMode"
                );
        // A null or empty value falls back to IMAGE; every mode-dependent getter below inherits
        // this default through isCaptureModeImage.
        if (!TextUtils.isEmpty(captureModeName)) {
            return CaptureMode.getValue(captureModeName);
        }
        return CaptureMode.IMAGE;
    }

    /**
     * Gets ExposureProgram information in ExposureProgram.
     * @param context Application context
     * @return Exposure program
     */
    public static ExposureProgram getExposureProgram(@NonNull Context context) {

        // This default also covers capture modes that are neither image/interval nor video, since
        // neither branch then runs.
        int exposureProgram = ExposureProgram.NORMAL_PROGRAM.getInt();
        // Image and interval modes share the image key; each mode check reads captureMode again.
        if (isCaptureModeImage(context)) {
            exposureProgram = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "imageExposureProgram",
                    ExposureProgram.NORMAL_PROGRAM.getInt()
            );
        } else if (isCaptureModeVideo(context)) {
            exposureProgram = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "videoExposureProgram",
                    ExposureProgram.NORMAL_PROGRAM.getInt()
            );
        }

        return ExposureProgram.getValue(exposureProgram);

    }

    /**
     * Gets Aperture information in Aperture.
     * @param context Application context
     * @return Aperture value
     */
    public static Aperture getAperture(@NonNull Context context) {

        // Same pattern as getExposureProgram: APERTURE_2_1 when the key is missing or the mode is
        // neither image nor video; the float read is mapped back by Aperture.getValue.
        float aperture = Aperture.APERTURE_2_1.getFloatValue();
        if (isCaptureModeImage(context)) {
            aperture = android.provider.Settings.Global.getFloat(
                    context.getContentResolver(),
                    "imageAperture",
                    Aperture.APERTURE_2_1.getFloatValue()
            );
        } else if (isCaptureModeVideo(context)) {
            aperture = android.provider.Settings.Global.getFloat(
                    context.getContentResolver(),
                    "videoAperture",
                    Aperture.APERTURE_2_1.getFloatValue()
            );
        }

        return Aperture.getValue(aperture);

    }

    /**
     * Gets WhiteBalance information in WhiteBalance.
     * @param context Application context
     * @return White balance
     */
    public static WhiteBalance getWhiteBalance(@NonNull Context context) {

        // Starts as the AUTO string so modes other than image or video skip the settings lookup.
        String whiteBalance = WhiteBalance.AUTO.toString();
        if (isCaptureModeImage(context)) {
            whiteBalance = android.provider.Settings.Global.getString(
                    context.getContentResolver(),
                    "imageWhiteBalance"
            );
        } else if (isCaptureModeVideo(context)) {
            whiteBalance = android.provider.Settings.Global.getString(
                    context.getContentResolver(),
                    "videoWhiteBalance"
            );
        }

        // getString yields null for a missing key, so a selected mode with no stored value also
        // ends at AUTO; outside both modes the AUTO string still goes through getValue.
        if (!TextUtils.isEmpty(whiteBalance)) {
            return WhiteBalance.getValue(whiteBalance);
        } else {
            return WhiteBalance.AUTO;
        }

    }

    /**
     * Gets ColorTemperature information in Number.
     * @param context Application context
     * @return Color temperature
     */
    public static Number getColorTemperature(@NonNull Context context) {

        // Same mode switch as getExposureProgram, with ColorTemperature.DEFAULT covering missing
        // keys and other modes.
        int colorTemperature = ColorTemperature.DEFAULT.getInt();
        if (isCaptureModeImage(context)) {
            colorTemperature = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "imageColorTemperature",
                    ColorTemperature.DEFAULT.getInt()
            );
        } else if (isCaptureModeVideo(context)) {
            colorTemperature = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "videoColorTemperature",
                    ColorTemperature.DEFAULT.getInt()
            );
        }

        // Returned as the raw stored int, boxed, with no enum lookup, so any stored integer passes
        // through.
        return colorTemperature;

    }

    /**
     * Gets ImageFileFormat information in ImageFileFormat.
     * @param context Application context
     * @return Image file format information in FileFormatObject
     */
    public static FileFormatObject getImageFileFormat(@NonNull Context context) {
        String format =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "imageFileFormat"
                );
        // The stored string is JSON for a FileFormatObject; Gson throws on malformed JSON rather
        // than falling back to the default.
        if (!TextUtils.isEmpty(format)) {
            return new GsonBuilder()
                    .create()
                    .fromJson(format, FileFormatObject.class);
        }
        // Missing or empty JSON gives a JPEG_6720_3360 format object; getImageFileFormatType and
        // the capture-interval methods depend on this default.
        return new FileFormatObject(ImageFileFormat.JPEG_6720_3360);
    }

    /**
     * Gets VideoFileFormat information in VideoFileFormat.
     * @param context Application context
     * @return Video file format information in FileFormatObject
     */
    public static FileFormatObject getVideoFileFormat(@NonNull Context context) {
        String format =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "videoFileFormat"
                );
        // The demo flag wins over any stored format, forcing MP4_1920_960_264.
        if (getDemoSystem(context)) {
            return new FileFormatObject(VideoFileFormat.MP4_1920_960_264);
        }
        if (!TextUtils.isEmpty(format)) {
            return new GsonBuilder()
                    .create()
                    .fromJson(format, FileFormatObject.class);
        }
        // Without demo mode or stored JSON the video default is MP4_3840_1920_264, which also lets
        // getVideoBitrate use the stored bitrate.
        return new FileFormatObject(VideoFileFormat.MP4_3840_1920_264);
    }

    /**
     * Gets Bitrate information for the current capture mode in String.
     * @param context Application context
     * @return Bitrate name
     */
    public static String getBitrate(@NonNull Context context) {
        // Picks the bitrate key by capture mode; a mode that is neither image/interval nor video
        // gets AUTO.
        if (isCaptureModeImage(context)) {
            return getImageBitrate(context);
        }
        if (isCaptureModeVideo(context)) {
            return getVideoBitrate(context);
        }
        return Bitrate.AUTO.toString();
    }

    private static String getImageBitrate(@NonNull Context context) {
        String bitrateName =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "imageBitrate"
                );
        if (!TextUtils.isEmpty(bitrateName)) {
            Bitrate bitrate = Bitrate.getValue(bitrateName);
            // A name that Bitrate.getValue does not resolve (null) is returned unchanged rather
            // than replaced by a default.
            return bitrate != null ? bitrate.toString() : bitrateName;
        }
        return Bitrate.AUTO.toString();
    }

    private static String getVideoBitrate(@NonNull Context context) {
        // Goes through getVideoFileFormat, so in demo mode the forced MP4_1920_960_264 format
        // passes the check below.
        VideoFileFormat videoFileFormat = VideoFileFormat.getValue(getVideoFileFormat(context));
        // Only these video formats use the stored bitrate
        if (videoFileFormat != VideoFileFormat.MP4_3840_1920_264
                && videoFileFormat != VideoFileFormat.MP4_1920_960_264) {
            return Bitrate.AUTO.toString();
        }
        // A stored name is resolved like the image bitrate: names Bitrate.getValue does not
        // resolve pass through unchanged.
        String bitrateName =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "videoBitrate"
                );
        if (!TextUtils.isEmpty(bitrateName)) {
            Bitrate bitrate = Bitrate.getValue(bitrateName);
            return bitrate != null ? bitrate.toString() : bitrateName;
        }
        // Unlike the image path, a missing video bitrate defaults to FINE, not AUTO.
        return Bitrate.FINE.toString();
    }

    /**
     * Gets VideoStitching information in VideoStitching.
     * @param context Application context
     * @return Video stitching mode
     */
    public static VideoStitching getVideoStitching(@NonNull Context context) {
        String videoStitchingName =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "videoStitching"
                );
        // Demo mode forces ON_DEVICE stitching regardless of the stored name; without demo mode a
        // missing name means NONE.
        if (getDemoSystem(context)) {
            return VideoStitching.ON_DEVICE;
        }
        if (!TextUtils.isEmpty(videoStitchingName)) {
            return VideoStitching.getValue(videoStitchingName);
        }
        return VideoStitching.NONE;
    }

    /**
     * Sets CaptureInterval information in Number and
     * then gets result in a boolean value.
     * @param context Application context
     * @param number Number of a value to be set
     * @return A boolean value if the new value is set
     */
    public static boolean setCaptureInterval(@NonNull Context context, Number number) {
        boolean isUpdate = false;
        // Whether the number is accepted depends on the current image file format type, so the
        // same interval can be valid for one format and rejected for another; rejected values
        // leave the setting untouched and return false.
        if (CaptureInterval.hasValue(number, getImageFileFormatType(context))) {
            // intValue drops any fractional part, so an accepted 2.9 is stored as 2.
            android.provider.Settings.Global.putInt(
                    context.getContentResolver(),
                    "captureInterval",
                    number.intValue()
            );
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * Gets CaptureInterval information in Int.
     * @param context Application context
     * @return Int value of capture interval set
     */
    public static int getCaptureInterval(@NonNull Context context) {
        int interval;
        // Only FileFormatType.IMAGE uses JPEG_MIN as the missing-key default; every other type
        // takes the RAW branch.
        if (getImageFileFormatType(context) == FileFormatType.IMAGE) {
            interval = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "captureInterval",
                    CaptureInterval.JPEG_MIN.getInt()
            );
        } else {
            interval = android.provider.Settings.Global.getInt(
                    context.getContentResolver(),
                    "captureInterval",
                    CaptureInterval.RAW_MIN.getInt()
            );
            // Stored values below RAW_MIN are raised: the key is rewritten through
            // setCaptureInterval, and RAW_MIN is returned even if that write is rejected, e.g. a
            // stored value one below RAW_MIN comes back as RAW_MIN.
            if (interval < CaptureInterval.RAW_MIN.getInt()) {
                setCaptureInterval(context, CaptureInterval.RAW_MIN.getNumber());
                interval = CaptureInterval.RAW_MIN.getInt();
            }
        }
        return interval;
    }

    /**
     * Parses the imageFileFormat JSON again on every call, so it always reflects the current
     * setting.
     */
    public static FileFormatType getImageFileFormatType(@NonNull Context context) {
        FileFormatObject fileFormatObject = getImageFileFormat(context);
        return FileFormatType.getValue(fileFormatObject);
    }

    /**
     * Gets CaptureNumber information in Int.
     * @param context Application context
     * @return Int value of capture number set
     */
    public static int getCaptureNumber(@NonNull Context context) {
        // A missing key yields CaptureNumber.MIN; stored values are returned without range checks.
        return android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                "captureNumber",
                CaptureNumber.MIN.getInt()
        );
    }

    /**
     * Gets GpsInfo information in GpsInfoObject.
     * @param context Application context
     * @return GpsInfoObject in GPS Information
     */
    public static GpsInfoObject getGpsInfo(@NonNull Context context) {
        String gps =
                android.provider.Settings.Global.getString(
                        context.getContentResolver(),
                        "gpsInfo"
                );
        // Stored as JSON for GpsInfoObject; a missing or empty value gives a new default object
        // rather than null.
        if (!TextUtils.isEmpty(gps)) {
            return new GsonBuilder()
                    .create()
                    .fromJson(gps, GpsInfoObject.class);
        }
        return new GpsInfoObject();
    }

    /**
     * Gets DateTimeZone information in ISO format.
     * @param context Application context
     * @return DateTimeZone in ISO format
     */
    public static String getDateTimeZoneISO(@NonNull Context context) {
        // Wall-clock time comes from LocalDateTime.now() in the JVM default zone; the osTimeZone
        // offset is only appended as a suffix and does not shift the time.
        LocalDateTime dateTime = LocalDateTime.now();
        String timeZone = getTimeZone(context);
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
        // Joins date, T, the time to whole seconds and the offset, e.g. a 9-hour offset makes the
        // string end in +09:00.
        return dateFormatter.print(dateTime.toDateTime())
                + "T"
                + timeFormatter.print(dateTime.toDateTime())
                + timeZone;
    }

    /**
     * Gets TimeZone information.
     * @param context Application context
     * @return Time zone in String format
     */
    public static String getTimeZone(@NonNull Context context) {
        // osTimeZone holds an offset in milliseconds, with -1 as the unset marker.
        int offset = android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                "osTimeZone",
                -1
        );
        if (offset == -1) {
            // UTC's raw offset is 0, so an unset zone becomes offset 0.
            offset = DateTimeZone.UTC.toTimeZone().getRawOffset();
        }

        // The offset is used as a fixed millisecond offset, so no daylight-saving rules apply.
        DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(offset);
        // forOffsetMillis(0) gives the UTC zone, whose toString is not in ±hh:mm form, so it is
        // spelled out; other offsets such as 32400000 ms yield +09:00 from toString.
        if (dateTimeZone == DateTimeZone.UTC) {
            return "+00:00";
        } else {
            return dateTimeZone.toString();
        }
    }

    /**
     * Check if Time zone is empty or not.
     * @param context Application context
     * @return Bool value of time zone empty status
     */
    public static boolean isEmptyTimeZone(@NonNull Context context) {
        // Uses the same -1 marker as getTimeZone, so it is true exactly when getTimeZone falls
        // back to UTC.
        return android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                "osTimeZone",
                -1
        ) == -1;
    }

    /**
     * Gets Filter information in Filter.
     * @param context Application context
     * @return Filter object
     */
    public static Filter getFilter(@NonNull Context context) {
        String filter = null;
        // Only image and interval modes read imageFilter; video or any other mode always yields
        // OFF.
        if (isCaptureModeImage(context)) {
            filter = android.provider.Settings.Global.getString(
                    context.getContentResolver(),
                    "imageFilter"
            );
        }

        if (!TextUtils.isEmpty(filter)) {
            return Filter.getValue(filter);
        } else {
            return Filter.OFF;
        }
    }

    /**
     * Gets Gain information in Gain.
     * @param context Application context
     * @return Gain object
     */
    public static Gain getGain(@NonNull Context context) {
        String gain = android.provider.Settings.Global.getString(
                context.getContentResolver(),
                "gain"
        );

        // Gain is not mode-dependent; a missing or empty value gives NORMAL.
        if (!TextUtils.isEmpty(gain)) {
            return Gain.getValue(gain);
        } else {
            return Gain.NORMAL;
        }
    }

    /**
     * Gets ShootingMode information in ShootingMode.
     * @param context Application context
     * @return Shooting mode
     */
    public static ShootingMode getShootingMode(@NonNull Context context) {
        String shootingMode = android.provider.Settings.Global.getString(
                context.getContentResolver(),
                "shootingMode"
        );

        // A missing or empty value gives NORMAL; otherwise the name is resolved by
        // ShootingMode.getValue.
        if (!TextUtils.isEmpty(shootingMode)) {
            return ShootingMode.getValue(shootingMode);
        } else {
            return ShootingMode.NORMAL;
        }
    }

    /**
     * Gets DemoSystem information in Boolean.
     * @param context Application context
     * @return status if demo setup is done by android global setting
     */
    public static boolean getDemoSystem(@NonNull Context context) {
        String isDemoSystem =
                android.provider.Settings.Global.getString(context.getContentResolver(),
                        "demo_system");
        // Boolean.valueOf is true only for "true" in any letter case; a missing key (null) or any
        // other text is false.
        return Boolean.valueOf(isDemoSystem);
    }

    /**
     * Gets camera's total captured pictures.
     * @param context Application context
     * @return Total picture integral value
     */
    public static int getCapturedPictures(@NonNull Context context) {
        // A missing key counts as zero pictures.
        return android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                "captured_pictures", 0);
    }

    /**
     * Checks Capture Mode information for image mode or interval mode.
     * @param context Application context
     * @return Status if capture mode is for image or interval mode
     */
    public static boolean isCaptureModeImage(@NonNull Context context) {
        CaptureMode captureMode = getCaptureMode(context);
        // Interval capture is treated as image capture, so interval shooting uses the image keys
        // everywhere above.
        return captureMode == CaptureMode.IMAGE || captureMode == CaptureMode.INTERVAL;
    }

    /**
     * Check Capture Mode information for video capture mode.
     * @param context Application context
     * @return Status if capture mode is for video mode or not
     */
    public static boolean isCaptureModeVideo(@NonNull Context context) {
        // Since a missing captureMode means IMAGE, this is false when the key is unset.
        return getCaptureMode(context) == CaptureMode.VIDEO;
    }
}
