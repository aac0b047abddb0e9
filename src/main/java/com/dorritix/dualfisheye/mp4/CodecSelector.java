/*
 * Finds and configures H.264 (AVC) codecs from those listed by MediaCodecList. Decoders are
 * configured to render into a Surface made from a SurfaceTexture, so decoded frames reach OpenGL.
 * Encoders are configured with the given output format and no surface. getCodecInfos splits the
 * platform list into encoders or decoders, the isSupported checks filter by MIME type and profile,
 * and tryCreateCodec does the actual creation, returning a configured codec, or null when the
 * codec refuses the format so that the search goes on.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.jalnevo.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaFormat と Capabilities から適したコーデックを探す
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class CodecSelector {

    /**
     * ロガー
     */
    private static final Logger LOG = new Logger("CodecSelector");

    private CodecSelector() {
    }

    /**
     * デコーダーを生成する
     * @param sourceVideoTrackFormat デコード元のフォーマット
     * @param outputOfOpenGLSurfaceTexture デコード先
     * @return デコーダー
     * @throws IOException
     * @throws MediaCodecNotFoundException デコーダーが見つからない場合
     */
    public static MediaCodec createDecoder(
            MediaFormat sourceVideoTrackFormat,
            SurfaceTexture outputOfOpenGLSurfaceTexture)
            throws IOException, MediaCodecNotFoundException {
        // The Surface wraps the SurfaceTexture only for configure; it is released in finally
        // whether creation succeeds or throws.
        Surface outputOfOpenGL = new Surface(outputOfOpenGLSurfaceTexture);
        try {
            return createDecoder(sourceVideoTrackFormat, outputOfOpenGL);
        } finally {
            outputOfOpenGL.release();
        }
    }

    /**
     * デコーダーを生成する
     * @param sourceVideoTrackFormat デコード元のフォーマット
     * @param outputOfOpenGLSurface デコード先
     * @return デコーダー
     * @throws IOException
     * @throws MediaCodecNotFoundException
     */
    private static MediaCodec createDecoder(
            MediaFormat sourceVideoTrackFormat,
            Surface outputOfOpenGLSurface)
            throws IOException, MediaCodecNotFoundException {
        // This loop only requires that some decoder lists AVC. The codec itself is chosen by
        // createH264HighProfileDecoder, which scans all decoders again, and its
        // MediaCodecNotFoundException propagates out of this method.
        for (MediaCodecInfo mediaCodecInfo : getCodecInfos(false)) {
            if (!isSupportedH264(mediaCodecInfo)) {
                continue;
            }

            MediaCodec mediaCodec;
            if ((mediaCodec = createH264HighProfileDecoder(
                    sourceVideoTrackFormat, outputOfOpenGLSurface)) == null) {
                continue;
            }

            return mediaCodec;
        }
        throw new MediaCodecNotFoundException("createDecoder failed");
    }

    /**
     * エンコーダーを生成する
     * @param mediaFormat 出力フォーマット
     * @return エンコーダー
     * @throws MediaCodecNotFoundException
     * @throws IOException
     */
    public static MediaCodec createEncoder(MediaFormat mediaFormat) throws MediaCodecNotFoundException, IOException {
        // Takes the first encoder, in MediaCodecList order, that lists AVC and accepts the format.
        // It is configured with CONFIGURE_FLAG_ENCODE and a null surface; Renderer later creates
        // an input surface from this codec.
        for (MediaCodecInfo mediaCodecInfo : getCodecInfos(true)) {
            if (!isSupportedH264(mediaCodecInfo)) {
                continue;
            }

            MediaCodec mediaCodec;
            if ((mediaCodec = tryCreateCodec(mediaCodecInfo.getName(), mediaFormat, null, MediaCodec.CONFIGURE_FLAG_ENCODE)) == null) {
                continue;
            }

            return mediaCodec;
        }
        throw new MediaCodecNotFoundException("createEncoder failed");
    }

    private static MediaCodec createH264HighProfileDecoder(
            MediaFormat sourceVideoTrackFormat,
            Surface outputOfOpenGLSurface)
            throws MediaCodecNotFoundException, IllegalStateException, IOException {
        // Decoders are tried in MediaCodecList order, and only those advertising the AVC High
        // profile qualify; the first one that configures with the source format and surface is
        // returned.
        for (MediaCodecInfo mediaCodecInfo : getCodecInfos(false)) {
            String codecName = mediaCodecInfo.getName();
            if (!isSupportedH264HighProfile(mediaCodecInfo)) {
                continue;
            }

            MediaCodec mediaCodec;
            if ((mediaCodec = tryCreateCodec(codecName, sourceVideoTrackFormat, outputOfOpenGLSurface, 0)) == null) {
                continue;
            }

            return mediaCodec;
        }
        throw new MediaCodecNotFoundException("No decoder found.");
    }

    /**
     * MediaCodec を生成する
     * @param codecName コーデック名
     * @param mediaFormat 入力フォーマット
     * @param surface 出力
     * @param flag フラグ
     * @return MediaCodec、設定に失敗した場合は null
     * @throws IOException
     */
    private static MediaCodec tryCreateCodec(String codecName, MediaFormat mediaFormat, Surface surface, int flag)
            throws IOException, IllegalStateException {
        // Returns a configured codec, or null if configure fails: the codec already created is
        // then released, so the caller never receives a half-set-up instance and tries the next
        // one. A createByCodecName failure leaves no codec to release and is rethrown.
        MediaCodec mediaCodec = null;
        try {
            // 失敗する場合は IOException
            mediaCodec = MediaCodec.createByCodecName(codecName);

            // 失敗する場合は IllegalStateException
            mediaCodec.configure(mediaFormat, surface, null, flag);

            return mediaCodec;
        } catch (IOException exception) {
            LOG.d("createByCodecName failed");
            throw exception;
        } catch (IllegalStateException | IllegalArgumentException exception) {
            LOG.d("Invalid codec: " + codecName);
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }
    }

    private static List<MediaCodecInfo> getCodecInfos(boolean encoder) {
        List<MediaCodecInfo> mediaCodecInfos = new ArrayList<>();

        // Builds the list fresh on every call by walking MediaCodecList and keeping only the
        // entries whose encoder flag matches, so the order is the platform's list order.
        for (int i = 0, count = MediaCodecList.getCodecCount(); i < count; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (mediaCodecInfo.isEncoder() != encoder) {
                continue;
            }
            mediaCodecInfos.add(mediaCodecInfo);
        }

        return mediaCodecInfos;
    }

    private static boolean isSupportedH264HighProfile(MediaCodecInfo mediaCodecInfo) {
        // Returns true as soon as an AVC type reports AVCProfileHigh among its profile levels; any
        // level counts, so the source format's level is not compared here.
        for (String type : mediaCodecInfo.getSupportedTypes()) {
            if (!type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(type);
            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : codecCapabilities.profileLevels) {
                if ((codecProfileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSupportedH264(MediaCodecInfo mediaCodecInfo) {
        // Matches only the AVC MIME type; profiles are not checked here.
        for (String type : mediaCodecInfo.getSupportedTypes()) {
            if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                return true;
            }
        }
        return false;
    }

}
