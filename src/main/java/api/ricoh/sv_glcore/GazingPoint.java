/*
 * Maps one angle onto a camera z and a camera angle in three bands. Up to 120 the camera angle
 * stays 60 and z moves from 0 to −1; from 120 to 240 z stays −1 while the angle widens from 60 to
 * 120; above 240 the angle stays 120 and z moves from −1 toward −1.38 at 286. Neighbouring bands
 * meet at equal values, so the outputs have no jumps.
 */
package api.ricoh.sv_glcore;

public class GazingPoint {

    public static final float ROOM_ANGLE_MIN = 60.0f;
    public static final float ROOM_ANGLE_MAX = 286.0f;

    private static final float ROOM_CAMERA_ANGLE_MAX = 120.0f;
    private static final float ROOM_CAMERA_ANGLE_MIN = 60.0f;
    private static final float ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE = 1.00f;
    private static final float ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE = 0.00f;
    private static final float ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE = 1.00f;
    private static final float ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE = 1.38f;
    private static final float ROOM_CAMERA_Z_SIZE_ON_SURFACE = -1.00f;

    private float cameraZ;
    private float cameraAngle;

    private static final float ROOM_ANGLE_MAX_ON_SURFACE = 240.0f;
    private static final float ROOM_ANGLE_MIN_ON_SURFACE = 120.0f;

    public void changeAngle(float angle) {
        if (angle <= ROOM_CAMERA_ANGLE_MAX) {
            if (angle < ROOM_CAMERA_ANGLE_MIN) {
                angle = ROOM_CAMERA_ANGLE_MIN;
            }
            // For 90: (1 − 0)(90 − 60)/60 = 0.5, so cameraZ is −0.5.
            cameraZ = -interpolate(angle, ROOM_CAMERA_ANGLE_MIN, ROOM_CAMERA_ANGLE_MAX,
                    ROOM_CAMERA_Y_SIZE_MIN_IN_SPHERE, ROOM_CAMERA_Y_SIZE_MAX_IN_SPHERE);
            cameraAngle = ROOM_CAMERA_ANGLE_MIN;
        } else if (angle <= ROOM_ANGLE_MAX_ON_SURFACE) {
            cameraZ = ROOM_CAMERA_Z_SIZE_ON_SURFACE;
            // For 180: 60 + 60·60/120 = 90.
            cameraAngle = interpolate(angle, ROOM_ANGLE_MIN_ON_SURFACE, ROOM_ANGLE_MAX_ON_SURFACE,
                    ROOM_CAMERA_ANGLE_MIN, ROOM_CAMERA_ANGLE_MAX);
        } else {
            // No upper clamp: angles above 286 extrapolate past −1.38.
            cameraZ = -interpolate(angle, ROOM_ANGLE_MAX_ON_SURFACE, ROOM_ANGLE_MAX,
                    ROOM_CAMERA_Y_SIZE_MIN_OUT_SPHERE, ROOM_CAMERA_Y_SIZE_MAX_OUT_SPHERE);
            cameraAngle = ROOM_CAMERA_ANGLE_MAX;
        }
    }

    public float getCameraZ() {
        return cameraZ;
    }

    public float getCameraAngle() {
        return cameraAngle;
    }

    private static float interpolate(float inputValue, float inputBegin, float inputEnd,
                                     float outputBegin, float outputEnd) {
        float diffrence = (outputEnd - outputBegin) * (inputValue - inputBegin)
                / (inputEnd - inputBegin);
        return outputBegin + diffrence;
    }
}
