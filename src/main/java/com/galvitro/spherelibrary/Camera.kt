/*
 * Holds the viewing state of a sphere renderer (yaw, pitch, a zoom angle and an equirectangular
 * pan offset) and turns it into OpenGL projection and model matrices. Gesture entry points
 * (onScroll, startFling/applyFling, updateScale, updateYaw) change that state. The angle setter
 * clamps per projection type, and pitch is clamped to shared elevation and dip limits. fillMatrix
 * then derives cameraAngle, plus a camera distance for the mirror-ball view, and writes both
 * matrices. Call setScreenSize before scrolling or flinging and setDimension before rendering, and
 * set viewProjectionType before reset or angle changes, since clamping reads the current type.
 * Bounds and limits live in companion vars, so setDimension and reset on one instance change them
 * for every instance.
 */
package com.galvitro.spherelibrary

import android.graphics.Point
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import com.galvitro.spherelibrary.values.PositionParams
import com.galvitro.spherelibrary.values.ViewProjectionType
import kotlin.math.absoluteValue
import kotlin.math.atan
import kotlin.math.tan

class Camera {
    /**
     * Degrees about the x axis; gesture paths clamp it to [DIP_LIMIT, ELEVATION_LIMIT], but a
     * direct assignment is not checked.
     */
    var pitch: Float = 0f
    /**
     * Degrees about the y axis; scroll and fling wrap it into 0..360 through setNormalizedYaw.
     */
    var yaw: Float = 0f
    var roll: Float = 0f
    var viewProjectionType: ViewProjectionType = ViewProjectionType.MIRROR_BALL
    /**
     * Eye offset used only by the equirectangular model matrix; addPosX wraps it around the range
     * -1..1.
     */
    var posX: Float = 0f
    var posY: Float = 0f

    /**
     * Recomputed from angle on every fillMatrix; for the mirror-ball view it only moves between 60
     * and 120 while cameraZ carries the rest of the zoom.
     */
    private var cameraAngle: Float = 0f // camera angle used for projection
    var angle: Float = ANGLE_DEFAULT
        set(value) {
            field = value

            when (viewProjectionType) {
                ViewProjectionType.LITTLE_PLANET -> {
                    when {
                        field <= LITTLEPLANET_ROOM_ANGLE_MIN -> // 30.1
                            field = LITTLEPLANET_ROOM_ANGLE_MIN + ANGLE_CORRECTION
                        field > LITTLEPLANET_ROOM_ANGLE_MAX -> // 170.0
                            field = LITTLEPLANET_ROOM_ANGLE_MAX
                    }
                }
                ViewProjectionType.RECTILINEAR -> {
                    when {
                        // The rectilinear bounds are companion vars rewritten by setDimension:
                        // 195..320 in portrait and 205..320 in landscape.
                        field <= RECTILINEAR_CAMERA_FOV_MIN ->
                            field = RECTILINEAR_CAMERA_FOV_MIN + ANGLE_CORRECTION
                        field > RECTILINEAR_CAMERA_FOV_MAX -> // 320.0
                            field = RECTILINEAR_CAMERA_FOV_MAX
                    }
                }
                ViewProjectionType.EQUIRECTANGULAR -> {
                    when {
                        // The equirectangular bounds come from setDimension, and a value at the
                        // minimum gets no ANGLE_CORRECTION.
                        field >= EQUIRECTANGULAR_CAMERA_FOV_MAX -> {
                            field = EQUIRECTANGULAR_CAMERA_FOV_MAX
                        }
                        field <= EQUIRECTANGULAR_CAMERA_FOV_MIN -> {
                            field = EQUIRECTANGULAR_CAMERA_FOV_MIN
                        }
                    }
                }
                else -> {
                    when {
                        field <= ROOM_ANGLE_MIN -> // 60.1
                            field = ROOM_ANGLE_MIN + ANGLE_CORRECTION
                        field > ROOM_ANGLE_MAX -> // 286.0
                            field = ROOM_ANGLE_MAX
                    }
                }
            }
        }

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    val handler: Handler = Handler(Looper.getMainLooper())
    private var cameraZ: Float = 0f
        set(value) {
            field = value
            if (field > -0.01f) {
                field = -0.01f
            }
        }

