/*
 * Converts an array of TCGComposition camera framings into an ordered list of ViewPoints. It first
 * trims the trailing run of identical compositions to a bounded length. Then, for each kept entry,
 * it works out yaw and pitch from the entry's x, y, z direction. It also works out an angle of
 * view from the entry's angle, aspect ratio and dolly, using the two private helpers. Each
 * ViewPoint gets its array index, its x and y, and the same fixed remaining arguments.
 */
package com.calnotor.utils;

import android.util.Log;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.animation.ViewPoint;
import com.calnotor.model.TCGComposition;

import java.util.ArrayList;
import java.util.List;

/**
 * TCGComposition配列をViewPoint配列に変換する
 */
public class TCGComposition2ViewPointConvertor {
    private static final String TAG = "TCGComposition2ViewPointConvertor";

    /**
     *  最後のTCGCompositionが連続する回数
     */
    private static final int LAST_SAME_FRAME_COUNT = 20;

    /**
     * Rescales a full angle through its half-angle tangent by the aspect ratio: 90 degrees with
     * aspect 0.5625 gives 2*atan(0.5625) ≈ 58.7 degrees.
     */
    private static double transform_angle_wrt_asp(double angles, double asp) {
        double a = Math.toRadians(angles);
        return Math.toDegrees(2.0f * Math.atan2(asp * Math.tan(a / 2.0f), 1.0f));
    }

    /**
     * With dolly 0 the angle comes back unchanged. With angle 60 and dolly 0.5: sin 0.5, cos
     * 0.866, temp 0.9375, and 2*acos(0.8385+0.125) ≈ 31.0 degrees.
     */
    private static double AngleDolly2FOV(double angle, double dolly) {
        double angleR = angle / 2 * Math.PI / 180.0;
        double sin = Math.sin(angleR);
        double cos = Math.cos(angleR);

        double temp = 1 - ((dolly * dolly) * (sin * sin));

        if (temp >= 0) {
            return Math.acos((cos * Math.sqrt(temp)) + ((dolly * sin) * sin)) * 2 / Math.PI * 180;
        } else {
            // dolly(>1.0f)*sin(<=90deg)が1を超え(1 / sin(<=90deg)が1.0を下回り)、x <= 0.0f の範囲でarcsin(x)に入力することになるので例外処理
            return 180.0 + (Math.asin(-1.0  / dolly) * 2 / Math.PI * 180);
        }
    }

    public static List<ViewPoint> execute(TCGComposition[] composition){
        // Entries are compared as %f text with six decimals, so values that differ only beyond the
        // sixth decimal count as identical.
        String prevString = null;
        int index = composition.length - 1;
        String nowString = "";

        Log.d(TAG, String.format("TCGComppositionCount1 : %d", index));

        // 末尾から同じTCGCompositionが続く範囲を探す
        for (int i = index; i >= 0; i--) {
            TCGComposition tcgComposition = composition[i];
            nowString = String.format("%f %f %f %f %f %f",
                    tcgComposition.x,
                    tcgComposition.y,
                    tcgComposition.z,
                    tcgComposition.angle,
                    tcgComposition.aspect_ratio,
                    tcgComposition.dolly);
            if(prevString != null){
                if (!nowString.equals(prevString)){
                    break;
                }
            }

            prevString = nowString;
            // After the loop, index is one before the first entry of the trailing identical run,
            // or -1 when every entry matches.
            index = i - 1;
        }

        // A 30-entry array whose entries 5 to 29 match leaves index 4, so entries 0 to 23 are
        // converted. An all-identical array of 30 gives min(30, 19) = 19 entries. An empty array
        // gives 0 entries and an empty list.
        index = Math.min(composition.length, index + LAST_SAME_FRAME_COUNT);
        Log.d(TAG, String.format("TCGComppositionCount2 : %d", index));

        List<ViewPoint> viewPointList = new ArrayList<>();

        for (int i = 0; i < index; i++) {
            TCGComposition tcgComposition = composition[i];

            double x = tcgComposition.x;
            double y = tcgComposition.y;

            final Vector3 tcgPosition = new Vector3(tcgComposition.x, tcgComposition.y, tcgComposition.z);
            final Vector3 front = new Vector3(-1, 0, 0);
            // Yaw is the negated Z-axis angle from the (-1,0,0) front to the position. Rotating
            // the position by it lines the position up with front, so angleY then measures pitch
            // alone.
            double t = -front.angleZ(tcgPosition);

            Vector3 t1 = tcgPosition.rotateZ(t);

            double pitch = t1.angleY(front);

            double yaw = MathUtil.in360Degree(t);
            // Shifting by 90 before MathUtil.in360Degree and back afterwards applies the wrap
            // around -90 rather than 0.
            pitch = MathUtil.in360Degree(pitch + 90)-90;

            double aov = AngleDolly2FOV(
                    transform_angle_wrt_asp(tcgComposition.angle, tcgComposition.aspect_ratio),
                    tcgComposition.dolly);

            Log.d(TAG, String.format("TCGComposition %f %f %f angle:%f aspect:%f yaw:%f pitch:%f aov:%f",
                    tcgComposition.x,
                    tcgComposition.y,
                    tcgComposition.z,
                    tcgComposition.angle,
                    tcgComposition.aspect_ratio,
                    yaw,
                    pitch,
                    aov));


            // Yaw and pitch go into the ViewPoint in radians, while aov stays in degrees.
            Vector2 lookingAngle = new Vector2(Math.toRadians(yaw), Math.toRadians(pitch));
            ViewPoint vp = new ViewPoint(
                    i,
                    x,
                    y,
                    lookingAngle,
                    aov,
                    1,
                    TimingFunction.LINEAR,
                    ViewPoint.AnimationDirection.kDirectionShort,
                    null,
                    1 / 12.0);
            viewPointList.add(vp);
        }

        return viewPointList;
    }
}
