/*
 * Converts a dual fisheye texture to an equirectangular image in two GL passes. The stitcher draws
 * both lenses through remapped UV meshes into an offscreen texture of destWidth by destWidth/2.
 * The tilter then samples that texture with a tilt rotation. draw sends the tilt pass to whatever
 * target is bound; transformToBitmap sends it into destFramebuffer and reads it back. Every GL
 * object is created in the constructor with a context current and is freed by release.
 * createForContext passes no destination texture, so its instances have no destFramebuffer.
 */
package com.dorritix.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dorritix.opengl.FramebufferObject;
import com.dorritix.opengl.GLESutil;
import com.dorritix.opengl.OpenGLException;
import com.dorritix.opengl.Texture;
import com.dorritix.util.Matrix3;

import java.io.IOException;
import java.nio.FloatBuffer;

/** Templates OpenGL processing of Dualfisheye to equirectangular. */
public class DualfisheyeToEquirectangularTransformer {
  private final Stitcher stitcher;
  private final Tilter tilter;
  private final Texture stitched;
  private final FramebufferObject stitchingFramebuffer;
  private final FramebufferObject destFramebuffer;
  /**
   * Scale applied to every v coordinate in convertBuffers; for example, v = 0.5 maps to 1 - 0.444
   * = 0.556.
   */
  private static final double EFFECTIVE_HEIGHT = 8. / 9.;
  private final int destWidth;

  /** Creates the transformer with evaluating mapping buffers for stitching. */
  public static DualfisheyeToEquirectangularTransformer createForContext(
      int dualFisheyeDestinationWidth,
      UVMappingBuffers AUVMappingBuffers,
      UVMappingBuffers BUVMappingBuffers)
      throws IOException, OpenGLException {
    return new DualfisheyeToEquirectangularTransformer(
        dualFisheyeDestinationWidth,
        AUVMappingBuffers,
        BUVMappingBuffers,
        /* destTexture= */ null);
  }

  private DualfisheyeToEquirectangularTransformer(
      int dualFisheyeDestinationWidth,
      UVMappingBuffers AUVMappingBuffers,
      UVMappingBuffers BUVMappingBuffers,
      Texture destTexture)
      throws IOException, OpenGLException {
    stitcher =
        new Stitcher(
            convertBuffers(AUVMappingBuffers),
            convertBuffers(BUVMappingBuffers));
    // Passed true exactly when there is no destination framebuffer, so the tilt pass goes to the
    // currently bound target.
    tilter = new Tilter(destTexture == null);

    // The surface size is adjusted within the limit of the maximum size.
    destWidth = getAdequateWidth(dualFisheyeDestinationWidth);

    // Create a texture and bind the framebuffer with it to get stitched image.
    stitched = createLinearTexture();
    // destWidth is the requested width capped by getAdequateWidth, and the height is half of it
    // (an odd width rounds down). For example, a request of 3840 with a maximum texture size of
    // 2048 gives a 2048x1024 stitch target.
    stitchingFramebuffer = new FramebufferObject(
        destWidth, destWidth >> 1, stitched);

    destFramebuffer = destTexture == null ? null :
      new FramebufferObject(destWidth, destWidth >> 1, destTexture);
  }

  public void release() {
    stitcher.release();
    tilter.release();
    stitched.release();
    stitchingFramebuffer.release();
    if (null != destFramebuffer) {
      destFramebuffer.release();
    }
  }

  /**
   * Reads GL_MAX_TEXTURE_SIZE from the current context and returns the smaller of that and the
   * requested width.
   */
  private int getAdequateWidth(int dualFisheyeDestinationWidth) {
    int[] maxTextureSizeArray = new int[1];
    GLES20.glGetIntegerv(
        GLES20.GL_MAX_TEXTURE_SIZE,
        maxTextureSizeArray,
        /* offset= */ 0);
    int maxTextureSize = maxTextureSizeArray[0];
    if (dualFisheyeDestinationWidth <= maxTextureSize) {
      return dualFisheyeDestinationWidth;
    }
    return maxTextureSize;
  }

