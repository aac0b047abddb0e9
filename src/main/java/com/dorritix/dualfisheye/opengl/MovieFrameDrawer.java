/*
 * An abstract per-frame drawer with a factory. createForContext returns the equirectangular drawer
 * when no dual fisheye parameters are given and the dual fisheye drawer otherwise. Both draw into
 * the currently bound GL target. Callers draw each decoded frame with its time in milliseconds and
 * call release when done.
 */
package com.dorritix.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.dorritix.dualfisheye.DualfisheyeParameters;
import com.dorritix.opengl.OpenGLException;
import com.dorritix.opengl.Texture;

import java.io.IOException;

/**
 * MovieFrameDrawer provides APIs to draw Dualfisheye and equirectangular video stream in GL
 * context.
 */
public abstract class MovieFrameDrawer {

  public static MovieFrameDrawer createForContext(
      DualfisheyeParameters dualfisheyeParameters, Texture texture, int inputWidth)
      throws IOException, OpenGLException {

    // inputWidth is unused for equirectangular input; only the dual fisheye drawer sizes its
    // stitch target from it.
    if (dualfisheyeParameters == null) {
      // Equirectangular input.
      return EquirectangularMovieFrameDrawer.newForContext(texture);
    }
    // Dual fisheye input.
    return DualFisheyeMovieFrameDrawer.newForContext(dualfisheyeParameters, texture, inputWidth);
  }

  /**
   * Returns a bitmap only when the drawer renders offscreen; the drawers built by createForContext
   * return null.
   */
  public abstract Bitmap draw(SurfaceTexture decodedImageSurfaceTexture, int monotonicIncreasingTimeMs);

  public abstract void release();
}
