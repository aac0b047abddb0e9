/*
 * Edits an image stamp by overriding the hooks of DecorationView. Attaching a Stamp keeps its
 * bitmap, and the default rectangle is a quarter of the shorter screen side wide, keeps the
 * bitmap's aspect ratio and is centred on the screen. The scale is limited to between 0.3 and 3,
 * and drawing stretches the bitmap into the given rectangle.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.calnotor.model.Stamp;

/**
 * Stampを編集する。貼り付ける画像スタンプを枠とハンドル付きで表示する。
 */
public class StampDecorationView extends DecorationView<Stamp> {
    private static final float MAX_SCALE = 3.0f;
    private static final float MIN_SCALE = 0.3f;
    /** The default stamp width is this fraction of the shorter screen side. */
    private static final int DEFAULT_WIDTH_RATIO = 4;

    private Bitmap mBitmap;

    public StampDecorationView(Context context) {
        super(context);
    }

    public StampDecorationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StampDecorationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean attachObject(Stamp object) {
        // Returns false when the stamp or its bitmap is null, and the size getters then give 0.
        mBitmap = (object != null) ? object.getBitmap() : null;
        return mBitmap != null;
    }

    @Override
    protected void detachObject() {
        mBitmap = null;
    }

    @Override
    public int getObjectWidth() {
        if (mBitmap == null) {
            return 0;
        }
        int side = Math.min(getScreenWidth(), getScreenHeight());
        return side / DEFAULT_WIDTH_RATIO;
    }

    @Override
    public int getObjectHeight() {
        if (mBitmap == null || mBitmap.getWidth() == 0) {
            return 0;
        }
        // Keeps the bitmap's aspect ratio with integer math; a 1080 by 1920 screen gives width
        // 270, and a 200 by 100 bitmap then gives height 135.
        return getObjectWidth() * mBitmap.getHeight() / mBitmap.getWidth();
    }

    @Override
    protected Rect getDefaultObjectRect() {
        int cx = getScreenWidth() / 2;
        int cy = getScreenHeight() / 2;
        int w = getObjectWidth();
        int h = getObjectHeight();
        // Halving truncates, so an odd size loses a pixel: height 135 yields a rectangle 134 tall.
        return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    @Override
    public float getScaleMax() {
        return MAX_SCALE;
    }

    @Override
    public float getScaleMin() {
        return MIN_SCALE;
    }

    @Override
    protected Rect drawObject(Canvas canvas, Rect rect) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, rect, null);
        }
        return rect;
    }

    @Override
    protected Bitmap returnBitmap(Canvas canvas, Rect rect) {
        // Returns the stamp's own bitmap, not a render of the canvas or rectangle.
        return mBitmap;
    }
}
