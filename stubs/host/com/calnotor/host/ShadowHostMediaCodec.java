// Host stand-in (Robolectric) for the device's hardware codecs (MediaCodec, MediaCodecList) on top of Robolectric's
// ShadowMediaCodec: the list offers an H.264 and an AAC encoder and decoder; a codec takes whole samples (the format's
// max input size, a whole YUV frame or a block of PCM); a decoder shows each rendered buffer on its output surface
// (in either graphics mode), an audio decoder gives a silent PCM frame per packet; an encoder takes frames from its
// input surface and gives samples as long as its bit rate makes them.
package com.calnotor.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowHostMediaCodec extends ShadowMediaCodec {
    private static final Map<Surface, ShadowHostMediaCodec> INPUT_SURFACES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final long FRAME_WAIT_MS = 2500;
    private static final int AAC_FRAME_SAMPLES = 1024;
    private static final int PCM_BLOCK = 64 * 1024;

    private Surface outputSurface;
    private int width;
    private int height;
    private long lastFrameUs;

    /** The encoder that takes frames drawn to surface, or null. */
    static ShadowHostMediaCodec forInputSurface(Surface surface) {
        return surface == null ? null : INPUT_SURFACES.get(surface);
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        outputSurface = surface;
        MediaFormat format = new MediaFormat();
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (values[i] instanceof Integer) {
                format.setInteger(keys[i], (Integer) values[i]);
            } else if (values[i] instanceof Float) {
                format.setFloat(keys[i], (Float) values[i]);
            } else if (values[i] instanceof String) {
                format.setString(keys[i], (String) values[i]);
            }
        }
        String mime = format.getString(MediaFormat.KEY_MIME, "");
        width = format.getInteger(MediaFormat.KEY_WIDTH, 0);
        height = format.getInteger(MediaFormat.KEY_HEIGHT, 0);
        boolean video = mime.startsWith("video/");
        // a device's codec takes a whole sample: the format's max input size, else a whole YUV 4:2:0 frame or a
        // block of PCM
        int input = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, video ? width * height * 3 / 2 : PCM_BLOCK);
        if (!video && (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) == 0) {
            // an audio decoder gives one frame of 16-bit PCM per packet (1024 samples a channel); no sound is
            // decoded on this host, so the frame is silent
            int frame = AAC_FRAME_SAMPLES * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            ReflectionHelpers.setField(this, "fakeCodec", (ShadowMediaCodec.CodecConfig.Codec)
                    (in, out) -> out.put(new byte[in.hasRemaining() ? frame : 0]));
            fitBuffers(input, Math.max(input, frame));
        } else {
            fitBuffers(input, input);
        }
        int bitRate = format.getNumber(MediaFormat.KEY_BIT_RATE, 0).intValue();
        if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0 && bitRate > 0) {
            // an encoder's samples are as long as its bit rate makes them: a frame (or a stretch of PCM) gives
            // that share of its raw bytes
            double rawBits = video ? 12.0 * width * height * format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).floatValue()
                    : 16.0 * format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 48000) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            double share = Math.min(1, bitRate / rawBits);
            ReflectionHelpers.setField(this, "fakeCodec", (ShadowMediaCodec.CodecConfig.Codec) (in, out) ->
                    out.put(in.limit(in.position() + (int) Math.ceil(in.remaining() * share))));
        }
    }

    /** Input and output buffers of at least the given sizes. */
    private void fitBuffers(int inputSize, int outputSize) {
        fit(ReflectionHelpers.getField(this, "inputBuffers"), inputSize);
        fit(ReflectionHelpers.getField(this, "outputBuffers"), outputSize);
    }

    private static void fit(ByteBuffer[] buffers, int size) {
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i].capacity() < size) {
                buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            showOnOutputSurface();
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        showOnOutputSurface();
    }

    /** A rendered buffer reaches the SurfaceTexture behind the output surface as a new frame. */
    private void showOnOutputSurface() {
        SurfaceTexture texture = ShadowHostSurface.textureOf(outputSurface);
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFromSurface(lastFrameUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Takes the frame swapped to the input surface (as the host GL reads it back) as one input buffer at timeUs. */
    void queueFrame(long timeUs) {
        lastFrameUs = timeUs;
        queueFromSurface(timeUs, 0);
    }

    private void queueFromSurface(long timeUs, int flags) {
        int index = -1;
        if (ReflectionHelpers.<Boolean>getField(this, "isAsync")) {
            List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (index < 0 && System.currentTimeMillis() < deadline) {
                synchronized (free) {
                    if (!free.isEmpty()) {
                        index = free.get(0);
                    }
                }
                if (index < 0) {
                    sleep();
                }
            }
        } else {
            index = native_dequeueInputBuffer(FRAME_WAIT_MS * 1000);
        }
        if (index < 0) {
            throw new IllegalStateException("the encoder has no free input buffer");
        }
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        int size = 0;
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            ByteBuffer pixels = ByteBuffer.allocateDirect(Math.max(1, width * height * 4));
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            size = Math.min(input.capacity(), pixels.capacity());
            pixels.limit(size);
            input.put(pixels);
        }
        native_queueInputBuffer(index, 0, size, timeUs, flags);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The device's codec list: an H.264 (video/avc) and an AAC (audio/mp4a-latm) encoder and decoder. */
    @Implements(MediaCodecList.class)
    public static class ShadowHostCodecList extends ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            return 4;
        }

        @Implementation
        protected static MediaCodecInfo getNewCodecInfoAt(int index) {
            boolean encoder = index % 2 == 0;
            MediaFormat format = index < 2 ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 8192, 4096)
                    : MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(format).setIsEncoder(encoder);
            if (index < 2) {
                MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
                high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high}).setColorFormats(encoder
                        ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}
                        : new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
            }
            return MediaCodecInfoBuilder.newBuilder().setName("host." + (index < 2 ? "avc" : "aac") + (encoder ? ".encoder" : ".decoder"))
                    .setIsEncoder(encoder).setCapabilities(capabilities.build()).build();
        }
    }

    /**
     * A Surface made on a SurfaceTexture keeps it, in either graphics mode, so that a codec's rendered frames reach
     * it (Robolectric's native-mode Surface has no link to its SurfaceTexture).
     */
    @Implements(value = Surface.class, minSdk = 26, shadowPicker = ShadowHostSurface.Picker.class, isInAndroidSdk = false,
            callNativeMethodsByDefault = true)
    public static class ShadowHostSurface extends ShadowNativeSurface {
        private static final Map<Surface, SurfaceTexture> TEXTURES = Collections.synchronizedMap(new WeakHashMap<>());
        @RealObject
        private Surface surface;

        @Implementation
        protected void __constructor__(SurfaceTexture texture) {
            Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, texture));
            TEXTURES.put(surface, texture);
        }

        static SurfaceTexture textureOf(Surface surface) {
            if (surface == null) {
                return null;
            }
            Object shadow = Shadow.extract(surface);
            return shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture() : TEXTURES.get(surface);
        }

        /** Robolectric's Surface in the legacy graphics mode, this one in the native mode. */
        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(ShadowSurface.class, ShadowHostSurface.class);
            }
        }
    }
}