    /**
     * Both stay 0 until setScreenSize runs; float division by 0 then yields Infinity or NaN
     * instead of throwing.
     */
    private var scrollModifier: Float = 0f
    private var flingModifier: Float = 0f
    /**
     * Per-call increments from a fling: flingX is added to yaw and posX, flingY to pitch.
     */
    private var flingX: Float = 0f
    private var flingY: Float = 0f

    /**
     * Snapshot taken by initPosition; updateYaw offsets from it and clearSight restores it.
     */
    private var initialYaw: Float = 0f
    private var initialPitch: Float = 0f
    private var initialRoll: Float = 0f

    /**
     * Notified after onScroll and applyFling only, not after setViewPosition, reset or updateYaw.
     */
    var viewPositionListener: ViewPositionListener? = null

    interface ViewPositionListener {
        fun onViewPositionUpdated(yaw: Float, pitch: Float)
    }

    /**
     * With either side 0 it returns after storing the size, leaving all bounds as they were. Until
     * it runs with a real size, the little-planet bounds stay 0, so cameraAngle for that type is
     * clamped to 0.
     */
    fun setDimension(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        if (viewWidth == 0 || viewHeight == 0) return
        if (width > height) {
            LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE
            LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE
            RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE
            RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE
        } else {
            LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT
            LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT
            RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT
            RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT
        }
        // Full vertical angle when the width spans 90°. Example: 1920x1080 gives 2·atan(0.5625) ≈
        // 58.7, so the equirectangular range becomes about 8.4..58.7; 1080x1920 gives about 121.3.
        val fixedHorizontalFov: Float =
            if (width > 0 && height > 0) {
                Math.toDegrees(2 * atan(height.toDouble() / width.toDouble())).toFloat() % 180f // FOV MAX
            } else {
                0.0f
            }
        EQUIRECTANGULAR_CAMERA_FOV_MIN = fixedHorizontalFov / 7f // FOV MIN
        EQUIRECTANGULAR_CAMERA_FOV_MAX = fixedHorizontalFov // FOV MAX
        // Pulls an existing equirectangular angle into the new range, because the setter only
        // clamps at assignment time.
        if (viewProjectionType == ViewProjectionType.EQUIRECTANGULAR) {
            if (0.0f > angle) angle = fixedHorizontalFov
            if (EQUIRECTANGULAR_CAMERA_FOV_MIN > angle) angle = EQUIRECTANGULAR_CAMERA_FOV_MIN
            if (EQUIRECTANGULAR_CAMERA_FOV_MAX < angle) angle = EQUIRECTANGULAR_CAMERA_FOV_MAX
        }
    }

    /**
     * Rewrites the shared ELEVATION_LIMIT and DIP_LIMIT; for example, little planet allows pitch
     * 0..190 while the other types allow -90..90.
     */
    fun reset() {
        posX = 0.0f
        posY = 0.0f
        when (viewProjectionType) {
            ViewProjectionType.LITTLE_PLANET -> {
                angle = LITTLEPLANET_ANGLE_DEFAULT
                yaw = LITTLEPLANET_YAW_DEFAULT
                pitch = LITTLEPLANET_PITCH_DEFAULT
                ELEVATION_LIMIT = LITTLEPLANET_ELEVATION_LIMIT
                DIP_LIMIT = LITTLEPLANET_DIP_LIMIT
            }
            ViewProjectionType.RECTILINEAR -> {
                angle = RECTILINEAR_ANGLE_DEFAULT
                yaw = RECTILINEAR_YAW_DEFAULT
                pitch = RECTILINEAR_PITCH_DEFAULT
                ELEVATION_LIMIT = RECTILINEAR_ELEVATION_LIMIT
                DIP_LIMIT = RECTILINEAR_DIP_LIMIT
            }
            else -> {
                angle = ANGLE_DEFAULT
                yaw = 0.0f
                pitch = 0.0f
                ELEVATION_LIMIT = MIRRORBALL_ELEVATION_LIMIT
                DIP_LIMIT = MIRRORBALL_DIP_LIMIT
            }
        }
    }

