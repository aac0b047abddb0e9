/*
 * Wraps native MP4 routines for 360 audio and XMP metadata. They export a WAV, inject spatial
 * audio or XMP into a new file, read audio info and read a top/bottom correction vector. Overloads
 * that take a Uri go through runWithReadFilePathForNdk, which gives the native code a path it can
 * open. Overloads that take String paths call the native method directly. Two pure helpers turn a
 * three-component short vector into pitch and roll angles in degrees.
 */
package com.pelvilia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360Util {
    private static String TAG = "Audio360Util";

    //Native interface
    private static native boolean nativeExortWavFrom360Mp4(String in, String out);
    private static native boolean nativeInjection360Audio(String in, String xmpAudio, String out, int audioCh, int audioSampleRate, long duration, String stitcherVersion, boolean isDeleteXMPAudio);
    private static native boolean nativeGet360AudioInfo(String in, Mp4Audio360Info info);
    private static native boolean nativeInjection360AudioForCut(String in, String xmpAudio, String out, int audioCh, int audioSampleRate, long duration, String stitcherVersion, boolean isDeleteXMPAudio);
    private static native boolean nativeInjectionXmp(String in, String target, String out, long timestamp, String stitcherVersion);
    private static native boolean nativeInjectionXmpEx(boolean isIstm, boolean has3dof, String in, String target, String out, int stitchWidth, int stitchHeight, long timestamp, String stitcherVersion, boolean hasGForce);
    private static native short[] nativeGet360AudioTopBottomCorrection(String in);

    /** A native call that reads its input by path. */
    private interface NdkRead {
        boolean run(String path);
    }

    /**
     * A file: Uri yields its plain path. Any other Uri is opened read-only and its descriptor
     * exposed as /proc/self/fd/N, so native code can open it by path; the descriptor is closed
     * once the call returns. The path is null if the Uri cannot be opened.
     */
    private static boolean runWithReadFilePathForNdk(Context context, Uri uri, NdkRead read) {
        // A file: Uri already names a real path, so no descriptor is opened or closed for it.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return read.run(uri.getPath());
        }
        ParcelFileDescriptor pfd;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return read.run(null);
        }
        try {
            // The descriptor stays open for the whole native call and is closed in the finally
            // block whether run returns or throws, so the /proc path is valid only during the
            // call.
            return read.run("/proc/self/fd/" + pfd.getFd());
        } finally {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean exortWavFrom360Mp4(Context context, Uri mp4, String wav){
        // Only the input is resolved from the Uri; wav is handed to native code as a plain output
        // path captured by the lambda.
        return runWithReadFilePathForNdk(context, mp4, path -> Audio360Util.nativeExortWavFrom360Mp4(path, wav));
    }

    public static boolean injection360Audio(String mp4, String xmpAudio, String out, int audioCh, int audioSampleRate, long duration, String stitcherVersion, boolean isDeleteXMPAudio){
        return Audio360Util.nativeInjection360Audio(mp4, xmpAudio, out, audioCh, audioSampleRate, duration, stitcherVersion, isDeleteXMPAudio);
    }

    public static boolean injection360AudioForCut(String mp4, String xmpAudio, String out, int audioCh, int audioSampleRate, long duration, String stitcherVersion, boolean isDeleteXMPAudio){
        return Audio360Util.nativeInjection360AudioForCut(mp4, xmpAudio, out, audioCh, audioSampleRate, duration, stitcherVersion, isDeleteXMPAudio);
    }

    public static boolean injectionXmpEx(boolean isIstm, boolean has3dof, String mp4, String encoded, String out, int stitchWidth, int stitchHeight, long timestamp, String stitcherVersion, boolean hasGForce) {
        // Path-based overload: mp4 goes to native code as given, with no content resolver lookup.
        return Audio360Util.nativeInjectionXmpEx(isIstm, has3dof, mp4, encoded, out, stitchWidth, stitchHeight, timestamp, stitcherVersion, hasGForce);
    }

    public static boolean injectionXmpEx(Context context, boolean isIstm, boolean has3dof, Uri mp4, String encoded, String out, int stitchWidth, int stitchHeight, long timestamp, String stitcherVersion, boolean hasGForce) {
        // Same native call as the path overload, but mp4 may be a content Uri, opened read-only
        // only for the length of the call.
        return runWithReadFilePathForNdk(context, mp4, path -> Audio360Util.nativeInjectionXmpEx(isIstm, has3dof, path, encoded, out, stitchWidth, stitchHeight, timestamp, stitcherVersion, hasGForce));
    }

    /**
     * Writes target, with the XMP added, to out. DualFish2EquiAsyncTask reads its result from the
     * out file.
     */
    public static boolean injectionXmp(Context context, Uri mp4, String target, String out, long timestamp, String stitcherVersion){
        return runWithReadFilePathForNdk(context, mp4, path -> Audio360Util.nativeInjectionXmp(path, target, out, timestamp, stitcherVersion));
    }

    public static short[] get360AudioTopBottomCorrection(String wavPcm){
        return Audio360Util.nativeGet360AudioTopBottomCorrection(wavPcm);
    }

    public static boolean get360AudioInfo(Context context, Uri mp4, Mp4Audio360Info info){
        // info is handed to the native call along with the resolved input path.
        return runWithReadFilePathForNdk(context, mp4, path -> Audio360Util.nativeGet360AudioInfo(path, info));
    }

    public static float calc360AudioTopBottomCorrectionPitch(short x, short y, short z){
        // Angle of the vector above the x-z plane: atan2(y, √(x²+z²)) in degrees, from −90 to 90.
        // Example: (0, 1, 0) gives 90 and (1, 0, 1) gives 0. StrictMath gives the same result on
        // every device.
        double correctionPitch = StrictMath.atan2(y, StrictMath.sqrt(Math.pow(x, 2) + Math.pow(z, 2))) * 180 / Math.PI;
        return Double.valueOf(correctionPitch).floatValue();
    }

    public static float calc360AudioTopBottomCorrectionRoll(short x, short y, short z){
        // Angle of the vector within the x-z plane: atan2(−x, z) in degrees, from −180 to 180; y
        // plays no part. Example: (0, 0, 1) gives 0 and (−1, 0, 0) gives 90.
        double correctionRoll = StrictMath.atan2(-x, z) * 180 / Math.PI;
        return Double.valueOf(correctionRoll).floatValue();
    }
}
