/*
 * Computes target pixel sizes for exporting a cropped image at one of four scales. A size is
 * matched to a portrait or landscape standard box from sStandardSizes and then scaled to fit that
 * box while keeping its aspect ratio. getScaleFactor and getScaleRect turn that fitted size into a
 * factor and apply it to a crop rectangle. NORMAL keeps the original size and has no standard box.
 */
package com.calnotor.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.calnotor.R;

public class CropUtil {
    public static enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * Each constant's mType equals its ordinal, so the same number indexes DESCRIPTIONS and the
     * columns of sStandardSizes.
     */
    public static enum CropScale {
        NORMAL(0), SMALL(1), MEDIUM(2), LARGE(3);

        int mType;

        private static final String[] DESCRIPTIONS = { "Normal", "Small", "Medium", "Large" };

        CropScale(int type) {
            mType = type;
        }

        @Override
        public String toString() {
            return DESCRIPTIONS[mType];
        }
    }

    /**
     * Rows are indexed by Orientation ordinal and columns by CropScale ordinal; the NORMAL column
     * holds null.
     */
    private static final Point[][] sStandardSizes = {
            { null, new Point(720, 1280), new Point(1080, 1920), new Point(2160, 3840) },
            { null, new Point(1280, 720), new Point(1920, 1080), new Point(3840, 2160) } };

    public static Point getCropStandardSize(Orientation orientation, CropScale scale) {
        return sStandardSizes[orientation.ordinal()][scale.ordinal()];
    }

    /**
     * Fits size inside the standard box while keeping its aspect ratio, scaling up or down.
     * Example: 4000x3000 at MEDIUM uses the 1920x1080 box; 4000/1920 is below 3000/1080, so the
     * height governs and the result is 1440x1080.
     */
    public static Point getCropScaleSize(Point size, CropScale scale) {
        Point standardSize = getCropStandardSize(
                size.x <= size.y ? Orientation.PORTRAIT : Orientation.LANDSCAPE, scale);
        if (size.x <= standardSize.x && size.y <= standardSize.y) {
            if (((double) standardSize.x / size.x) < ((double) standardSize.y / (double) size.y)) {
                return new Point(standardSize.x, (int) ((double) standardSize.x * (double) size.y / (double) size.x));
            } else {
                return new Point((int) ((double) standardSize.y * (double) size.x / (double) size.y), standardSize.y);
            }
        } else {
            if (((double) size.x / (double) standardSize.x) > ((double) size.y / (double) standardSize.y)) {
                return new Point(standardSize.x, (int) ((double) standardSize.x * (double) size.y / (double) size.x));
            } else {
                return new Point((int) ((double) standardSize.y * (double) size.x / (double) size.y), standardSize.y);
            }
        }
    }

    /**
     * Swaps the passed Point in place when it disagrees with orientation, so the caller's object
     * changes too; for NORMAL that same object is returned.
     */
    public static Point getCropScaleSize(Point size, Orientation orientation, CropScale scale) {
        if ((orientation == Orientation.PORTRAIT && size.x > size.y)
                || (orientation == Orientation.LANDSCAPE && size.x < size.y)) {
            size.set(size.y, size.x);
        }

        if (scale == CropScale.NORMAL) {
            return size;
        } else {
            return getCropScaleSize(size, scale);
        }
    }

    public static Point getActivitySize(Activity context) {
        Point activitySize = new Point();
        View view = context.findViewById(R.id.activity_edit_main);
        activitySize.set(view.getWidth(), view.getHeight());
        return activitySize;
    }

    /**
     * Ratio of fitted width to old width; 4000x3000 at MEDIUM gives 1440/4000 = 0.36.
     */
    public static double getScaleFactor(Point oldSize, CropScale scale) {
        return (double) getCropScaleSize(oldSize, scale).x / oldSize.x;
    }

    public static Rect getScaleRect(Point oldSize, CropScale scale, Rect rect) {
        double scaleFactor = getScaleFactor(oldSize, scale);
        // Each edge is scaled and truncated toward zero.
        return new Rect((int) (rect.left * scaleFactor), (int) (rect.top * scaleFactor),
                (int) (rect.right * scaleFactor), (int) (rect.bottom * scaleFactor));
    }
}
