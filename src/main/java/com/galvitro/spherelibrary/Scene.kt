/*
 * Holds the drawable sphere model and an optional thumbnail overlay, and builds or updates the
 * model on the GL thread when the UI side posts new input. Setters such as setImage, setVideo and
 * resume store their input and raise an atomic flag. prepareDraw clears the flag and then either
 * creates a model from the stored state or pushes the new bitmap or video frame into the existing
 * one. draw renders the sphere with the caller's matrices, then the thumbnail. Which model is
 * built depends on video versus image, sphere versus flat, and whether dual-fisheye parameters are
 * present.
 */
package com.galvitro.spherelibrary

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface

import com.galvitro.exiflibrary.dualfish.affine.AffineTableConverter
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.mathlibrary.math.Matrix3
import com.galvitro.spherelibrary.common.BaseModel
import com.galvitro.spherelibrary.common.DrawPrimitiveInterface
import com.galvitro.spherelibrary.common.GLObjectInterface
import com.galvitro.spherelibrary.common.VideoModelInterface
import com.galvitro.spherelibrary.dualfish.DualFishEyeToEquirectangularModel
import com.galvitro.spherelibrary.dualfish.DualFishSphereModel
import com.galvitro.spherelibrary.model.EquirectanglarModel
import com.galvitro.spherelibrary.model.ImageSphereModel
import com.galvitro.spherelibrary.model.ThumbnailModel
import com.galvitro.spherelibrary.model.VideoSphereModel
import com.galvitro.spherelibrary.values.ViewProjectionType

import java.util.concurrent.atomic.AtomicBoolean

class Scene(val context: Context) : DrawPrimitiveInterface, GLObjectInterface {

    var viewProjectionType = ViewProjectionType.MIRROR_BALL
        set(value) {
            field = value
            // Image models tile only in EQUIRECTANGULAR; createTextureSphereModel applies the same
            // rule to new models.
            if (sphereModel is ImageSphereModel) {
                val isTile = value == ViewProjectionType.EQUIRECTANGULAR
                (sphereModel as ImageSphereModel).isTile = isTile
            }
            if (sphereModel is VideoSphereModel) {
            }
        }
    private var sphereModel: BaseModel? = null
    private var sphereBitmap: Bitmap? = null
    /**
     * Raised by setters on any thread and consumed by prepareDraw. A setter called after the swap
     * stays raised for the next frame.
     */
    private var isUpdateSphereModel: AtomicBoolean = AtomicBoolean(false)
    private var viewWidth = 0
    private var viewHeight = 0

    private var dualFishParameters: DualFishParameters? = null
    private var isSphere = false

    private var isLivePreview = false
    private var elevationAngle = 0f
    private var horizontalAngle = 0f
    private var isVideo = false

    private var thumbnailModel: ThumbnailModel? = null
    override fun prepareDraw() {
        if (isUpdateSphereModel.compareAndSet(true, false)) {
            // If the image case finds no bitmap, the model stays null until a later setter raises
            // the flag again, e.g. resume before setImage.
            if (sphereModel == null) {
                sphereModel = createSphereModel()
            } else {
                if (isVideo) {
                    (sphereModel as VideoModelInterface).updateTexture()
                } else {
                    // A local copy, so a concurrent setImage cannot change the bitmap mid-upload.
                    val textureBitmap = sphereBitmap
                    if (textureBitmap != null) {
                        (sphereModel as ImageSphereModel).updateBitmap(
                            textureBitmap,
                            isLivePreview
                        )
                        if (thumbnailModel != null) {
                            thumbnailModel?.updateBitmap(textureBitmap)
                        }
                        // Clears the field only if it still holds the uploaded bitmap. A newer one
                        // stored meanwhile by setImage, under the same lock, is kept for the next
                        // frame.
                        synchronized(this) {
                            if (sphereBitmap === textureBitmap) {
                                sphereBitmap = null
                            }
                        }
                    }
                }
            }
        }
        sphereModel?.prepareDraw()
        thumbnailModel?.prepareDraw()
    }

    override fun draw(projectionMatrix: FloatArray, modelMatrix: FloatArray) {
        sphereModel?.draw(projectionMatrix, modelMatrix)
        // Drawn after the sphere, with fresh 16-element arrays instead of the caller's matrices.
        thumbnailModel?.draw(
            FloatArray(16),
            FloatArray(
                16
            )
        )
    }

