/*
 * Keeps the viewer's camera state for several panorama projections (zoom angle, yaw, pitch, roll,
 * camera distance and field of view) and turns scroll and fling gestures into changes of that
 * state. Gesture input arrives through addYaw/addPitch or setFlingX/setFlingY. A per-frame
 * applyFling then decays the fling velocity, feeds it into yaw, pitch or the equirectangular
 * offset, and tells a SightPositionListener when a fling starts and stops. The angle is clamped
 * per projection, and the inner GazingPoint maps the room angle to a camera distance and field of
 * view, which fillPerspective and fillSight turn into OpenGL matrices. Pitch limits and the
 * little-planet, rectilinear and equirectangular field-of-view bounds are static, so reset and
 * resize change them for every instance, and resize has to run before anything clamps against
 * those bounds.
 */
package com.calnotor.model;

import android.opengl.Matrix;
import android.util.Log;

import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.util.MathUtil;

public class SightPosition {
    /**
     * Converts between per-second and per-frame values: the one-argument addYaw/addPitch multiply
     * by it and flingToAngleVelocity divides by it.
     */
    private static final int MOTION_EVENT_FREQUENCY = 60; // 60Hz
    /**
     * Each applyFling multiplies the velocity by this factor, so 10 degrees per frame becomes 9.8,
     * then 9.604, and drops under MOVE_SPEED_MIN after about 228 calls.
     */
    private static final float MOVE_SLOW_DOWN_RATE = 0.98f;
    private static final float MOVE_SPEED_MIN = 0.1f;

    /**
     * Clamp range for the default (room) projection; GazingPoint maps angles across this range to
     * camera distance and field of view.
     */
    public static final float ROOM_ANGLE_MAX = 286.0f;
    public static final float ROOM_ANGLE_MIN = 60.0f;

    /**
     * Between these two angles the camera stays on the sphere surface and only its field of view
     * changes.
     */
    private static final float ROOM_ANGLE_MAX_ON_SURFACE = 240.0f;
    private static final float ROOM_ANGLE_MIN_ON_SURFACE = 120.0f;
    private static final float ROOM_CAMERA_ANGLE_MIN = 60.0f;
    private static final float ROOM_CAMERA_ANGLE_MAX = 120.0f;
    private static final float ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE = 1.0f;
    private static final float ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE = 0.0f;
    private static final float ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE = 1.38f;
    private static final float ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE = 1.0f;
    private static final float ROOM_CAMERA_Z_SIZE_ON_SURFACE = -1.0f;

    public static final float LITTLEPLANET_ROOM_ANGLE_MAX = 350.0f;
    public static final float LITTLEPLANET_ROOM_ANGLE_MIN = 150.0f;

    public static final float MIRRORBALL_ROOM_ANGLE_MAX = 340.0f;
    public static final float MIRRORBALL_ROOM_ANGLE_MIN = 60.0f;

    private static final float RECTILINEAR_PITCH_DEFAULT = 0.0f;
    private static final float RECTILINEAR_YAW_DEFAULT = 0.0f;
    private static final float RECTILINEAR_ANGLE_DEFAULT = 205.0f;
    public static final float RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE = 320.0f;
    public static final float RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT = 320.0f;
    /**
     * Not final: resize reassigns it for landscape or portrait, and the new value is shared by all
     * instances.
     */
    public static float RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT;
    public static final float RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE = 205.0f;
    public static final float RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT = 195.0f;
    public static float RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT;

    private static final float RECTILINEAR_ELEVATION_LIMIT = 90.0f;
    private static final float RECTILINEAR_DIP_LIMIT = -90.0f;

    private static final float MIRRORBALL_PITCH_DEFAULT = 0.0f;
    private static final float MIRRORBALL_YAW_DEFAULT = 0.0f;
    private static final float MIRRORBALL_ANGLE_DEFAULT = 300.0f;
    private static final float MIRRORBALL_ELEVATION_LIMIT = 90.0f;
    private static final float MIRRORBALL_DIP_LIMIT = -90.0f;

