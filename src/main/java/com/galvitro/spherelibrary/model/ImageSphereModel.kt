/*
 * Draws a Bitmap as a texture on either a sphere or a flat tile, chosen by isTile. updateBitmap()
 * stores a new bitmap and requests a rebuild. The next prepareDraw() then releases all GL objects
 * and recreates them, making the texture from the current bitmap under the same lock. In
 * live-preview mode, the bitmap used by the last rebuild is remembered and recycled when the next
 * one arrives. On the sphere path, the model matrix is first turned by the elevation and
 * horizontal angles.
 */
package com.galvitro.spherelibrary.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.Matrix
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.Texture
import com.galvitro.spherelibrary.common.TextureSphereObject
import com.galvitro.spherelibrary.common.TextureTileObject
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class ImageSphereModel(
  private val context: Context,
  private val elevationAngle: Float,//Degree
  private val horizontalAngle: Float,//Degree
  bitmap: Bitmap
) : BaseModel() {

  private var textureSphere: TextureSphereObject? = null
  private var textureTile: TextureTileObject? = null
  private var sphereBitmap: Bitmap? = bitmap
  private var oldBitmap: Bitmap? = bitmap
  private var texture: Texture? = null
  private var shader: ImageSphereShader? = null
  private val isUpdateTexture = AtomicBoolean(false)
  private var isLivePreview = false
  var isTile = false

  override fun prepareDraw() {
    if (isUpdateTexture.compareAndSet(true, false)) {
      clearObject()
    }
    if (textureSphere == null) textureSphere = TextureSphereObject()
    if (textureTile == null)  textureTile = TextureTileObject()
    synchronized(this) {
      sphereBitmap?.let {
        if (texture == null) texture = Texture(it, GLES20.GL_TEXTURE0)
        // Records the bitmap the texture was just made from, so the next live update can recycle
        // it once the texture no longer needs it.
        if (isLivePreview) oldBitmap = it
      }
    }
    if (shader == null) initShader()
  }

  override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
    GLES20.glCullFace(GLES20.GL_FRONT)
    GLES20.glEnable(GLES20.GL_CULL_FACE)
    if (!isTile) {
      // rotateM changes the caller's modelMatrix in place: it tilts about X by minus the
      // elevation, then turns about Z by the horizontal angle, both in degrees.
      Matrix.rotateM(modelMatrix, 0, -elevationAngle, 1.0f, 0f, 0f)
      Matrix.rotateM(modelMatrix, 0, horizontalAngle, 0f, 0f, 1.0f)
    }

    if (isTile) {
      val currentTile = textureTile ?: return
      val currentShader = shader ?: return
      currentShader.attach()
      texture?.active()
      texture?.samplerId?.let {
        currentShader.applyTexture(it)
      }
      currentTile.vertices.bind()
      currentShader.applyVertex()
      currentShader.applyMatrix(projectionMatrix, modelMatrix)
      currentTile.draw()
      currentShader.detach()
      currentTile.vertices.unbind()
    } else {
      val currentSphere = textureSphere ?: return
      val currentShader = shader ?: return
      currentShader.attach()
      texture?.active()
      texture?.samplerId?.let {
        currentShader.applyTexture(it)
      }
      currentSphere.vertices.bind()
      currentShader.applyVertex()
      currentShader.applyMatrix(projectionMatrix, modelMatrix)
      currentSphere.draw()
      currentShader.detach()
      currentSphere.vertices.unbind()
    }
  }

  private fun clearObject() {
    textureSphere?.release()
    textureTile?.release()
    texture?.release()
    shader?.release()
    textureSphere = null
    textureTile = null
    texture = null
    shader = null
  }

  @Synchronized
  fun updateBitmap(bitmap: Bitmap, isLivePreview: Boolean) {
    this.sphereBitmap = bitmap
    isUpdateTexture.set(true)
    this.isLivePreview = isLivePreview
    if (isLivePreview) {
      // Recycles the bitmap recorded at the last rebuild, not the one just stored; the first live
      // update therefore recycles the constructor's bitmap.
      oldBitmap?.let {
        if (!it.isRecycled) it.recycle()
      }
    }
  }

  private fun initShader() {
    try {
      shader = ImageSphereShader(context)
    } catch (e: Exception) {
      Timber.e(e)
    }
  }

  override fun release() {
    clearObject()
    // With sphereBitmap null, a later prepareDraw() creates no texture until updateBitmap()
    // supplies a new bitmap.
    sphereBitmap = null
    oldBitmap = null
  }

  override fun getVideoSurfaceTexture(): SurfaceTexture? {
    return null
  }
}
