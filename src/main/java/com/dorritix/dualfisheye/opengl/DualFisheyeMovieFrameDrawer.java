/*
 * Draws a dual fisheye frame as equirectangular. newForContext builds a transformer from the two
 * lens UV mapping tables and keeps the accelerometer stream. Each draw reads the SurfaceTexture
 * transform, picks the tilt matrix for the frame time, and has the transformer stitch and tilt
 * into the current GL target. newForContext always sets context mode, so draw returns null for
 * instances made that way.
 */
package com.dorritix.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.dorritix.dualfisheye.DualfisheyeParameters;
import com.dorritix.dualfisheye.accelsensor.AccelSensorStreamEmbed;
import com.dorritix.dualfisheye.affinetable.AffineTableConverter;
import com.dorritix.opengl.OpenGLException;
import com.dorritix.opengl.Texture;
import com.dorritix.util.Matrix3;

import java.io.IOException;

class DualFisheyeMovieFrameDrawer extends MovieFrameDrawer {
  private DualfisheyeToEquirectangularTransformer transformer;
  private AccelSensorStreamEmbed tiltInfo;
  private boolean isContextMode;
  /**
   * Reused for every frame to receive the 4x4 SurfaceTexture transform.
   */
  private float[] mtx = new float[16];
  private Texture texture;

  static DualFisheyeMovieFrameDrawer newForContext(
      DualfisheyeParameters dualfisheyeParameters,
      Texture texture,
      int inputWidth)
      throws IOException, OpenGLException {
    DualFisheyeMovieFrameDrawer instance = new DualFisheyeMovieFrameDrawer();
    instance.isContextMode = true;
    instance.texture = texture;
    instance.transformer =
        DualfisheyeToEquirectangularTransformer.createForContext(
            inputWidth,
            AffineTableConverter.getAUVMappingBuffers(dualfisheyeParameters),
            AffineTableConverter.getBUVMappingBuffers(dualfisheyeParameters));
    instance.tiltInfo = dualfisheyeParameters.getAccelSensorStreamEmbed();
    return instance;
  }

  @Override
  public Bitmap draw(SurfaceTexture decodedImageSurfaceTexture, int monotonicIncreasingTimeMs) {
    decodedImageSurfaceTexture.getTransformMatrix(mtx);
    // Turns frame time into a sensor sample index; for example, a base rate of 100 at 2500 ms
    // gives index 250. The multiplication is done in int before the division.
    int samplingIndex = tiltInfo.getBaseRate() * monotonicIncreasingTimeMs / 1000;
    Matrix3 tiltMatrix = tiltInfo.acquire_tiltMatrix(samplingIndex, -1, 0);
    if (isContextMode) {
      transformer.draw(
          this.texture,
          mtx,
          tiltMatrix);
      return null;
    }
    return transformer.transformToBitmap(
        this.texture,
        mtx,
        tiltMatrix);
  }

  @Override
  public void release() {
    if (null != transformer) {
      transformer.release();
    }
  }
}
