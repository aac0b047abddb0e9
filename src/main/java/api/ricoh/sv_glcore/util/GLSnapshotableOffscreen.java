package api.ricoh.sv_glcore.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen render target whose content can be read back into a Bitmap.
 */
public class GLSnapshotableOffscreen extends GLOffscreen {
    /**
     * @param withDepth   whether a depth buffer is attached
     * @param multisample multisampling, which GLES 2.0 lacks: the target is always plain
     */
    public void initWithSize(int width, int height, boolean withDepth, boolean multisample) {
        initWithSize(width, height, withDepth);
    }

    /**
     * Reads the bound target (use it first) into a new ARGB_8888 bitmap, top row first. Without
     * alpha every pixel comes back opaque.
     */
    public Bitmap snapshotWithAlpha(boolean alpha) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = buffer.get(i) & 0xff;
                int g = buffer.get(i + 1) & 0xff;
                int b = buffer.get(i + 2) & 0xff;
                int a = alpha ? buffer.get(i + 3) & 0xff : 0xff;
                pixels[row + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