    /**
     * cameraAngle and cameraZ must be refreshed before the matrices are built, since the
     * projection reads the first and the mirror-ball model the second. Both arrays need at least
     * 16 floats from offset 0.
     */
    fun fillMatrix(
        projectionMatrix: FloatArray,
        modelMatrix: FloatArray,
        width: Int,
        height: Int
    ) {
        updateCameraAngleAndPosition()

        fillProjectionMatrix(projectionMatrix, width, height)
        fillModelMatrix(modelMatrix)
    }

    /**
     * Screen distance is scaled by scrollModifier. Example: screenSize 1000 gives 500, so a
     * 50-pixel drag adds 0.1° of yaw and 0.1/200 to posX. Pitch and posY use the negated vertical
     * distance.
     */
    fun onScroll(distanceX: Float, distanceY: Float) {
        addYaw(distanceX / scrollModifier)
        addPitch(-distanceY / scrollModifier)
        addPosX(distanceX / scrollModifier)
        addPosY(-distanceY / scrollModifier)
        viewPositionListener?.onViewPositionUpdated(yaw, pitch)
    }

    /**
     * Turns a velocity into a per-call increment; with screenSize 1000, 2000 becomes 2° per
     * applyFling call.
     */
    fun startFling(x: Float, y: Float) {
        flingX = x / flingModifier
        flingY = y / flingModifier
    }

    /**
     * Decays the increments before applying them, so the first call already uses 98% of the start
     * value; posY is not moved by a fling.
     */
    fun applyFling() {
        updateFlingX()
        updateFlingY()
        updateYaw()
        updatePitch()
        addPosX(flingX)

        viewPositionListener?.onViewPositionUpdated(yaw, pitch)
    }

    fun clearFling() {
        flingX = 0.0f
        flingY = 0.0f
    }

    fun initPosition() {
        initialYaw = yaw
        initialPitch = pitch
        initialRoll = roll
    }

    /**
     * Sets yaw absolutely from the initPosition snapshot, wrapping once. Example: initialYaw 350
     * with yaw 20 gives 370, which becomes 10; exactly 360 becomes 0 here.
     */
    fun updateYaw(yaw: Float) {
        when {
            initialYaw + yaw < 0 -> {
                this.yaw = initialYaw + yaw + ROUND
            }
            initialYaw + yaw >= ROUND -> {
                this.yaw = initialYaw + yaw - ROUND
            }
            else -> {
                this.yaw = initialYaw + yaw
            }
        }
    }

    /**
    Reset pitch and yaw.
     */
    fun clearSight() {
        // The setter clamps ANGLE_DEFAULT for the current type, and the final step refreshes
        // cameraAngle so it matches the restored values before the next frame.
        angle = ANGLE_DEFAULT
        yaw = initialYaw
        pitch = initialPitch
        roll = initialRoll
        clearFling()
        updateCameraAngleAndPosition()
    }

    /**
     * Returns a new Camera instance with the same values and the yaw turned by 180 degrees.
     */
    fun getAnotherSight(): Camera {
        // Fields not listed keep their defaults, so the copy starts as MIRROR_BALL with zero roll,
        // zero pan, no listener and no initial snapshot; its yaw is not wrapped, for example 300
        // becomes 480.
        return Camera().also {
            it.angle = this.angle
            it.cameraAngle = this.cameraAngle
            it.cameraZ = this.cameraZ
            it.pitch = this.pitch
            it.yaw = this.yaw + 180
            it.flingModifier = this.flingModifier
            it.scrollModifier = this.scrollModifier
            it.viewWidth = this.viewWidth
            it.viewHeight = this.viewHeight
        }
    }

