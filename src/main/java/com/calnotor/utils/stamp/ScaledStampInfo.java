/*
 * Wraps a stamp's placement with a separate bitmap and a pixel size on the background, the pseudo
 * width and height. getBitmap, getWidth and getHeight report that bitmap rather than the base one.
 * StampExpander stores the stamp's pixel bounding here. split then clones the object once per
 * background tile, and setArea gives each clone its own area. Each tile also carries a temporary
 * file for its rendered output.
 */
package com.calnotor.utils.stamp;

import com.bellatra.theta.opengl.util.stamp.StampInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.bellatra.theta.opengl.util.stamp.StampInfo;

import java.io.File;
import java.util.ArrayList;

public class ScaledStampInfo extends StampInfo implements Cloneable {
    private Bitmap scaledStampBitmap;
    private Rect mBounding;
    private STAMP_EXPAND_STATUS status = STAMP_EXPAND_STATUS.NOT_EXPANDED_YET;
    private int pseudoStampWidth;
    private int pseudoStampHeight;
    private File expandBitmap;
    private Rect area = null;
    private boolean splitted = false;

    public ScaledStampInfo(Bitmap stampBitmap, double stampPosTheta, double stampPosPhi, double stampAngle, double stampSize) {
        super(stampBitmap, stampPosTheta, stampPosPhi, stampAngle, stampSize);
    }

    /**
     * Copies angle, size and sphere position from stampInfo; the pseudo sizes are the stamp's
     * extent in background pixels. The other constructor leaves scaledStampBitmap null, so
     * getBitmap, getWidth, getHeight and getPseudoPixel need this one.
     */
    public ScaledStampInfo(StampInfo stampInfo, Bitmap bitmap, int pseudoStampWidth, int pseudoStampHeight) {
        this(stampInfo.getBitmap(), stampInfo.getStampPosTheta(), stampInfo.getStampPosPhi(), stampInfo.getStampAngle(), stampInfo.getStampSize());
        this.scaledStampBitmap = bitmap;
        this.pseudoStampWidth = pseudoStampWidth;
        this.pseudoStampHeight = pseudoStampHeight;
    }

    @Override
    public Bitmap getBitmap() {
        return scaledStampBitmap;
    }

    public void setBounding(Rect bounding) {
        mBounding = bounding;
    }

    public Rect getBounding() {
        return mBounding;
    }

    /**
     * Maps a point in pseudo-size space linearly onto the bitmap so that both end pixels line up.
     * With pseudo width 100 and bitmap width 320, x = 50 gives 50 / 99 * 319 = 161.1, so 161, and
     * x = 99 gives 319.
     */
    public int getPseudoPixel(int x, int y) {
        int px = (int)((double)x / (pseudoStampWidth - 1) * (scaledStampBitmap.getWidth() - 1));
        int py = (int)((double)y / (pseudoStampHeight - 1) * (scaledStampBitmap.getHeight() - 1));
        // Only the upper edge is clamped, which covers x or y past the last pseudo pixel.
        if (px >= scaledStampBitmap.getWidth()) {
            Log.d("", "********** x: " + x + " pseudoStampWidth: " + pseudoStampWidth + " bitmap width: " + scaledStampBitmap.getWidth() + " px: " + px);
            px = scaledStampBitmap.getWidth() - 1;
        }
        if (py >= scaledStampBitmap.getHeight()) {
            py = scaledStampBitmap.getHeight() - 1;
        }
        return scaledStampBitmap.getPixel(px, py);
    }

    @Override
    public int getWidth() {
        return scaledStampBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return scaledStampBitmap.getHeight();
    }

    public int getPseudoWidth() {
        return pseudoStampWidth;
    }

    public int getPseudoStampHeight() {
        return pseudoStampHeight;
    }

    public STAMP_EXPAND_STATUS getStatus() {
        return status;
    }

    public void setStatus(STAMP_EXPAND_STATUS status) {
        this.status = status;
    }

    public File getExpandBitmap() {
        return expandBitmap;
    }

    public void setExpandBitmap(File expandBitmap) {
        this.expandBitmap = expandBitmap;
    }

    /**
     * Also sets splitted, so any object with an area came from split.
     */
    public void setArea(Rect rect) {
        area = rect;
        splitted = true;
    }

    public Rect getArea() {
        return area;
    }

    /**
     * Cuts the background into divide × divide rectangles, x outer and y inner, and returns one
     * clone per rectangle. For 4000×2000 with divide 2, the first two are (0,0,1999,999) and
     * (0,1000,1999,1999). right and bottom are the last pixel, not one past it. When bgWidth or
     * bgHeight is not a multiple of divide, the leftover columns or rows lie in no area.
     */
    public ArrayList<ScaledStampInfo> split(int divide, int bgWidth, int bgHeight) {
        ArrayList<ScaledStampInfo> retval = new ArrayList<ScaledStampInfo>();
        int divide_width = bgWidth / divide;
        int divide_height = bgHeight / divide;
        for (int x = 0; x < divide; x++) {
            for (int y = 0; y < divide; y++) {
                Rect rect = new Rect(divide_width * x, divide_height * y, divide_width * x + divide_width - 1, divide_height * y + divide_height - 1);
                try {
                    ScaledStampInfo info = (ScaledStampInfo) this.clone();
                    info.setArea(rect);
                    retval.add(info);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }
}
