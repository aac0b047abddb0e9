/*
 * Sphere-view helpers. angleTo raises small angles to a minimum, and cameraPositionBySide turns a
 * screen resolution into a near or far depth using a per-side coefficient table.
 * scaleWithResolution, which feeds cameraPositionBySide, is a linear function of the aspect ratio.
 * INTERPOLATION maps a value linearly from one range onto another.
 */
package api.ricoh.sv_image_editor.blur;

import com.jalnevo.util.Vector2;

public class SphereUtil {
    /**
     * Equals Math.ulp(1.0f), the gap between 1 and the next float.
     */
    static final float FLT_EPSILON = 1.1920929e-07f;
    static final int Near = 0;
    static final int Far = 1;
    static final float SPHERE_ANGLE_MIN = 60.0f;
    static final float SPHERE_ANGLE_MAX = 286.0f;
    static final float SPHERE_ANGLE_MIN_ON_SURFACE = 120.0f;
    static final float SPHERE_ANGLE_MAX_ON_SURFACE = 240.0f;
    static final float SPHERE_CAMERA_ANGLE_MIN = 60.0f;
    static final float SPHERE_CAMERA_ANGLE_MAX = 120.0f;

    static public class SPositionParams{
        float base;//ベース
        float scaleEffect;//解像度影響度
        float landscapeEmphasis;//横長補正強度
        float landscapeOffset;//縦方向位置補正
        /**
         * Arguments come in the order base, scaleEffect, landscapeOffset, landscapeEmphasis, which
         * differs from the field order; the Far entry therefore gets offset -0.35 and emphasis
         * 0.2.
         */
        public SPositionParams(float base, float scaleEffect, float landscapeOffset, float landscapeEmphasis){
            this.base = base;
            this.scaleEffect = scaleEffect;
            this.landscapeOffset = landscapeOffset;
            this.landscapeEmphasis = landscapeEmphasis;
        }
    }
    /**
     * Indexed by Near (0) and Far (1); any other side passed to cameraPositionBySide throws
     * ArrayIndexOutOfBoundsException.
     */
    static SPositionParams[] PositionParams = new SPositionParams[2];//Near,Far
    static {
        PositionParams[Near] = new SPositionParams(-0.18f, 0.18f, -0.22f, .0f);
        PositionParams[Far] = new SPositionParams(1.73f, 0.15f, -0.35f, 0.2f);
    }
    // 現在の角度とカメラの解像度から，カメラと話すべき角度を返す
    public static int angleTo(int currentAngle, Float cameraAngleToLeft, Float cameraAngleToRight, Vector2 resolution)
    {
        // Only a is returned: an angle below 60 comes back as 60 and any other angle is unchanged,
        // e.g. 30 gives 60 and 200 gives 200. resolution is still read in the first and third
        // branches.
        float a = currentAngle;
        float cameraAngleToNear;
        float lastCameraAngle;

        if (a <= SPHERE_CAMERA_ANGLE_MAX) {
            // vertical + horizontal
            if (a < SPHERE_ANGLE_MIN) {
                a = SPHERE_ANGLE_MIN;
            }
            cameraAngleToNear = -INTERPOLATION(a, SPHERE_ANGLE_MIN, SPHERE_CAMERA_ANGLE_MAX, cameraPositionBySide(Near,resolution), 1.0f);
            lastCameraAngle = SPHERE_CAMERA_ANGLE_MIN;
        } else if (a <= SPHERE_ANGLE_MAX_ON_SURFACE) {
            // horizontal
            cameraAngleToNear = -1.0f;
            lastCameraAngle = INTERPOLATION(a, SPHERE_CAMERA_ANGLE_MAX, SPHERE_ANGLE_MAX_ON_SURFACE,
                    SPHERE_ANGLE_MIN, SPHERE_CAMERA_ANGLE_MAX);
        } else {
            // vertical + horizontal
            cameraAngleToNear = -INTERPOLATION(a, SPHERE_ANGLE_MAX_ON_SURFACE, SPHERE_ANGLE_MAX, 1.0f, cameraPositionBySide(Far, resolution));
            lastCameraAngle = SPHERE_CAMERA_ANGLE_MAX;
        }
        return (int)a;
    }

    // カメラの奥行き位置を計算する
    public static float cameraPositionBySide(int side, Vector2 resolution)
    {
        // For example, 1920x1280 is landscape with scale 1.0. Near is -0.18 + 0.18 * 0 = -0.18,
        // and the landscape step adds -0.22 for -0.40. Far is 1.73, then 1.38. In portrait the
        // landscape step is skipped.
        float scale = scaleWithResolution(resolution);
        SPositionParams pp = PositionParams[side];
        float v = pp.base + pp.scaleEffect * (scale - 1.0f);
        // Near-zero results are snapped to exactly zero before the landscape step.
        if (Math.abs(v) <= FLT_EPSILON) {
            v = 0.0f;
        }
        // 横長補正
        if (resolution.getX() > resolution.getY()) {
            v += pp.landscapeEmphasis * (scale - 1.0f) + pp.landscapeOffset * scale;
        }
        return v;
    }

    // 画面の縦横比からスケール値を算出(縦横比 1.5 で 1.0)
    public static float scaleWithResolution(Vector2 resolution)
    {
        double large = (resolution.getX() > resolution.getY()) ? resolution.getX() : resolution.getY();
        double small = (resolution.getX() > resolution.getY()) ? resolution.getY() : resolution.getX();
        // For positive sides rate is at least 1. A zero side gives infinity, or NaN if both sides
        // are zero, and no exception is thrown because the division is in double.
        double rate = large / small;
        // The result grows linearly with the ratio: 1:1 gives about -0.82 and 1.775 gives 2.0.
        return (float)(rate / 0.275 + -4.454545454545454);
    }

    /**
     * Maps target from [min, max] onto [start, end] without clamping, e.g. (90, 60, 120, 0, 1)
     * gives 0.5; min equal to max divides by zero and yields infinity or NaN.
     */
    static float INTERPOLATION( float target, float min, float max, float start, float end ) {
        return (start)+( (end)-(start) )*( target-(min) )/( (max)-(min) );
    }

}