    private static final float LITTLEPLANET_YAW_DEFAULT = 0.0f;
    private static final float LITTLEPLANET_PITCH_DEFAULT = -90.0f;
    private static final float LITTLEPLANET_ANGLE_DEFAULT = 195.0f;
    protected final static float LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE = 320.0f;
    protected final static float LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT = 320.0f;
    /**
     * Assigned only by resize for LITTLE_PLANET with positive sizes; until then it keeps Java's
     * default of 0.
     */
    protected static float LITTLEPLANET_CAMERA_FOV_MAX;
    protected final static float LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE = 200.0f;
    protected final static float LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT = 190.0f;
    protected static float LITTLEPLANET_CAMERA_FOV_MIN;
    private static final float LITTLEPLANET_ELEVATION_LIMIT = 90.0f;
    private static final float LITTLEPLANET_DIP_LIMIT = -90.0f;

    /**
     * A negative angle tells resize to adopt the full computed field of view.
     */
    private static final float EQUIRECTANGULAR_ANGLE_DEFAULT = -1.0f;
    /**
     * Both equirectangular bounds are overwritten by every EQUIRECTANGULAR resize.
     */
    protected static float EQUIRECTANGULAR_CAMERA_FOV_MIN = 15.0f;
    protected static float EQUIRECTANGULAR_CAMERA_FOV_MAX = 90.0f;

    private static final float PITCH_DEFAULT = 0.0f;
    private static final float YAW_DEFAULT = 0.0f;
    private static final float ROUND = 360.0f;


    /**
     * Added when clamping to a minimum, so setAngle(30) on the room projection stores 60.1, while
     * an over-maximum value is clamped exactly.
     */
    private static final float ANGLE_CORRECTION = 0.1f;
    /**
     * Besides being the default zoom, this is the number of degrees that a drag across a full side
     * length turns the view (distanceToDegree, flingToAngleVelocity).
     */
    private static final float ANGLE_DEFAULT = 200.0f;
    private float angle = ANGLE_DEFAULT;
    private float initialYaw = YAW_DEFAULT;
    private float initialPitch = PITCH_DEFAULT;
    private float initialRoll = 0.0f;
    private float yaw;
    private float pitch;
    private float roll;
    /**
     * Field of view in degrees read by fillPerspective; written by updateCameraAngleAndPosition,
     * updateCameraAngle or the setter.
     */
    private float cameraAngle;
    private static final float SCROLL_MODIFIER_RATE = 2.0f;

    /**
     * setGestureModifier keeps this at half of flingModifier; the one-argument addYaw/addPitch
     * divide by it.
     */
    private float scrollModifier = 1.0f;
    private float flingModifier = 1.0f;
    private final GazingPoint calculator = new GazingPoint();
    /**
     * Horizontal offset used only by the equirectangular projection; addPosX keeps it within -1 to
     * 1 by wrapping.
     */
    private float posX = 0.0f;
    private float posY = 0.0f;
    private float posZ = 0.0f;
    private float directX = 0.0f;
    private float directY = 0.0f;
    private float directZ = 0.0f;

    /**
     * Static, so reset(projectionType) on any instance changes the pitch clamp used by
     * setNormalizedPitch on all of them.
     */
    private static float ELEVATION_LIMIT = 90.0f;
    private static float DIP_LIMIT = -90.0f;

    /**
     * Fling velocities in degrees per applyFling call; they are exactly zero when no fling is
     * running.
     */
    private float flingX;
    private float flingY;

    /**
     * Makes enableStamp act only once until disableStamp clears it.
     */
    private boolean stamp = false;

    public final static float LITTLE_PLANET_STAMP_ANGLE = 270f;
    public final static float MIRRORBALL_STAMP_ANGLE = 180f;
    private final static float EQUIRECTANGULAR_STAMP_ANGLE = 90f;

    private SightPositionListener mSightPositionListener;

    /**
     * With the default angle of 200, updateCameraAngleAndPosition yields posZ -1 and cameraAngle
     * 100. stopFling only zeroes the velocities, so onStopFling reaches the listener at the next
     * applyFling through checkStopFling.
     */
    public void clearSight() {
        resetAngle();
        stopFling();
        updateCameraAngleAndPosition();
    }