  /**
   * Draws a frame of the Dualfisheye stream to the GL context.
   *
   * @param dualfisheyeTexture A Dualfisheye GL texture object.
   * @param textureMatrix Transformation matrix of the decoded texture to fit to view.
   * @param tiltMatrix Transformation matrix for spherical tilt.
   */
  public void draw(Texture dualfisheyeTexture, float[] textureMatrix, Matrix3 tiltMatrix) {

    // Stitch the image to framebuffer.
    GLES20.glViewport(0, 0, stitchingFramebuffer.getWidth(), stitchingFramebuffer.getHeight());
    // The viewport is set to the stitch target's size first; otherwise the stitch would use
    // whatever viewport the previous pass left.
    stitchingFramebuffer.enable();
    stitcher.stitch(dualfisheyeTexture, textureMatrix);
    // The stitch target must be unbound before tilting, because the tilt pass reads the texture
    // attached to it and GL forbids sampling the texture being drawn into.
    stitchingFramebuffer.disable();

    // Set the 2:1 area for equirectangular
    GLES20.glViewport(0, 0, destWidth, destWidth>>1);

    // Tilt image from framebuffer to the screen
    tilter.tilt(stitched, tiltMatrix);
  }

  /**
   * Transform a frame of the Dualfisheye stream to equirectangular bitmap.
   *
   * @param tiltMatrix Transformation matrix for spherical tilt.
   */
  public Bitmap transformToBitmap(
      Texture dualfisheyeTexture, float[] textureMatrix, Matrix3 tiltMatrix) {
    // Stitch the image to framebuffer.
    GLES20.glViewport(
        0, 0, stitchingFramebuffer.getWidth(), stitchingFramebuffer.getHeight());
    stitchingFramebuffer.enable();
    stitcher.stitch(dualfisheyeTexture, textureMatrix);
    stitchingFramebuffer.disable();

    // Tilt image from framebuffer to the destination framebuffer
    GLES20.glViewport(0, 0, destFramebuffer.getWidth(), destFramebuffer.getHeight());
    // The second pass writes into destFramebuffer, and Drawer.capture enables it again to read the
    // pixels back.
    destFramebuffer.enable();
    tilter.tilt(stitched, tiltMatrix);
    destFramebuffer.disable();
    return Drawer.capture(destFramebuffer);
  }

  /**
   * The texture that backs stitchingFramebuffer and feeds the tilt pass.
   */
  private static Texture createLinearTexture() {
    return new Texture(null, GLES20.GL_TEXTURE0);
  }

  private static UVMappingBuffers convertBuffers(
      UVMappingBuffers original) {
    // Each (u, v) pair becomes (u, 1 - v * EFFECTIVE_HEIGHT, 0, 1).
    FloatBuffer origTexcoords = original.getTexcoords();
    // Holds four floats for each input (u, v) pair, so twice the input float count; for example,
    // 2,000 input floats give 4,000.
    float[] texcoords = new float[origTexcoords.limit() * 2];
    int i = 0;
    // Reads from the buffer's current position and leaves it at the limit; an odd float count
    // makes the second get throw BufferUnderflowException.
    while (origTexcoords.position() < origTexcoords.limit()) {
      texcoords[i++] = origTexcoords.get();
      // Example: (0.25, 0.9) becomes (0.25, 0.2, 0, 1), since 1 - 0.9 * 8/9 = 0.2.
      texcoords[i++] = (float) (1. - origTexcoords.get() * EFFECTIVE_HEIGHT);
      texcoords[i++] = 0.f;
      texcoords[i++] = 1.f;
    }
    // Vertices and indices are reused from the original; only the texcoords are rebuilt.
    return new UVMappingBuffers(original.getVertices(), GLESutil.makeFloatBuffer(texcoords), original.getIndices());
  }
}
