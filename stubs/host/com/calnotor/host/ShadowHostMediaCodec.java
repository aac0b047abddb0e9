// Host stand-in (Robolectric) for the device's hardware codecs (MediaCodec) on top of Robolectric's ShadowMediaCodec: a decoder shows each rendered buffer on its output surface, an encoder takes frames from its input surface.
package com.calnotor.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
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
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (MediaFormat.KEY_WIDTH.equals(keys[i])) {
                width = (Integer) values[i];
            } else if (MediaFormat.KEY_HEIGHT.equals(keys[i])) {
                height = (Integer) values[i];
            } else if (MediaFormat.KEY_MAX_INPUT_SIZE.equals(keys[i])) {
                fitBuffers((Integer) values[i]);
            }
        }
    }

    /** As a device codec does, takes input buffers of the format's max input size (and output buffers to match). */
    private void fitBuffers(int size) {
        for (String name : new String[]{"inputBuffers", "outputBuffers"}) {
            ByteBuffer[] buffers = ReflectionHelpers.getField(this, name);
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i].capacity() < size) {
                    buffers[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
                }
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
        if (outputSurface == null || !(Shadow.extract(outputSurface) instanceof ShadowSurface)) {
            return;
        }
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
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
}