    /**
     * Example: screenSize 1000 gives flingModifier 1000 and scrollModifier 500, so scrolling turns
     * twice as fast as a fling start value.
     */
    fun setScreenSize(screenSize: Float) {
        flingModifier = screenSize
        scrollModifier = screenSize / SCROLL_MODIFIER_RATE
    }

    /**
     * The angle passes through the clamping setter for the current type, and the listener is not
     * notified.
     */
    fun setViewPosition(yaw: Float, pitch: Float, angle: Float) {
        this.yaw = yaw
        this.pitch = pitch
        this.angle = angle
        posX = (-1f) + 2f * (in360Degree(yaw.toDouble()).toFloat() / ROUND)
    }

    /**
     * RECTILINEAR subtracts the difference while the other types add it, so the same pinch zooms
     * that view the opposite way; the setter then clamps the result.
     */
    fun updateScale(diffAngle: Float) {
        when (viewProjectionType) {
            ViewProjectionType.LITTLE_PLANET -> {
                this.angle += diffAngle
            }
            ViewProjectionType.RECTILINEAR -> {
                this.angle -= diffAngle
            }
            ViewProjectionType.EQUIRECTANGULAR -> {
                this.angle += diffAngle
            }
            else -> {
                this.angle += diffAngle
            }
        }
    }

    private fun addYaw(yaw: Float) {
        setNormalizedYaw(this.yaw + yaw)
    }

    private fun addPitch(pitch: Float) {
        setNormalizedPitch(this.pitch + pitch)
    }

    /**
     * Moves by distance / 200 and jumps to the opposite end when passing ±1. Example: posX 0.9999
     * plus distanceX 0.1 gives 1.0004, which becomes -1.
     */
    fun addPosX(distanceX: Float) {
        if (this.posX > 0f) {
            this.posX += distanceX / EQUIRECTANGULAR_MOVE_RATE
            if (this.posX > 1f) this.posX = -1f
        } else {
            this.posX += distanceX / EQUIRECTANGULAR_MOVE_RATE
            if (this.posX < -1f) this.posX = 1f
        }
    }

    /**
     * tan(angle/2) is half the visible height, and the image spans -0.5..0.5. A move toward the
     * top or bottom edge is undone if the view would pass that edge, while a move away from the
     * edge is always taken.
     */
    fun addPosY(distanceY: Float) {
        val preY = this.posY

        if (equiImageIsInScreen()) { // Positions of screen and equirectangular image have corresponded
            this.posY = 0.0f
        } else if (this.posY >= 0f && distanceY >= 0f) {
            this.posY += distanceY / EQUIRECTANGULAR_MOVE_RATE

            // Example: angle 45 gives tan 22.5° ≈ 0.414, so upward moves stop once posY would
            // exceed about 0.086.
            if (this.posY + tan(Math.toRadians(this.angle.toDouble()) / 2) > 0.5) {
                this.posY = preY // Position of equirectangular image prevents from changing invisible part
            }
        } else if (this.posY >= 0f && distanceY < 0f) { // Vertical position changes as a blank appears at the top
            this.posY += distanceY / EQUIRECTANGULAR_MOVE_RATE
        } else if (this.posY < 0f && distanceY >= 0f) { // Vertical position changes as a blank appears at the bottom
            this.posY += distanceY / EQUIRECTANGULAR_MOVE_RATE
        } else {
            this.posY += distanceY / EQUIRECTANGULAR_MOVE_RATE

            if (this.posY - tan(Math.toRadians(this.angle.toDouble()) / 2) < -0.5) {
                this.posY = preY // Position of equirectangular image prevents from changing invisible part
            }
        }

        // If the view area is more than the top and bottom of the image, center it vertically.
        if (2f * tan(Math.toRadians(this.angle / 2f.toDouble())) >= 1f) {
            this.posY = 0.0f
        }
    }

