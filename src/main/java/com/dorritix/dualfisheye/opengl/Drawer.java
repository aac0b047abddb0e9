/*
 * Static GL helpers. draw turns depth testing off, clears the color, depth and stencil buffers,
 * and renders indexed primitives from a short index buffer. capture reads a framebuffer object's
 * RGBA pixels into an ARGB_8888 bitmap and leaves the object disabled.
 */
package com.dorritix.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.galvitro.converterlibrary.utils.FrameBuffer;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class Drawer {

  private Drawer() {}

  /** Draws array of vertices as primitives. */
  public static void draw(int primitiveMode, ShortBuffer indices) {
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glClear(
        GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
    // The buffer's limit gives the number of indices drawn.
    GLES20.glDrawElements(
        primitiveMode, indices.limit(), GLES20.GL_UNSIGNED_SHORT, indices);
  }

  /** Captures the image from the given framebuffer object. */
  public static Bitmap capture(FrameBuffer fbo) {
    fbo.enable();
    int width = fbo.getWidth();
    int height = fbo.getHeight();
    // Four bytes per pixel; for example, 1920x960 needs 7,372,800 bytes.
    ByteBuffer imageBuffer = ByteBuffer.allocate(width * height * 4);
    GLES20.glReadPixels(
        0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageBuffer);
    Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    imageBitmap.copyPixelsFromBuffer(imageBuffer);
    fbo.disable();
    return imageBitmap;
  }
}
