/*
 * Converts an angle of view between two scales for the three listed projection types by calling
 * MathUtil.linearInterpolation with per-projection bounds. One method maps from the IOS_ scale to
 * the view scale and the other maps the opposite way. The two methods pass the same four bounds
 * with the source and target pairs swapped. Any other projection type returns its angle unchanged.
 */
package com.calnotor.utils;

import com.jalnevo.opengl.util.MathUtil;
import com.calnotor.model.Projection;

public class AnimationUtil {

    /**
     * View-side bounds per projection; for little planet and rectilinear the MIN value (350) is
     * larger than MAX (150), so those ranges are given from high to low.
     */
    private static final double LITTLE_PLANET_ANGLE_MIN = 350d;
    private static final double LITTLE_PLANET_ANGLE_MAX = 150d;
    private static final double RECTILINEAR_ANGLE_MIN = 350d;
    private static final double RECTILINEAR_ANGLE_MAX = 150d;
    private static final double MIRROR_BALL_ANGLE_MIN = 60d;
    private static final double MIRROR_BALL_ANGLE_MAX = 330d;

    /**
     * Bounds of the other scale; all three projections share the same pair, 60 and 286.
     */
    private static final double IOS_LITTLE_PLANET_ANGLE_MIN = 60d;
    private static final double IOS_LITTLE_PLANET_ANGLE_MAX = 286d;
    private static final double IOS_RECTILINEAR_ANGLE_MIN = 60d;
    private static final double IOS_RECTILINEAR_ANGLE_MAX = 286d;
    private static final double IOS_MIRROR_BALL_ANGLE_MIN = 60d;
    private static final double IOS_MIRROR_BALL_ANGLE_MAX = 286d;

    /**
     * Converts from the IOS_ bounds to the view-side bounds of the given projection.
     */
    public static double getAngleOfViewAtAnimationToView(double angleOfView , Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
                angleOfView = MathUtil.linearInterpolation(
                        IOS_MIRROR_BALL_ANGLE_MIN,IOS_MIRROR_BALL_ANGLE_MAX,MIRROR_BALL_ANGLE_MIN,MIRROR_BALL_ANGLE_MAX,angleOfView);
                break;
            case LITTLE_PLANET:
                angleOfView = MathUtil.linearInterpolation(
                        IOS_LITTLE_PLANET_ANGLE_MIN,IOS_LITTLE_PLANET_ANGLE_MAX,LITTLE_PLANET_ANGLE_MIN,LITTLE_PLANET_ANGLE_MAX,angleOfView);
                break;
            case RECTILINEAR:
                angleOfView = MathUtil.linearInterpolation(
                        IOS_RECTILINEAR_ANGLE_MIN, IOS_RECTILINEAR_ANGLE_MAX, RECTILINEAR_ANGLE_MIN, RECTILINEAR_ANGLE_MAX, angleOfView);
                break;
            // Projection types without a case keep the angle exactly as passed in.
            default:
                break;
        }
        return angleOfView;
    }

    /**
     * Converts the opposite way from getAngleOfViewAtAnimationToView, from the view-side bounds to
     * the IOS_ bounds.
     */
    public static double getAngleOfViewAtViewToAnimation(double angleOfView , Projection.ProjectionType projectionType) {
        switch (projectionType) {
            case MIRROR_BALL:
                angleOfView = MathUtil.linearInterpolation(
                        MIRROR_BALL_ANGLE_MIN,MIRROR_BALL_ANGLE_MAX,IOS_MIRROR_BALL_ANGLE_MIN,IOS_MIRROR_BALL_ANGLE_MAX,angleOfView);
                break;
            case LITTLE_PLANET:
                angleOfView = MathUtil.linearInterpolation(
                        LITTLE_PLANET_ANGLE_MIN,LITTLE_PLANET_ANGLE_MAX,IOS_LITTLE_PLANET_ANGLE_MIN,IOS_LITTLE_PLANET_ANGLE_MAX,angleOfView);
                break;
            case RECTILINEAR:
                angleOfView = MathUtil.linearInterpolation(
                        RECTILINEAR_ANGLE_MIN, RECTILINEAR_ANGLE_MAX,IOS_RECTILINEAR_ANGLE_MIN, IOS_RECTILINEAR_ANGLE_MAX,angleOfView);
                break;
            default:
                break;
        }
        return angleOfView;
    }

}
