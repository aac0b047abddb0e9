/*
 * Draws an already equirectangular frame unchanged. A PrimeShader and a Rectangle model sample the
 * decoded texture using the SurfaceTexture's transform and an identity model matrix. newForContext
 * leaves framebufferObject and outputTexture null, so draw renders into the currently bound target
 * and returns null. When a framebuffer is present, the frame is drawn into it with a matching
 * viewport and captured as a bitmap.
 */
package com.dorritix.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.dorritix.movie.MovieSphere;
import com.dorritix.movie.PrimeShader;
import com.dorritix.movie.Rectangle;
import com.dorritix.opengl.FramebufferObject;
import com.dorritix.opengl.OpenGLException;
import com.dorritix.opengl.Texture;

import java.io.IOException;

class EquirectangularMovieFrameDrawer extends MovieFrameDrawer {
  private PrimeShader shader;
  private MovieSphere model;
  private FramebufferObject framebufferObject;
  private Texture outputTexture;

  static EquirectangularMovieFrameDrawer newForContext(Texture texture)
      throws IOException, OpenGLException {
    EquirectangularMovieFrameDrawer instance = new EquirectangularMovieFrameDrawer();
    instance.shader = new PrimeShader();
    // The model gets its texture and attribute handles from the same shader, so it has to be built
    // after the shader.
    instance.model =
        new Rectangle(
            instance.shader.getTextureHandle(),
            instance.shader.getVertexHandle(),
            instance.shader.getUVHandle(),
            texture,
            /* isInputStereo= */
            false);
    return instance;
  }

  @Override
  public Bitmap draw(SurfaceTexture decodedImageSurfaceTexture, int monotonicIncreasingTimeMs) {
    // The shader program is attached first, because GL uniform updates apply to the program
    // currently in use.
    shader.attach();
    shader.updateTransformMatrix(decodedImageSurfaceTexture);
    shader.updateMatrixToIdentity();
    if (null != framebufferObject) {
      GLES20.glViewport(0, 0, framebufferObject.getWidth(), framebufferObject.getHeight());
      framebufferObject.enable();
    }
    model.draw();
    if (null != framebufferObject) {
      framebufferObject.disable();
      // Disabled before capture, which enables the framebuffer again to read its pixels and
      // disables it afterwards.
      return Drawer.capture(framebufferObject);
    }
    return null;
  }

  @Override
  public void release() {
    shader.release();
    // The offscreen objects are released only when present, which never happens for instances made
    // by newForContext.
    if (null != this.outputTexture) {
      this.outputTexture.release();
    }
    if (null != this.framebufferObject) {
      this.framebufferObject.release();
    }
  }
}
