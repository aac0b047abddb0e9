/*
 * Measures how far a perspective-projected rectangle reaches along the rectangle's own diagonals.
 * nearRatio maps the four RectF corners through a 4x4 matrix and divides by w. crossPoint then
 * crosses the rectangle's two diagonals with the projected quad's four edges, and intersection
 * does each segment test. Hits come back through result and distance[0], which stay at infinity on
 * a miss, and the hit nearest the rectangle's center wins.
 */
package com.jalnevo.opengl.util;

import android.graphics.RectF;

import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector4;

public class GLTransform {

    public static void intersection(Vector4 a0, Vector4 a1, Vector4 b0, Vector4 b1, Vector2 center, Vector2 result, double[] distance) {
        result.x = Double.POSITIVE_INFINITY;
        result.y = Double.POSITIVE_INFINITY;
        distance[0] = Double.POSITIVE_INFINITY;

        // bunbo is the denominator of the segment-segment solution. Zero means the directions are
        // parallel or a segment has no length, so the infinite outputs set above stay in place.
        double bunbo = a1.sub2(a0).cross(b1.sub2(b0));
        if(bunbo == 0)
            return;

        // s places the hit along a0→a1 and t along b0→b1. For (0,0)-(2,2) against (0,2)-(2,0) both
        // come out 0.5 and the point is (1,1); only values in [0, 1] on both segments count.
        double s = (b0.sub2(a0).cross(b1.sub2(b0))) / bunbo;
        double t = (a1.sub2(a0).cross(a0.sub2(b0))) / bunbo;

        if((s < 0) || (1 < s) || (t < 0) || (1 < t))
            return;

        Vector2 cross = new Vector2(
                a0.getX() + s * (a1.getX() - a0.getX()),
                a0.getY() + s * (a1.getY() - a0.getY())
        );
        result.x = cross.x;
        result.y = cross.y;
        distance[0] = center.distance(cross);
    }

    public static Vector2 crossPoint(Vector4[] dst, Vector4[] part, Vector2 center) {
        double[] min = new double[1];
        double[] tmp = new double[1];

        Vector2 cross0 = new Vector2(0,0);
        Vector2 cross1 = new Vector2(0,0);

        // cross1 is overwritten by every later call, so each winner is copied into a new Vector2.
        // Strict < keeps the earlier hit on ties, and if no pair meets, the infinite point from
        // this first call is returned.
        intersection(dst[0], dst[2], part[0], part[1], center, cross0, min);
        intersection(dst[0], dst[2], part[2], part[3], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        intersection(dst[0], dst[2], part[0], part[3], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        intersection(dst[0], dst[2], part[1], part[2], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        //Second Pattern
        intersection(dst[1], dst[3], part[0], part[1], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        intersection(dst[1], dst[3], part[2], part[3], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        intersection(dst[1], dst[3], part[0], part[3], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        intersection(dst[1], dst[3], part[1], part[2], center, cross1, tmp);
        if (tmp[0] < min[0]) {
            min[0] = tmp[0];
            cross0 = new Vector2(cross1);
        }

        return cross0;
    }

    public static Vector2 nearRatio(float[] mat, RectF rect) {
        Vector4[] dst = new Vector4[4];
        Vector4[] part = new Vector4[4];
        dst[0] = new Vector4(rect.left, rect.top, 0, 1.0);
        dst[1] = new Vector4(rect.right, rect.top, 0, 1.0);
        dst[2] = new Vector4(rect.right, rect.bottom, 0, 1.0);
        dst[3] = new Vector4(rect.left, rect.bottom, 0, 1.0);

        for (int i = 0; i < 4 ; i++) {
            part[i] = new Vector4();
        }

        for (int i = 0; i < 4; i++) {
            float[] result = new float[4];
            android.opengl.Matrix.multiplyMV(result, 0, mat, 0, dst[i].toFloat(), 0);
            // Only x and y are kept, each divided by w to finish the perspective projection.
            part[i].setX(result[0] / result[3]);
            part[i].setY(result[1] / result[3]);
        }

        Vector2 center = new Vector2(rect.centerX(), rect.centerY());
        Vector2 crossPoint = crossPoint(dst, part, center);

        // Each ratio is the hit's offset from the center over the half-width or half-height. With
        // left -1, top 1, center (0,0) and a hit at (0.5,-0.25), the result is (0.5, 0.25).
        return new Vector2(Math.abs((crossPoint.x - center.x) / (rect.left - center.x)), Math.abs((crossPoint.y - center.y) / (rect.top - center.y)));
    }

}