    /**
     * For example, 4 divides fling velocities by 4 and makes scrollModifier 2.
     */
    public void setGestureModifier(float flingModifier) {
        this.flingModifier = flingModifier;
        scrollModifier = flingModifier / SCROLL_MODIFIER_RATE;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Uses the room range: 30 becomes 60.1 and 300 becomes 286.
     */
    public void setAngle(float anAngle) {
        this.angle = anAngle;
        if (angle < ROOM_ANGLE_MIN) {
            angle = ROOM_ANGLE_MIN + ANGLE_CORRECTION;
        } else if (angle > ROOM_ANGLE_MAX) {
            angle = ROOM_ANGLE_MAX;
        }
    }

    /**
     * The projection picks the clamp range. Mirror ball and split use 60 to 340, little planet 150
     * to 350, and rectilinear the static bounds that resize sets. Equirectangular clamps
     * inclusively to the bounds from resize, with no 0.1 correction.
     */
    public void setAngle(float anAngle, Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
            case SPLIT:
                angle = anAngle;
                if (angle < MIRRORBALL_ROOM_ANGLE_MIN) {
                    angle = MIRRORBALL_ROOM_ANGLE_MIN + ANGLE_CORRECTION;
                } else if (angle > MIRRORBALL_ROOM_ANGLE_MAX) {
                    angle = MIRRORBALL_ROOM_ANGLE_MAX;
                }
                break;
            case LITTLE_PLANET:
                angle = anAngle;
                if (angle < LITTLEPLANET_ROOM_ANGLE_MIN) {
                    angle = LITTLEPLANET_ROOM_ANGLE_MIN + ANGLE_CORRECTION;
                } else if (angle > LITTLEPLANET_ROOM_ANGLE_MAX) {
                    angle = LITTLEPLANET_ROOM_ANGLE_MAX;
                }
                break;
            case EQUIRECTANGULAR:
                angle = anAngle;
                if (angle >= EQUIRECTANGULAR_CAMERA_FOV_MAX) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MAX;
                } else if (angle <= EQUIRECTANGULAR_CAMERA_FOV_MIN) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MIN;
                }
                break;
            case RECTILINEAR:
                angle = anAngle;
                if (angle < RECTILINEAR_CAMERA_FOV_MIN) {
                    angle = RECTILINEAR_CAMERA_FOV_MIN + ANGLE_CORRECTION;
                } else if (angle > RECTILINEAR_CAMERA_FOV_MAX) {
                    angle = RECTILINEAR_CAMERA_FOV_MAX;
                }
                break;
            default:
                angle = anAngle;
                if (angle < ROOM_ANGLE_MIN) {
                    angle = ROOM_ANGLE_MIN + ANGLE_CORRECTION;
                } else if (angle > ROOM_ANGLE_MAX) {
                    angle = ROOM_ANGLE_MAX;
                }
                break;
        }
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public float getPosZ() {
        return posZ;
    }

    public float getCameraAngle() {
        return cameraAngle;
    }

    public void setCameraAngle(float cameraAngle) {
        this.cameraAngle = cameraAngle;
    }

    /**
     * Copies angle, cameraAngle, posZ, pitch and both modifiers, and offsets yaw without
     * normalizing it. Roll, posX, posY, fling state, stamp and listener keep the new instance's
     * defaults, and the rotation limit starts out on.
     */
    public SightPosition getAnotherSight(float deltaYaw) {
        SightPosition anotherSight = new SightPosition();
        anotherSight.angle = angle;
        anotherSight.cameraAngle = cameraAngle;
        anotherSight.posZ = posZ;
        anotherSight.flingModifier = flingModifier;
        anotherSight.pitch = pitch;
        anotherSight.scrollModifier = scrollModifier;
        anotherSight.yaw = yaw + deltaYaw;
        return anotherSight;
    }

    /**
     * The delta is scaled to a per-second value and divided by scrollModifier: 0.5 with a modifier
     * of 1 turns the view 30 degrees.
     */
    public void addYaw(float deltaYaw) {
        setNormalizedYaw(yaw + deltaYaw * MOTION_EVENT_FREQUENCY / scrollModifier);
    }

    /**
     * A drag across the full width turns the view 200 degrees, so 540 pixels on a 1080-pixel width
     * adds 100.
     */
    public void addYaw(float scrollX, float width) {
        setNormalizedYaw(yaw + distanceToDegree(scrollX, width));
    }

    public void addPitch(float deltaPitch) {
        setNormalizedPitch(pitch + deltaPitch * MOTION_EVENT_FREQUENCY / scrollModifier);
    }

    public void addPitch(float scrollY, float height) {
        setNormalizedPitch(pitch + distanceToDegree(scrollY, height));
    }

    public void setPosZ(float posZ) {
        this.posZ = posZ;
    }

    /**
     * checkStartFling reports the start to the listener when this gives a nonzero velocity and no
     * fling was already reported.
     */
    public void setFlingX(float velocityX) {
        flingX = velocityX / flingModifier;
        checkStartFling();
    }

    /**
     * For example, 1200 px/s on a 1000-pixel width gives 1200 * 200 / (1000 * 2 * 60) = 2 degrees
     * per frame.
     */
    public void setFlingX(float velocityX, float width) {
        flingX = flingToAngleVelocity(velocityX, width);
        checkStartFling();
    }

    public void setFlingY(float velocityY) {
        flingY = velocityY / flingModifier;
        checkStartFling();
    }

    public void setFlingY(float velocityY, float height) {
        flingY = flingToAngleVelocity(velocityY, height);
        checkStartFling();
    }

    public void stopFling() {
        flingX = 0;
        flingY = 0;
    }

    /**
     * Decays and applies both velocities regardless of projection.
     */
    @Deprecated
    public void applyFling() {
        updateFlingX();
        updateFlingY();
        updateYaw();
        updatePitch();
        checkStopFling();
    }

    /**
     * Velocities decay before use, so the first frame moves by 0.98 of the set value.
     * Equirectangular applies flingX to posX and decays flingY without using it. Projections not
     * listed leave the velocities unchanged.
     */
    public void applyFling(Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
            case SPLIT:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            case LITTLE_PLANET:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            case EQUIRECTANGULAR:
                updateFlingX();
                updateFlingY();
                addPosX(flingX, projectionType);
                break;
            case RECTILINEAR:
                updateFlingX();
                updateFlingY();
                updateYaw();
                updatePitch();
                break;
            default:
                break;
        }

        checkStopFling();
    }

    public void updateYaw() {
        setNormalizedYaw(yaw + flingX);
    }

    public void updatePitch() {
        setNormalizedPitch(pitch + flingY);
    }

    /**
     * Snapping to exactly zero below 0.1 is what lets checkStopFling and isFling detect the end
     * with == 0.
     */
    private void updateFlingX() {
        if (-MOVE_SPEED_MIN < flingX && flingX < MOVE_SPEED_MIN) {
            flingX = 0;
        } else {
            flingX *= MOVE_SLOW_DOWN_RATE;
        }
    }

    private void updateFlingY() {
        if (-MOVE_SPEED_MIN < flingY && flingY < MOVE_SPEED_MIN) {
            flingY = 0;
        } else {
            flingY *= MOVE_SLOW_DOWN_RATE;
        }
    }

    /**
     * The angle passes through GazingPoint; for example, angle 90 gives posZ -0.5 and cameraAngle
     * 60.
     */
    public void updateCameraAngleAndPosition() {
        calculator.changeAngle(angle);
        posZ = calculator.getCameraZ();
        cameraAngle = calculator.getCameraAngle();
    }

    /**
     * Copies the angle and clamps it to the bounds set by resize. Other projections leave
     * cameraAngle untouched.
     */
    public void updateCameraAngle(Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case LITTLE_PLANET:
                cameraAngle = angle;
                if (cameraAngle > LITTLEPLANET_CAMERA_FOV_MAX) {
                    cameraAngle = LITTLEPLANET_CAMERA_FOV_MAX;
                } else if (cameraAngle < LITTLEPLANET_CAMERA_FOV_MIN) {
                    cameraAngle = LITTLEPLANET_CAMERA_FOV_MIN;
                }
                break;
            case RECTILINEAR:
                cameraAngle = angle;
                if (cameraAngle > RECTILINEAR_CAMERA_FOV_MAX) {
                    cameraAngle = RECTILINEAR_CAMERA_FOV_MAX;
                } else if (cameraAngle < RECTILINEAR_CAMERA_FOV_MIN) {
                    cameraAngle = RECTILINEAR_CAMERA_FOV_MIN;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores only the room defaults and leaves the static pitch limits as they were.
     */
    @Deprecated
    public void reset() {
        angle = ANGLE_DEFAULT;
        yaw = YAW_DEFAULT;
        pitch = PITCH_DEFAULT;
    }

    /**
     * Writes the static pitch limits, so every instance sees the change. Equirectangular resets
     * the angle to -1 and the offsets, but not yaw or pitch. The default case keeps whatever
     * limits were set before.
     */
    public void reset(Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
            case SPLIT:
                angle = MIRRORBALL_ANGLE_DEFAULT;
                yaw = MIRRORBALL_YAW_DEFAULT;
                pitch = MIRRORBALL_PITCH_DEFAULT;
                ELEVATION_LIMIT = MIRRORBALL_ELEVATION_LIMIT;
                DIP_LIMIT = MIRRORBALL_DIP_LIMIT;
                break;
            case LITTLE_PLANET:
                angle = LITTLEPLANET_ANGLE_DEFAULT;
                yaw = LITTLEPLANET_YAW_DEFAULT;
                pitch = LITTLEPLANET_PITCH_DEFAULT;
                ELEVATION_LIMIT = LITTLEPLANET_ELEVATION_LIMIT;
                DIP_LIMIT = LITTLEPLANET_DIP_LIMIT;
                break;
            case EQUIRECTANGULAR:
                angle = EQUIRECTANGULAR_ANGLE_DEFAULT;
                posX = 0.0f;
                posY = 0.0f;
                break;
            case RECTILINEAR:
                angle = RECTILINEAR_ANGLE_DEFAULT;
                yaw = RECTILINEAR_YAW_DEFAULT;
                pitch = RECTILINEAR_PITCH_DEFAULT;
                ELEVATION_LIMIT = RECTILINEAR_ELEVATION_LIMIT;
                DIP_LIMIT = RECTILINEAR_DIP_LIMIT;
                break;
            default:
                angle = ANGLE_DEFAULT;
                yaw = YAW_DEFAULT;
                pitch = PITCH_DEFAULT;
                break;
        }
    }

    /**
     * Run on surface size changes before clamping; for little planet and rectilinear, a
     * non-positive size leaves the previous bounds in place.
     */
    public void resize(Projection.ProjectionType projectionType, int width, int height) {
        switch (projectionType) {
            case LITTLE_PLANET:
                if (width > 0 && height > 0) {
                    if (width > height) {
                        LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_LANDSCAPE;
                        LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_LANDSCAPE;

                    } else {
                        LITTLEPLANET_CAMERA_FOV_MAX = LITTLEPLANET_CAMERA_FOV_MAX_PORTRAIT;
                        LITTLEPLANET_CAMERA_FOV_MIN = LITTLEPLANET_CAMERA_FOV_MIN_PORTRAIT;
                    }
                }
                break;
            case EQUIRECTANGULAR:
                float newFov = 0.0f;
                if (width > 0 && height > 0) {
                    double h = height;
                    double w = width;
                    // Full vertical angle of a view whose horizontal half-angle is 45 degrees:
                    // 1920x1080 gives 2 * atan(0.5625) = 58.72 degrees, portrait 1080x1920 gives
                    // 121.28.
                    newFov = (float) (Math.atan(h / w) * 2.0 * (180 / Math.PI)) % 180;
                }
                // The minimum is a seventh of the maximum, so 58.72 allows zooming to 8.39. A
                // non-positive size makes both bounds 0.
                EQUIRECTANGULAR_CAMERA_FOV_MIN = newFov / 7.0f;
                EQUIRECTANGULAR_CAMERA_FOV_MAX = newFov;
                // A negative angle means no field of view has been chosen yet
                if (0.0f > angle) {
                    angle = newFov;
                }
                // Runs after a negative angle has been replaced, so a newly chosen angle is also
                // clamped.
                if (EQUIRECTANGULAR_CAMERA_FOV_MIN > angle) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MIN;
                }
                if (EQUIRECTANGULAR_CAMERA_FOV_MAX < angle) {
                    angle = EQUIRECTANGULAR_CAMERA_FOV_MAX;
                }
                break;
            case RECTILINEAR:
                if (width > 0 && height > 0) {
                    if (width > height) {
                        RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_LANDSCAPE;
                        RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_LANDSCAPE;

                    } else {
                        RECTILINEAR_CAMERA_FOV_MAX = RECTILINEAR_CAMERA_FOV_MAX_PORTRAIT;
                        RECTILINEAR_CAMERA_FOV_MIN = RECTILINEAR_CAMERA_FOV_MIN_PORTRAIT;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void fillPerspective(float[] projectionMatrix,
                                int baseSize, int width, int height, float zNear, float zFar) {
        // ROUND is 360, so this is tan of half the camera angle, in radians, times zNear:
        // cameraAngle 90 and zNear 1 give 1.
        float right = (float) Math.tan(cameraAngle * (Math.PI / ROUND)) * zNear;

        float top;
        // The camera angle spans the longer side, scaled by side / baseSize when baseSize is
        // positive. For 1920x1080 with baseSize 1920, right stays 1 and top becomes 0.5625. In
        // portrait the scaled value becomes top and right comes from the aspect.
        if (width > height) {
            if (baseSize > 0) {
                right = right * width / baseSize;
            }
            top = height * right / width;
        } else {
            if (baseSize > 0) {
                right = right * height / baseSize;
            }
            top = right;
            right = width * top / height;
        }
        Matrix.frustumM(projectionMatrix, 0, -right, right, -top, top, zNear, zFar);
    }

    public void fillSight(float[] modelViewMatrix) {
        Matrix.setIdentityM(modelViewMatrix, 0);
        // The eye sits on the z axis at posZ, which is negative from GazingPoint, looking at the
        // origin with y up.
        GLESutil.gluLookAt(modelViewMatrix, 0.0f, 0.0f, posZ, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // rotateM post-multiplies, so vertices are turned by yaw about y first and then by pitch
        // about x.
        Matrix.rotateM(modelViewMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(modelViewMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
    }

    /**
     * With limits on, yaw wraps by whole turns and keeps the overshoot, e.g. -5 becomes 355.
     */
    private void setNormalizedYaw(float newYaw) {
        if (!mIsLimitViewRotation) {
            yaw = newYaw;
        } else if (newYaw < 0f) {
            yaw = newYaw % ROUND + ROUND;
        } else if (newYaw > ROUND) {
            // For example, 725 becomes 5; exactly 360 is kept, and -360 also ends as 360, so the
            // stored range is 0 to 360 inclusive.
            yaw = newYaw % ROUND;
        } else {
            yaw = newYaw;
        }
    }

    /**
     * With limits on, pitch is clamped to the static limits set by reset, e.g. -120 becomes -90;
     * with limits off it accumulates freely.
     */
    private void setNormalizedPitch(float newPitch) {
        if (!mIsLimitViewRotation) {
            pitch = newPitch;
        } else if (newPitch < DIP_LIMIT) {
            pitch = DIP_LIMIT;
        } else if (newPitch > ELEVATION_LIMIT) {
            pitch = ELEVATION_LIMIT;
        } else {
            pitch = newPitch;
        }
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public float getDirectZ() {
        return directZ;
    }

    public void setDirectZ(float directZ) {
        this.directZ = directZ;
    }

    public float getDirectX() {
        return directX;
    }

    public void setDirectX(float directX) {
        this.directX = directX;
    }

    public float getDirectY() {
        return directY;
    }

    public void setDirectY(float directY) {
        this.directY = directY;
    }

    /**
     * Each unit of deltaX moves posX by 1/500. The wrap test depends on the sign before the step:
     * a positive start checks only the upper edge, so 0.99 plus 10 gives 1.01 and wraps to -1,
     * while zero or negative checks only the lower edge.
     */
    public void addPosX(float deltaX, Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case EQUIRECTANGULAR:
                if (this.posX > 0f) {
                    this.posX += deltaX / 500;
                    if (this.posX > 1) {
                        this.posX = -1.0f;
                    }
                } else {
                    this.posX += deltaX / 500;
                    if (this.posX < -1) {
                        this.posX = 1.0f;
                    }
                }
                break;
        }
    }

    /**
     * tan of half the angle is the half-height of the view against an image of height 1 centred on
     * 0. A step away from centre is undone if the view edge would pass ±0.5; steps toward centre
     * are not limited.
     */
    public void addPosY(float deltaY, Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case EQUIRECTANGULAR:
                if (equiImageIsInScreen()) {
                    this.posY = 0f;
                } else {
                    float previousPosY = this.posY;
                    if (this.posY >= 0f && deltaY >= 0f) {
                        this.posY += deltaY / 500;
                        if (this.posY + Math.tan(Math.toRadians(this.angle) / 2.0) > 0.5f) {
                            this.posY = previousPosY;
                        }
                    } else if (this.posY >= 0f && deltaY < 0f) {
                        this.posY += deltaY / 500;
                    } else if (this.posY < 0f && deltaY >= 0f) {
                        this.posY += deltaY / 500;
                    } else {
                        this.posY += deltaY / 500;
                        if (this.posY - Math.tan(Math.toRadians(this.angle) / 2.0) < -0.5f) {
                            this.posY = previousPosY;
                        }
                    }
                }
                // Twice the half-extent reaching 1 means the view is at least as tall as the
                // image; that holds from about 53.13 degrees, where tan of half equals 0.5. For
                // example, an angle of 60 gives 1.15 and pins posY to 0.
                if (Math.tan(Math.toRadians(this.angle / 2.0)) * 2 >= 1) {
                    this.posY = 0f;
                }
                break;
        }
    }

    /**
     * Returns true when the view spans from at most -0.5 to at least 0.5, i.e. covers the whole
     * image height; both sign branches apply the same test, and each call logs the angle.
     */
    private boolean equiImageIsInScreen() {
        Log.d("", "angle: " + this.angle);
        if (this.posY >= 0f) {
            if (this.posY + Math.tan(Math.toRadians(this.angle) / 2.0) >= 0.5f && this.posY - Math.tan(Math.toRadians(this.angle) / 2.0) <= -0.5f) {
                return true;
            }
        } else {
            if (this.posY + Math.tan(Math.toRadians(this.angle) / 2.0) >= 0.5f && this.posY - Math.tan(Math.toRadians(this.angle) / 2.0) <= -0.5f) {
                return true;
            }
        }
        return false;
    }

    private float distanceToDegree(float distance, float sideSize) {
        return distance * ANGLE_DEFAULT / sideSize;
    }

    /**
     * The extra factor of 2 halves the turn compared with a drag: a fling of one side length per
     * second turns 200 / 120 degrees per frame.
     */
    private float flingToAngleVelocity(float speed, float sideSize) {
        return speed * ANGLE_DEFAULT / (sideSize * 2 * MOTION_EVENT_FREQUENCY);
    }

    /**
     * Keeps the current yaw, resets pitch to 0 and sets the stamp angle. Every projection other
     * than equirectangular and little planet gets the mirror-ball value of 180.
     */
    public void enableStamp(Projection.ProjectionType projectionType) {
        if (!stamp) {
            stamp = true;
            float tempYaw = getYaw();
            resetAngle();
            yaw = tempYaw;
            if (projectionType == Projection.ProjectionType.EQUIRECTANGULAR) {
                angle = EQUIRECTANGULAR_STAMP_ANGLE;
            } else if (projectionType == Projection.ProjectionType.LITTLE_PLANET) {
                angle = LITTLE_PLANET_STAMP_ANGLE;
            } else {
                angle = MIRRORBALL_STAMP_ANGLE;
            }
        }
    }

    /**
     * Only clears the flag; the angle set by enableStamp stays until something else changes it.
     */
    public void disableStamp() {
        if (stamp) {
            stamp = false;
        }
    }

    /**
     * Leaves the static pitch limits and the equirectangular offsets unchanged.
     */
    public void resetAngle() {
        angle = ANGLE_DEFAULT;
        yaw = 0.0f;
        pitch = 0.0f;
    }

    /**
     * Inner (non-static) class so it can read the outer rotation-limit flag; changeAngle must run
     * before the getters, which return 0 until then.
     */
    public class GazingPoint {
        private float cameraZ;
        private float cameraAngle;

        public void changeAngle(float angle) {
            // The mapping has three pieces. From 60 to 120 the camera moves from z 0 to -1 with a
            // 60-degree view; 200 gives z -1 and a view of 60 + 60 * 80 / 120 = 100; above 240 the
            // camera backs out with a 120-degree view. Above 286 nothing caps it, so 340
            // extrapolates to about -1.83.
            if (angle <= ROOM_CAMERA_ANGLE_MAX) {
                if (angle < ROOM_CAMERA_ANGLE_MIN) {
                    angle = ROOM_CAMERA_ANGLE_MIN;
                }
                cameraZ = -interpolate(angle, ROOM_CAMERA_ANGLE_MIN,
                        ROOM_CAMERA_ANGLE_MAX, ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE,
                        ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE);
                cameraAngle = ROOM_CAMERA_ANGLE_MIN;
            } else if (angle <= ROOM_ANGLE_MAX_ON_SURFACE) {
                cameraZ = ROOM_CAMERA_Z_SIZE_ON_SURFACE;
                cameraAngle = interpolate(angle, ROOM_ANGLE_MIN_ON_SURFACE,
                        ROOM_ANGLE_MAX_ON_SURFACE, ROOM_CAMERA_ANGLE_MIN,
                        ROOM_CAMERA_ANGLE_MAX);
            } else {
                cameraZ = -interpolate(angle, ROOM_ANGLE_MAX_ON_SURFACE,
                        ROOM_ANGLE_MAX, ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE,
                        ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE);
                cameraAngle = ROOM_CAMERA_ANGLE_MAX;
            }
        }

        public float getCameraZ() {
            return cameraZ;
        }

        public float getCameraAngle() {
            return cameraAngle;
        }

        public boolean isLimitViewRotation() {
            return mIsLimitViewRotation;
        }

        /**
         * 入力値を補完する
         *
         * @param value  補完する値
         * @param input1 入力値1
         * @param input2 入力値2
         * @param value1 input1に対応する値
         * @param value2 input2に対応する値
         * @return 補完値
         */
        private float interpolate(float value, float input1, float input2, float value1, float value2) {
            // Linear mapping of value from input1..input2 onto value1..value2; each caller here
            // passes distinct inputs, so the divisor is never zero.
            return value1 + (value2 - value1) * (value - input1) / (input2 - input1);
        }
    }

    /**
     * When false, yaw and pitch are stored without wrapping or clamping.
     */
    private boolean mIsLimitViewRotation = true;
    /**
     * Records that onStartFling was sent, so each fling reports one start and one stop.
     */
    private boolean mIsEnterFling = false;

    public void setLimitViewRotation(boolean isLimit) {
        // Turning limits on folds any pitch back into -90 to 90. A normalized pitch of 120 means
        // the view went over the pole, so yaw turns 180 and pitch becomes 60; 300 becomes -60. Yaw
        // is then normalized as well.
        if (isLimit) {
            double normalizedPitch = MathUtil.in360Degree(pitch);
            if (normalizedPitch > 90.0 && normalizedPitch < 270.0) {
                yaw += 180.0f;
                pitch = (float) (180.0 - normalizedPitch);
            } else if (normalizedPitch >= 270.0) {
                pitch = -1 * (float) (360.0 - normalizedPitch);
            } else {
                pitch = (float) normalizedPitch;
            }
            yaw = (float) MathUtil.in360Degree(yaw);
        }

        mIsLimitViewRotation = isLimit;
    }

    /**
     * onStartFling fires when a velocity turns nonzero and onStopFling when both have decayed to
     * exactly zero.
     */
    public interface SightPositionListener {
        public void onStartFling();

        public void onStopFling();
    }

    public void setSightPositionListener(SightPositionListener listener) {
        this.mSightPositionListener = listener;
    }

    /**
     * Without a listener the flag never changes, so a listener attached during a fling hears
     * nothing until the next setFling call.
     */
    private void checkStopFling() {
        if(!mIsEnterFling) {
            return;
        }

        if(mSightPositionListener == null) {
            return;
        }

        if (flingX == 0 && flingY == 0) {
            mIsEnterFling = false;
            mSightPositionListener.onStopFling();
        }
    }

    private void checkStartFling() {
        if(mIsEnterFling) {
            return;
        }

        if(mSightPositionListener == null) {
            return;
        }

        if (flingX != 0 || flingY != 0) {
            mIsEnterFling = true;
            mSightPositionListener.onStartFling();
        }
    }

    public boolean isFling() {
        return (flingX != 0 || flingY != 0);
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /**
     * Yaw and pitch are stored as given without limits, while the angle is clamped for the
     * projection. posX maps yaw around the circle onto -1 to 1: a yaw of 90 gives -0.5, and 180
     * gives 0.
     */
    public void setViewPoosition(float position_x, float position_y, float view_angle, Projection.ProjectionType type){
        this.yaw = position_x;
        this.pitch = position_y;
        this.setAngle(view_angle,type);
        posX = -1f + 2f * (float) MathUtil.in360Degree(position_x) / ROUND;
    }
}