    /**
     * True when the visible half-height reaches past both image edges at ±0.5 from the current
     * posY.
     */
    private fun equiImageIsInScreen(): Boolean {
        return if (this.posY >= 0f) {
            this.posY + tan(Math.toRadians(this.angle.toDouble()) / 2) >= 0.5 && this.posY - tan(Math.toRadians(this.angle.toDouble()) / 2) <= -0.5
        } else {
            this.posY + tan(Math.toRadians(this.angle.toDouble()) / 2) >= 0.5 && this.posY - tan(Math.toRadians(this.angle.toDouble()) / 2) <= -0.5
        }
    }

    /**
     * Combines the PositionParams coefficients with the aspect scale from scaleWithResolution; the
     * landscape terms add only when width exceeds height.
     */
    private fun cameraPositionBySide(side: PositionParams): Float {
        val resolution = Point(viewWidth, viewHeight)
        val resolutionScale = scaleWithResolution(resolution)
        val scaleEffect = side.base + side.scaleEffect * (resolutionScale - 1)
        val landScapeEffect =
            if (resolution.x > resolution.y) {
                side.landScapeOffset * resolutionScale + side.landScapeEmphasis * (resolutionScale - 1)
            } else {
                0f
            }
        val cameraPosition = scaleEffect + landScapeEffect

        // Returns a plain 0f for either signed zero, so a negative zero never reaches the caller.
        return if (cameraPosition.absoluteValue.compareTo(0f) == 0) {
            0f
        } else {
            cameraPosition
        }
    }

    /**
     * Works on longer side / shorter side. Example: 3:2 gives 1.5 / 0.275 − 4.4545 = 1.0, so the
     * scale terms in cameraPositionBySide vanish; 16:9 gives about 2.01.
     */
    private fun scaleWithResolution(resolution: Point): Float {
        return if (resolution.x > resolution.y) {
            ((resolution.x.toFloat() / resolution.y / 0.275) + -4.454545454545454).toFloat()
        } else {
            ((resolution.y.toFloat() / resolution.x / 0.275) + -4.454545454545454).toFloat()
        }
    }

    /**
     * Mirror-ball zoom in three bands. Up to 120 the camera distance changes with a fixed 60°
     * lens; from 120 to 240 the distance stays at 1 and the lens widens from 60 to 120; above 240
     * the lens stays at 120 and the distance moves toward the FAR limit.
     */
    private fun changeAngle(newAngle: Float) {
        when {
            newAngle <= ROOM_ANGLE_MIN_ON_SURFACE -> {
                if (newAngle < ROOM_ANGLE_MIN) {
                    angle = ROOM_ANGLE_MIN
                }
                val camZlimit = cameraPositionBySide(PositionParams.NEAR)
                // Maps 60..120 to camZlimit..1, negated, so 120 places the camera at z = -1, where
                // the middle band starts.
                cameraZ = -linearInterpolation(angle, ROOM_ANGLE_MIN, ROOM_ANGLE_MIN_ON_SURFACE, camZlimit, ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE)
                cameraAngle = ROOM_ANGLE_MIN // 60
            }
            newAngle <= ROOM_ANGLE_MAX_ON_SURFACE -> {
                cameraZ = -1.0f
                // Example: the default 200 gives 60 + 60·(80/120) = 100.
                cameraAngle = linearInterpolation(angle, ROOM_ANGLE_MIN_ON_SURFACE, ROOM_ANGLE_MAX_ON_SURFACE, ROOM_ANGLE_MIN, ROOM_ANGLE_MIN_ON_SURFACE)
            }
            else -> {
                val camZlimit = cameraPositionBySide(PositionParams.FAR)
                cameraZ = -linearInterpolation(angle, ROOM_ANGLE_MAX_ON_SURFACE, ROOM_ANGLE_MAX, ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE, camZlimit)
                cameraAngle = ROOM_ANGLE_MIN_ON_SURFACE // 120
            }
        }
    }

