/*
 * Renders a SurfaceTexture-backed texture on an equirectangular mesh, so a producer can write
 * frames into getSurface(). prepareDraw() lazily builds the mesh, shader, texture, SurfaceTexture
 * and Surface, and rebuilds all of them after updateTexture() has raised a flag. draw() then
 * latches the newest frame if one has arrived and draws the mesh with front faces culled. The two
 * atomic flags let updateTexture() and the frame listener signal the drawing code without a lock.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.TextureEquirectanglarObject
import com.galvitro.spherelibrary.common.VideoModelInterface
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class EquirectanglarModel(
  val context: Context
) : BaseModel(), VideoModelInterface {

  private var equirectanglarObject: TextureEquirectanglarObject? = null
  private var shader: EquirectanglarShader? = null
  private var isUpdateTexture = AtomicBoolean(false)
  private var texture: Texture? = null
  private var surfaceTexture: SurfaceTexture? = null
  private var surface: Surface? = null
  private var isFrameAvailable = AtomicBoolean(false)

  override fun prepareDraw() {
    // compareAndSet consumes the rebuild request exactly once, so the old objects are released
    // here and then recreated by the null checks below.
    if (isUpdateTexture.compareAndSet(true, false)) {
      clearObject()
    }
    if (equirectanglarObject == null) equirectanglarObject = TextureEquirectanglarObject()
    if (shader == null) initShader()
    if (texture == null) texture = Texture(GLES20.GL_TEXTURE0)
    if (surfaceTexture == null) {
      surfaceTexture = texture?.newSurfaceTexture()
      surfaceTexture?.setOnFrameAvailableListener {
        isFrameAvailable.set(true)
      }
      // The Surface wraps the new SurfaceTexture, so callers must fetch getSurface() again after a
      // rebuild; it is null before the first prepareDraw().
      surface = Surface(surfaceTexture)
    }
  }

  override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
    GLES20.glCullFace(GLES20.GL_FRONT)
    GLES20.glEnable(GLES20.GL_CULL_FACE)
    val currentEquirectanglarObject = equirectanglarObject ?: return
    val currentShader = shader ?: return
    currentShader.attach()
    texture?.let {
      it.active()
      // updateTexImage runs only when the listener has reported a new frame, and the flag is
      // cleared first, so a frame that arrives meanwhile sets it again for the next draw.
      if (isFrameAvailable.compareAndSet(true, false)) {
        surfaceTexture?.updateTexImage()
      }
      currentShader.applyTexture(it.samplerId)
    }

    currentEquirectanglarObject.vertices.bind()
    currentShader.applyVertex()
    currentShader.applyMatrix(projectionMatrix, modelMatrix)
    currentEquirectanglarObject.draw()
    currentShader.detach()
    currentEquirectanglarObject.vertices.unbind()
  }

  private fun clearObject() {
    equirectanglarObject?.release()
    texture?.release()
    surfaceTexture?.release()
    surface?.release()
    shader?.release()
    equirectanglarObject = null
    texture = null
    surfaceTexture = null
    surface = null
    shader = null
  }

  private fun initShader() {
    try {
      shader = EquirectanglarShader(context)
    } catch (e: Exception) {
      Timber.e(e)
    }
  }

  override fun release() {
    clearObject()
    shader?.release()
    shader = null
  }

  override fun getVideoSurfaceTexture(): SurfaceTexture? {
    return surfaceTexture
  }

  override fun updateTexture() {
    isUpdateTexture.set(true)
  }

  override fun getSurface(): Surface? {
    return surface
  }
}
