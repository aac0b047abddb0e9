/*
 * Holds one timestamped view state for up to two windows: yaw, pitch, angle and a posX/posY pair
 * for each. It can produce the blended state between itself and a later one. interpolate mixes
 * time, pitch, angle and posY linearly. Yaw takes the shorter way around a 360-degree circle, and
 * posX takes the shorter way around a span that wraps between -1 and 1. The six-argument
 * constructor sets every second-window field to zero.
 */
package com.pelvilia.model;

import com.jalnevo.opengl.util.MathUtil;

public final class SightOfTime {
    public long time;
    public float yaw;
    public float pitch;
    public float angle;
    public float posX;

    public float yaw2;
    public float pitch2;
    public float angle2;
    public float posX2;

    public float posY;
    public float posY2;

    public SightOfTime(long aTime, float aYaw, float aPitch, float aAngle, float anPosX, float anPosY, float aYaw2, float aPitch2, float aAngle2, float anPosX2, float anPosY2) {
        time = aTime;
        yaw = aYaw;
        pitch = aPitch;
        angle = aAngle;

        posX = anPosX;
        posY = anPosY;

        yaw2 = aYaw2;
        pitch2 = aPitch2;
        angle2 = aAngle2;

        posX2 = anPosX2;
        posY2 = anPosY2;
    }

    public SightOfTime(long aTime, float aYaw, float aPitch, float aAngle, float anPosX, float anPosY) {
        this(aTime, aYaw, aPitch, aAngle, anPosX, anPosY, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Uses exact float equality on all ten view fields and ignores time, so entries recorded at
     * different times still match when their views are identical.
     */
    public boolean hasSameAngleAndRotation(SightOfTime other) {
        return angle == other.angle
                && yaw == other.yaw && pitch == other.pitch && angle == other.angle
                && posX == other.posX && posY == other.posY
                && yaw2 == other.yaw2 && pitch2 == other.pitch2 && angle2 == other.angle2
                && posX2 == other.posX2 && posY2 == other.posY2;
    }

    /**
     * Builds a new state from each field's own rule. The ratio is expected to run from 0 at this
     * state to 1 at next.
     */
    public SightOfTime interpolate(SightOfTime next, float ratio) {
        // Returns this same object rather than a copy, so mutating the result changes the
        // original.
        if (ratio == 0.0f) {
            return this;
        }
        // The long cast truncates any fraction of the interpolated time.
        long lTime = (long) (time + ((next.time - time) * ratio));
        float lYaw, lPitch, lAngle, lPosX, lPosY, lYaw2, lPitch2, lAngle2, lPosX2, lPosY2;
        lYaw = interporateRotation(yaw, next.yaw, ratio);
        lPitch = interporateFloat(pitch, next.pitch, ratio);
        lAngle = interporateFloat(angle, next.angle, ratio);
        lPosX = interporateFlatPosition(posX, next.posX, ratio);
        lPosY = interporateFloat(posY, next.posY, ratio);

        lYaw2 = interporateRotation(yaw2, next.yaw2, ratio);
        lPitch2 = interporateFloat(pitch2, next.pitch2, ratio);
        lAngle2 = interporateFloat(angle2, next.angle2, ratio);
        lPosX2 = interporateFlatPosition(posX2, next.posX2, ratio);
        lPosY2 = interporateFloat(posY2, next.posY2, ratio);

        return new SightOfTime(lTime, lYaw, lPitch, lAngle, lPosX, lPosY, lYaw2, lPitch2, lAngle2, lPosX2, lPosY2);
    }

    /**
     * Picks the shorter direction around the circle. For previous 350 and next 10, the difference
     * of -340 becomes +20, so ratio 0.5 yields 360, which is then passed to MathUtil.in360Degree.
     */
    private float interporateRotation(float previous, float next, float ratio) {
        float divAngle = next - previous;
        if (Math.abs(divAngle) > 180.0) {// 角度の差が180°を超える
            if (divAngle < 0.0) {
                divAngle = 360 - Math.abs(divAngle);
            } else {
                divAngle = -1 * (360 - Math.abs(divAngle));
            }
        }
        return (float) MathUtil.in360Degree(previous + (divAngle * ratio));
    }

    /**
     * Works like interporateRotation on a span of width 2. For previous 0.8 and next -0.8, the
     * difference of -1.6 becomes +0.4. At ratio 0.75 that gives 1.1, which wraps to -0.9.
     */
    private float interporateFlatPosition(float previous, float next, float ratio) {
        float divPosition = next - previous;
        if (Math.abs(divPosition) > 1.0) {// 位置の差が1を超える
            if (divPosition < 0.0) {
                divPosition = 2 - Math.abs(divPosition);
            } else {
                divPosition = (2 - Math.abs(divPosition)) * -1;
            }
        }
        float interpolatePosition = previous + (divPosition * ratio);
        // Shifts by 2 in either direction, keeping the result within -1..1 for inputs that
        // overshoot by less than 2.
        if (interpolatePosition > 1.0) {
            interpolatePosition = interpolatePosition - 1 + (-1);//右に出て行ったので左から入るようにします
        } else if (interpolatePosition < -1.0) {
            interpolatePosition = interpolatePosition + 1 + 1;//左に出て行ったので右から入るようにします
        }
        return interpolatePosition;
    }

    @Override
    public String toString() {
        return "time:" + time + ", yaw:" + yaw + ", pitch:" + pitch + ", angle:" + angle + ", posX:" + posX + ", posY:" + posY + ", yaw2:" + yaw2 + ", pitch2:" + pitch2 + ", angle2:" + angle2 + ", posX2:" + posX2 + ", posY2:" + posY2;
    }

    /**
     * Plain linear blend: ratio 0 gives previous and ratio 1 gives next, while values outside 0..1
     * extrapolate.
     */
    private float interporateFloat(float previous, float next, float ratio) {
        return previous + ((next - previous) * ratio);
    }
}
