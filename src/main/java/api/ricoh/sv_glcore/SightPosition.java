/*
 * Keeps the viewing state for a sphere view: yaw, pitch and roll in degrees, plus a zoom value,
 * angle, that GazingPoint turns into a camera distance (cameraZ) and a field of view
 * (cameraAngle). Scroll distances and fling velocities become degree steps. applyFling decays the
 * fling velocities and adds them, wrapping yaw into 0..360 and clamping pitch to -90..90.
 * initPosition records the current orientation as the base that clearSight and updateYaw(float)
 * work from. fillPerspective and fillSight turn the state into projection and view matrices.
 */
package api.ricoh.sv_glcore;

import android.opengl.Matrix;

public class SightPosition {

    private static final float ROUND                         = 360.0F;
    private static final float ANGLE_DEFAULT                 = 200.0F;
    private static final float SCROLL_MODIFIER_RATE          = 2.0F;
    private static final float DIP_LIMIT                     = -90.0F;
    private static final float ELEVATION_LIMIT               = 90.0F;
    private static final float ANGLE_CORRECTION              = 0.1F;
    private static final float MOVE_SPEED_MIN                = 0.1F;
    private static final float MOVE_SLOW_DOWN_RATE           = 0.98F;

    private static final int MOTION_EVENT_FREQUENCY          = 60;

    private float initialYaw;
    private float initialPitch;
    private float initialRoll;
    private float displayYaw;
    private float displayPitch;
    private float displayRoll;
    private float flingX;
    private float flingY;
    /**
     * cameraZ and cameraAngle are outputs of GazingPoint for the current angle, refreshed only by
     * updateCameraAngleAndPosition unless they are set directly.
     */
    private float cameraZ;
    private float cameraAngle;
    private float angle = ANGLE_DEFAULT;
    private float scrollModifier = 1.0F;
    private float flingModifier = 1.0F;

    private final GazingPoint calculator;

    public SightPosition(){
        calculator = new GazingPoint();
        // The initial orientation fields are still 0 here, so a new sight starts at yaw, pitch and
        // roll 0, with camera values computed for ANGLE_DEFAULT.
        clearSight();
    }

    public void clearFling() {
        flingX = 0.0F;
        flingY = 0.0F;
    }

    public void clearSight()
    {
        angle = ANGLE_DEFAULT;
        displayYaw = initialYaw;
        displayPitch = initialPitch;
        displayRoll = initialRoll;
        clearFling();
        updateCameraAngleAndPosition();
    }

    public void setGestureModifier(float modifier)
    {
        flingModifier = modifier;
        // Scroll steps are divided by half the fling divisor. For example, a modifier of 4 divides
        // flings by 4 and scroll distances by 2.
        scrollModifier = modifier / SCROLL_MODIFIER_RATE;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Clamps to the range (60, 286]: 60 or less becomes 60.1, and above 286 becomes 286. The
     * camera values are not recomputed here; updateCameraAngleAndPosition must be called
     * afterwards.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        if (this.angle <= 60.0F) {
            this.angle = 60.1F;
            return;
        }
        if (this.angle > 286.0F) {
            this.angle = 286.0F;
        }
    }

    public void initPosition() {
        initialYaw = displayYaw;
        initialPitch = displayPitch;
        initialRoll = displayRoll;
    }

    public float getYaw() {
        return displayYaw;
    }

    public void setYaw(float displayYaw) {
        this.displayYaw = displayYaw;
    }

    /**
     * The yaw is taken as an offset from initialYaw and corrected by at most one turn. For
     * example, initialYaw 350 with yaw 20 gives 370, and after the correction 10.
     */
    public void updateYaw(float yaw){
        if((initialYaw + yaw) < 0.0F) {
            displayYaw = (initialYaw + yaw + ROUND);
            return;
        }
        if((initialYaw + yaw) >= ROUND) {
            displayYaw = (initialYaw + yaw - ROUND);
            return;
        }else {
            displayYaw = (initialYaw + yaw);
        }
    }

    public float getPitch() {
        return displayPitch;
    }

    public void setPitch(float displayPitch) {
        this.displayPitch = displayPitch;
    }

    public float getRoll() {
        return displayRoll;
    }

    public void setRoll(float displayRoll) {
        this.displayRoll = displayRoll;
    }

    public float getCameraZ() {
        return cameraZ;
    }

    public void setCameraZ(float z) {
        this.cameraZ = z;
    }

    public float getCameraAngle() {
        return cameraAngle;
    }

    public void setCameraAngle(float angle) {
        this.cameraAngle = angle;
    }

    public void addYaw(float distance) {
        // With the default scrollModifier of 1, a distance of 0.5 adds 30 degrees.
        setNormalizedYaw(displayYaw + distance * 60.0F / scrollModifier);
    }

    public void addYaw(float distance, float screenWidth) {
        setNormalizedYaw(displayYaw + distanceToDegree(distance, screenWidth));
    }

    public void addPitch(float distance) {
        setNormalizedPitch(displayPitch + distance * 60.0F / scrollModifier);
    }

    public void addPitch(float distance, float screenHeight) {
        setNormalizedPitch(displayPitch + distanceToDegree(distance, screenHeight));
    }

    public void setFlingX(float velocity) {
        flingX = velocity / flingModifier;
    }

    public void setFlingX(float velocity, float screenWidth) {
        flingX = flingToAngleVelocity(velocity, screenWidth);
    }

    public void setFlingY(float velocity) {
        flingY = velocity / flingModifier;
    }

    public void setFlingY(float velocity, float screenHeight) {
        flingY = flingToAngleVelocity(velocity, screenHeight);
    }