    /**
     * With the models cleared, the next prepareDraw after a raised flag builds fresh ones.
     */
    override fun release() {
        sphereModel?.release()
        sphereModel = null

        thumbnailModel?.release()
        thumbnailModel = null

        sphereBitmap = null
    }

    /**
     * Returns null for images. For video, the model must already have been built by prepareDraw.
     */
    fun getSurface(): Surface? {
        return if (isVideo) {
            (sphereModel as VideoModelInterface).getSurface()
        } else null
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    /**
     * Video in sphere mode uses VideoSphereModel without parameters and DualFishSphereModel with
     * them. Flat video uses EquirectanglarModel without parameters and
     * DualFishEyeToEquirectangularModel with them. Images use ImageSphereModel, or null when there
     * is no bitmap.
     */
    private fun createSphereModel(): BaseModel? {
        if (isVideo) {
            return if (isSphere) {
                if (dualFishParameters == null) {
                    VideoSphereModel(
                        context,
                        elevationAngle,
                        horizontalAngle
                    )
                } else {
                    DualFishSphereModel(
                        context,
                        dualFishParameters!!
                    )
                }
            } else {
                if (dualFishParameters == null) {
                    EquirectanglarModel(
                        context
                    )
                } else {
                    // viewWidth is read only here, at creation, so onSurfaceChanged should have
                    // run first.
                    DualFishEyeToEquirectangularModel.createForContext(
                        context,
                        viewWidth,
                        AffineTableConverter.getAUVMappingBuffers(dualFishParameters!!),
                        AffineTableConverter.getBUVMappingBuffers(dualFishParameters!!),
                        dualFishParameters!!.accelSensorStreamEmbedded
                    )
                }
            }
        } else {
            if (sphereBitmap == null) {
                return null
            } else {
                return createTextureSphereModel(sphereBitmap!!, elevationAngle, horizontalAngle)
            }
        }
    }

    private fun createTextureSphereModel(
        bitmap: Bitmap,
        elevationAngle: Float,
        horizontalAngle: Float
    ): ImageSphereModel {
        val model = ImageSphereModel(
            context,
            elevationAngle,
            horizontalAngle,
            bitmap
        )
        val isTile = viewProjectionType === ViewProjectionType.EQUIRECTANGULAR
        model.isTile = isTile
        return model
    }

    fun resume() {
        isUpdateSphereModel.set(true)
    }

    /**
     * isLivePreview is passed on to updateBitmap when the next frame uploads the bitmap.
     */
    fun setImage(bitmap: Bitmap, elevation: Float, horizontal: Float, isLivePreview: Boolean) {
        this.isLivePreview = isLivePreview
        synchronized(this) {
            sphereBitmap = bitmap
        }
        elevationAngle = elevation
        horizontalAngle = horizontal
        isUpdateSphereModel.set(true)
    }

    fun setVideo(dualFishParameters: DualFishParameters?, isSphere: Boolean) {
        this.dualFishParameters = dualFishParameters
        this.isSphere = isSphere
        isVideo = true
        isUpdateSphereModel.set(true)
    }

    /**
     * Forces sphere mode; a video model is built only if setVideo has set isVideo.
     */
    fun setDualFishParameters(dualFishParameters: DualFishParameters) {
        this.dualFishParameters = dualFishParameters
        isSphere = true
        isUpdateSphereModel.set(true)
    }

    fun setFrameIndex(index: Int) {
        // Ignored for other models, including before the first model is built.
        if (sphereModel is DualFishEyeToEquirectangularModel) {
            (sphereModel as DualFishEyeToEquirectangularModel).frameIndex.set(index)
        }
    }

    fun startFade() {
        if (thumbnailModel != null) {
            thumbnailModel?.startFade()
        }
    }

    fun setAnimationPhoto(bitmap: Bitmap) {
        // Sized from the current view dimensions, so it depends on onSurfaceChanged having run.
        thumbnailModel = ThumbnailModel(context, bitmap, viewWidth, viewHeight)
    }

    /**
     * Sets the tilt matrix on the video sphere model.
     *
     * @param tiltMatrix the rotation matrix corresponding to the tilt
     */
    fun setTiltMatrix(tiltMatrix: Matrix3) {
        // Other model types ignore the matrix.
        if (sphereModel is VideoSphereModel) {
            (sphereModel as VideoSphereModel).setTiltMatrix(tiltMatrix)
        }
    }
}
