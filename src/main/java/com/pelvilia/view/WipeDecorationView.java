/*
 * Decoration view for a Wipe that stores the wipe and its bitmap on attach and gives a fixed
 * square size of 145 dp scaled by screen density. Its default rectangle sits 50 px from the right
 * screen edge, with its bottom above the edit menus. The drawing hooks return the given rectangle
 * unchanged and no bitmap.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.calnotor.R;
import com.pelvilia.model.Wipe;

/**
 * Wipedecoration view.
 */

public class WipeDecorationView extends VideoDecorationView<Wipe> {
    /**
     * Size of a side of the default frame
     */
    private static final int DEFAULT_EDIT_DP_SIDE_LENGTH = 145;

    private static final float MIN_SCALE = 1.0f;
    /**
     * Size of a side of the default frame
     */
    private int mDefaultEditSideLength = (int) (getDensity() * DEFAULT_EDIT_DP_SIDE_LENGTH);


    private Wipe wipe;
    private Bitmap mBitmap;
    private int mBitmapWidth;

    public WipeDecorationView(Context context) {
        super(context);

    }

    public WipeDecorationView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public WipeDecorationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Reads the bitmap width at attach time, so the wipe must already hold a bitmap; always
     * reports success.
     */
    @Override
    protected boolean attachObject(Wipe object) {
        wipe = object;

        mBitmap = wipe.getBitmap();
        mBitmapWidth = mBitmap.getWidth();

        return true;
    }


    @Override
    protected void detachObject() {

    }

    /**
     * Bottom edge sits above the main and projection menu heights plus a 50 px gap. Example:
     * screen 1080×1920, side 290, menus 200 and 100 give topMargin 350 and rect (740, 1280, 1030,
     * 1570).
     */
    @Override
    protected Rect getDefaultObjectRect() {
        int width = getObjectWidth();
        int height = getObjectHeight();
        int mainHeight = (int) getResources().getDimension(R.dimen.edit_menu_main_height);
        int projectionHeight = (int) getResources().getDimension(R.dimen.edit_menu_projection_height);
        int topMargin = mainHeight + (int) 50 + projectionHeight;
        return new Rect(getScreenWidth() - width - (int) 50,
            getScreenHeight() - height - topMargin,
            getScreenWidth() - 50,
            getScreenHeight() - topMargin);

    }

    @Override
    public int getObjectWidth() {
        return mDefaultEditSideLength;
    }

    @Override
    public int getObjectHeight() {
        return mDefaultEditSideLength;
    }

    @Override
    protected Bitmap returnBitmap(Canvas canvas, Rect objectRect) {
        return null;
    }

    @Override
    protected Rect drawObject(Canvas canvas, Rect objectRect) {
        return objectRect;
    }
}