    /**
     * Copies angle into cameraAngle clamped to the current type's FOV bounds; MIRROR_BALL is
     * handled by changeAngle, so its branch is empty.
     */
    private fun updateCameraAngle(projection: ViewProjectionType) {
        when (projection) {
            ViewProjectionType.LITTLE_PLANET -> {
                cameraAngle = angle
                cameraAngle = when {
                    cameraAngle > LITTLEPLANET_CAMERA_FOV_MAX -> {
                        LITTLEPLANET_CAMERA_FOV_MAX
                    }
                    cameraAngle < LITTLEPLANET_CAMERA_FOV_MIN -> {
                        LITTLEPLANET_CAMERA_FOV_MIN
                    }
                    else -> {
                        cameraAngle
                    }
                }
            }
            ViewProjectionType.RECTILINEAR -> {
                cameraAngle = angle
                cameraAngle = when {
                    cameraAngle > RECTILINEAR_CAMERA_FOV_MAX -> {
                        RECTILINEAR_CAMERA_FOV_MAX
                    }
                    cameraAngle < RECTILINEAR_CAMERA_FOV_MIN -> {
                        RECTILINEAR_CAMERA_FOV_MIN
                    }
                    else -> {
                        cameraAngle
                    }
                }
            }
            ViewProjectionType.EQUIRECTANGULAR -> {
                cameraAngle = angle
                cameraAngle = when {
                    cameraAngle > EQUIRECTANGULAR_CAMERA_FOV_MAX -> {
                        EQUIRECTANGULAR_CAMERA_FOV_MAX
                    }
                    cameraAngle < EQUIRECTANGULAR_CAMERA_FOV_MIN -> {
                        EQUIRECTANGULAR_CAMERA_FOV_MIN
                    }
                    else -> {
                        cameraAngle
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Unlike updateYaw, it skips normalising when there is no vertical fling.
     */
    private fun updatePitch() {
        if (flingY != 0f) {
            setNormalizedPitch(pitch + flingY)
        }
    }

    private fun updateYaw() {
        setNormalizedYaw(yaw + flingX)
    }

    /**
     * Snaps to 0 below 0.1 in magnitude, otherwise decays by 2% per call. Example: 2 falls under
     * 0.1 after about 149 calls.
     */
    private fun updateFlingX() {
        if (-MOVE_SPEED_MIN < flingX && flingX < MOVE_SPEED_MIN) {
            flingX = 0.0f
        } else {
            flingX *= MOVE_SLOW_DOWN_RATE
        }
    }

    private fun updateFlingY() {
        if (-MOVE_SPEED_MIN < flingY && flingY < MOVE_SPEED_MIN) {
            flingY = 0.0f
        } else {
            flingY *= MOVE_SLOW_DOWN_RATE
        }
    }

    /**
     * Only types outside the three listed go through changeAngle, so only they move cameraZ.
     */
    private fun updateCameraAngleAndPosition() {
        if (viewProjectionType in arrayOf(ViewProjectionType.LITTLE_PLANET, ViewProjectionType.RECTILINEAR, ViewProjectionType.EQUIRECTANGULAR)) {
            updateCameraAngle(viewProjectionType)
        } else {
            changeAngle(angle)
        }
    }

    /**
     * Builds a symmetric frustum whose longer screen side spans cameraAngle, with the shorter side
     * scaled by the aspect ratio.
     */
    private fun fillProjectionMatrix(projectionMatrix: FloatArray, width: Int, height: Int) {
        val top: Float
        val bottom: Float
        val left: Float
        val right: Float

        Matrix.setIdentityM(projectionMatrix, 0)

        val near = NEAR_CLIP_DEFAULT
        // PI/360·cameraAngle is half the angle in radians. Above 180 the tangent is negative,
        // which swaps the sign of all four bounds and flips both axes.
        var eye = near * tan(Math.PI / 360 * cameraAngle).toFloat()

        val base =
            if (width > height) {
                width.toFloat()
            } else {
                height.toFloat()
            }

        // Example: cameraAngle 90 at 1920x1080 gives eye 0.01, so left and right are ±0.01 and top
        // and bottom are ±0.005625.
        if (width > height) {
            eye =
                if (0f < base) {
                    eye * width / base
                } else {
                    eye
                }
            top = height * eye / width // aspect ratio (top)
            bottom = -top // aspect ratio (bottom)
            left = -eye // aspect ratio (left)
            right = eye // aspect ratio (right)
        } else {
            eye =
                if (0f < base) {
                    eye * height / base
                } else {
                    eye
                }
            top = eye // aspect ratio (top)
            bottom = -eye // aspect ratio (bottom)
            left = -(width * eye / height) // aspect ratio (left)
            right = width * eye / height // aspect ratio (right)
        }
        // A cameraAngle of 0 gives left equal to right, which frustumM rejects with an
        // IllegalArgumentException.
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT)
    }

    /**
     * rotateM post-multiplies, so vertices are turned by yaw about y first, then by pitch about x,
     * and then go through the look-at transform.
     */
    private fun fillModelMatrix(modelMatrix: FloatArray) {
        Matrix.setIdentityM(modelMatrix, 0)

        when (viewProjectionType) {
            ViewProjectionType.LITTLE_PLANET -> {
                // Eye 0.9 above the origin looking straight down, with +z as up.
                Matrix.setLookAtM(modelMatrix, 0, 0F, .9F, 0F, 0f, 0f, 0f, 0f, 0f, 1.0f)
                Matrix.rotateM(modelMatrix, 0, pitch, 1.0f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, yaw, 0.0f, 1.0f, 0.0f)
            }
            ViewProjectionType.RECTILINEAR -> {
                // Eye at the sphere centre looking along +z, with -y as up.
                Matrix.setLookAtM(modelMatrix, 0, 0F, 0F, 0F, 0f, 0f, 1f, 0f, -1f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, pitch, 1.0f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, yaw, 0.0f, 1.0f, 0.0f)
            }
            ViewProjectionType.EQUIRECTANGULAR -> {
                // No rotation: the view pans by moving eye and target together by posX and posY
                // while looking along -z.
                Matrix.setLookAtM(modelMatrix, 0, posX, posY, 0f, posX, posY, -1f, 0f, 1f, 0.0f)
            }
            else -> {
                // Eye on the z axis at cameraZ, looking at the sphere centre.
                Matrix.setLookAtM(modelMatrix, 0, 0f, 0f, cameraZ, 0f, 0f, 0f, 0f, 1f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, pitch, 1.0f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, yaw, 0.0f, 1.0f, 0.0f)
            }
        }
    }

    /**
     * Out-of-range values wrap by one turn: -1 becomes 359 and 361 becomes 1.
     */
    private fun setNormalizedYaw(x: Float) {
        // Only one turn is corrected and exactly 360 is kept, so -400 becomes -40 and 360 stays
        // 360.
        yaw = when {
            x < 0 -> {
                x + ROUND
            }
            x > ROUND -> {
                x - ROUND
            }
            else -> {
                x
            }
        }
    }

    /**
     * The limits are shared companion vars last set by reset; before any reset they are -90..90.
     */
    private fun setNormalizedPitch(y: Float) {
        pitch =
            when {
                y < DIP_LIMIT -> DIP_LIMIT
                y > ELEVATION_LIMIT -> ELEVATION_LIMIT
                else -> y
            }
    }

    // Always returns a full turn, whatever degree is passed.
    private fun in360Degree(degree: Double): Double {
        return ROUND.toDouble()
    }

    /**
     * Unclamped linear map: angle = xmin gives ymin and angle = xmax gives ymax, with values
     * outside the range extrapolated.
     */
    private fun linearInterpolation(angle: Float, xmin: Float, xmax: Float, ymin: Float, ymax: Float): Float {
        return ymin + (ymax - ymin) * (angle - xmin) / (xmax - xmin)
    }

    /**
     * The private vars below are shared by every Camera; setDimension and reset overwrite them
     * globally.
     */
    companion object {
        private const val MOVE_SPEED_MIN = 0.1f
        private const val MOVE_SLOW_DOWN_RATE = 0.98f
        private const val ROUND = 360.0f
        private const val ANGLE_CORRECTION = 0.1f

        private const val MATRIX_SIZE = 16

        private const val SCROLL_MODIFIER_RATE = 2.0f

        private const val LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT = 165.0f
        private const val LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT = 10.0f
        private const val LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE = 165.0f
        private const val LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE = 2.0f
        private const val RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT = 320.0f
        private const val RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT = 195.0f
        private const val RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE = 320.0f
        private const val RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE = 205.0f
        /**
         * Zero until setDimension receives a non-zero size.
         */
        private var LITTLEPLANET_CAMERA_FOV_MIN = 0f
        private var LITTLEPLANET_CAMERA_FOV_MAX = 0f

        private const val LITTLEPLANET_ELEVATION_LIMIT = 190.0f
        private const val LITTLEPLANET_DIP_LIMIT = 0.0f
        private const val MIRRORBALL_ELEVATION_LIMIT = 90.0f
        private const val MIRRORBALL_DIP_LIMIT = -90.0f
        private const val RECTILINEAR_ELEVATION_LIMIT = 90.0f
        private const val RECTILINEAR_DIP_LIMIT = -90.0f

        private var ELEVATION_LIMIT = MIRRORBALL_ELEVATION_LIMIT
        private var DIP_LIMIT = MIRRORBALL_DIP_LIMIT
        private var RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT
        private var RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT

        private const val LITTLEPLANET_YAW_DEFAULT = 0.0f
        private const val LITTLEPLANET_PITCH_DEFAULT = 0.0f
        private const val RECTILINEAR_YAW_DEFAULT = 0.0f
        private const val RECTILINEAR_PITCH_DEFAULT = 0.0f

        private var EQUIRECTANGULAR_CAMERA_FOV_MIN = 15.0f
        private var EQUIRECTANGULAR_CAMERA_FOV_MAX = 90.0f
        /**
         * posX and posY move by 1/200 of each distance passed to addPosX or addPosY.
         */
        private var EQUIRECTANGULAR_MOVE_RATE: Float = 200.0f

        private const val LITTLEPLANET_ANGLE_DEFAULT = 160.0f
        private const val LITTLEPLANET_ROOM_ANGLE_MIN = 30.0f
        private const val LITTLEPLANET_ROOM_ANGLE_MAX = 170.0f
        private const val RECTILINEAR_ANGLE_DEFAULT = 205.0f

        const val ANGLE_DEFAULT = 200.0f
        const val ROOM_ANGLE_MIN = 60.0f
        const val ROOM_ANGLE_MAX = 286.0f
        private const val ROOM_CAMERA_ANGLE_MIN = 60.0f
        private const val ROOM_CAMERA_ANGLE_MAX = 120.0f
        private const val ROOM_ANGLE_MIN_ON_SURFACE = 120.0f
        private const val ROOM_ANGLE_MAX_ON_SURFACE = 240.0f
        private const val ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE = 1.0f
        private const val ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE = 0.0f
        private const val ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE = 1.0f
        private const val ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE = 1.38f
        private const val ROOM_CAMERA_Z_SIZE_ON_SURFACE = -1.0f

        /**
         * Near plane of the frustum; eye is scaled by it, so the frustum's angle does not depend
         * on its value.
         */
        const val NEAR_CLIP_DEFAULT = 0.01f
        const val FAR_CLIP_DEFAULT = 100.0f
    }
}