    /**
     * Copies the camera, zoom and modifier state, with yaw shifted by offset and not wrapped.
     * Roll, fling and the initial orientation stay at the fresh object's defaults.
     */
    public SightPosition getAnotherSight(float offset)
    {
        SightPosition sight = new SightPosition();
        sight.cameraZ = cameraZ;
        sight.displayYaw = (displayYaw + offset);
        sight.displayPitch = displayPitch;
        sight.cameraAngle = cameraAngle;
        sight.flingModifier = flingModifier;
        sight.scrollModifier = scrollModifier;
        sight.angle = angle;
        return sight;
    }

    public void stopFling() {
        flingX = 0.0F;
        flingY = 0.0F;
    }

    /**
     * The velocities decay before they are applied. For example, a flingX of 0.5 becomes 0.49, and
     * that amount is added to yaw this step.
     */
    public void applyFling() {
        updateFlingX();
        updateFlingY();
        updateYaw();
        updatePitch();
    }

    public void updateYaw() {
        setNormalizedYaw(displayYaw + flingX);
    }

    public void updatePitch() {
        if (flingY == 0.0F) {
            return;
        }
        setNormalizedPitch(displayPitch + flingY);
    }

    public void updateFlingX(){
        // A velocity with magnitude under 0.1 snaps to 0, so the 0.98 decay comes to a stop
        // instead of shrinking forever.
        if ((ANGLE_CORRECTION* -1 < flingX) && (flingX < ANGLE_CORRECTION)) {
            flingX = 0.0F;
            return;
        }
        flingX *= MOVE_SLOW_DOWN_RATE;
    }

    public void updateFlingY() {
        if ((ANGLE_CORRECTION* -1 < flingY) && (flingY < ANGLE_CORRECTION)) {
            flingY = 0.0F;
            return;
        }
        flingY *= MOVE_SLOW_DOWN_RATE;
    }

    public void updateCameraAngleAndPosition()
    {
        calculator.changeAngle(angle);
        cameraZ = calculator.getCameraZ();
        cameraAngle = calculator.getCameraAngle();
    }

    public void reset() {
        angle = ANGLE_DEFAULT;
        displayYaw = 0.0F;
        displayPitch = 0.0F;
        displayRoll = 0.0F;
    }

    public void fillPerspective(float[] perspective, int lensType,
                                int width, int height,
                                float near, float far)
    {
        // half of the camera angle, in radians
        float top = (float) Math.tan(0.008726646259971648D * cameraAngle) * near;
        float right;
        float bottom;
        // The longer screen side gets the value top, and the other side is scaled by the aspect
        // ratio. For example, width 2000 and height 1000 give right = top and bottom = top/2. A
        // positive lensType also scales top by the longer side divided by lensType.
        if (width > height) {
            if (lensType > 0) {
                top = top * width / lensType;
            }
            right = top;
            bottom = height * right / width;
        } else {
            if (lensType > 0) {
                top = top * height / lensType;
            }
            bottom = top;
            right = bottom * width / height;
        }
        Matrix.frustumM(perspective, 0, -right, right, -bottom, bottom,
                near, far);
    }

    public void fillSight(float[] sight)
    {
        // Matrix.rotateM multiplies on the right, so vertices are turned by yaw first, then by a
        // 180-degree turn about X, then by pitch and roll, and last by the look-at. The eye sits
        // at (0,0,cameraZ), looks at the origin, and has Y up.
        Matrix.setIdentityM(sight, 0);
        GLESutil.gluLookAt(sight, 0.0F, 0.0F, cameraZ, 0.0F, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F);
        Matrix.rotateM(sight, 0, displayRoll, 0.0F, 0.0F, 1.0F);
        Matrix.rotateM(sight, 0, displayPitch, 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(sight, 0, (float) Math.toDegrees(-3.141592653589793D),
                1.0F, 0.0F, 0.0F);
        Matrix.rotateM(sight, 0, displayYaw, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Modular wrap: anything below 0 or above 360 is wrapped by whole turns, so a step from 359
     * to 361 lands on 1.
     */
    private void setNormalizedYaw(float yaw)
    {
        if (yaw < 0.0F) {
            displayYaw = yaw % ROUND + ROUND;
        } else if (yaw > ROUND) {
            displayYaw = yaw % ROUND;
        } else {
            displayYaw = yaw;
        }
    }

    /**
     * Pitch is clamped, not wrapped, so the view cannot flip over the poles. For example, 95
     * becomes 90.
     */
    private void setNormalizedPitch(float pitch)
    {
        if (pitch < DIP_LIMIT) {
            displayPitch = DIP_LIMIT;
        } else if (pitch > ELEVATION_LIMIT) {
            displayPitch = ELEVATION_LIMIT;
        } else {
            displayPitch = pitch;
        }
    }

    private float distanceToDegree(float distance, float screenLength)
    {
        // Dragging across the full screen length turns 200 degrees. For example, 540 px on a 1080
        // px width gives 100 degrees.
        return ANGLE_DEFAULT * distance / screenLength;
    }

    private float flingToAngleVelocity(float velocity, float screenLength)
    {
        // The velocity is spread over 60 updates and halved. For example, 1200 on a 1000 px side
        // gives 200*1200/(2*60*1000) = 2 degrees per applyFling.
        return ANGLE_DEFAULT * velocity / (
                SCROLL_MODIFIER_RATE * MOTION_EVENT_FREQUENCY * screenLength);
    }
    
    public interface SightPositionListener{
        void onUpdatePosition(SightPosition sightPosition);
    }
    
}
