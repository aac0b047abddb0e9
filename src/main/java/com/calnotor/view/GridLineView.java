/*
 * Draws a grid over its whole area: faint grey lines divide it into nine columns and rows, then
 * white lines divide it into thirds and frame it with a border. onDraw divides the stroke width by
 * the scale that ViewUtil.getParentTraverseScale reports for this view, so lines keep about the
 * same on-screen thickness when ancestors are zoomed. makeLinesArray turns a frame and a division
 * count into the flat coordinate array that Canvas.drawLines expects.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.calnotor.utils.ViewUtil;

/**
 * グリット線用カスタムビュー.
 */
public class GridLineView extends View {

    public static final int color = Color.WHITE;

    /**
     * A 40% opaque dark grey for the minor lines.
     */
    public static final int colorMinor = Color.argb(0.4f, 0.3f, 0.3f, 0.3f);

    private static final int LINE_WIDTH = 3;

    private final int lineWidth = LINE_WIDTH;
    /**
     * Number of major divisions; the minor grid uses three times as many, so every major line
     * falls on a minor one.
     */
    private final int divCount = 3;
    private Paint paint;
    private Paint paintMinor;

    public GridLineView(Context context) {
        super(context);
        initPaint();
    }

    public GridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * ピンチアウトされてる時にグリッド線幅が太いのでスケール計算.
     *
     * @param canvas canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The smaller of the x and y scales is used. Example: a scale of 2 gives a 1.5 px stroke.
        // Clamping at 0.1 caps the width at 30 px and avoids dividing by zero.
        final PointF scale = ViewUtil.getParentTraverseScale(this);
        // 線の太さ補正パラメータ計算.
        final float w = lineWidth / Math.max(Math.min(scale.x, scale.y), 0.1f);

        paint.setStrokeWidth(w);
        paintMinor.setStrokeWidth(w);
        final int width = this.getWidth();
        final int height = this.getHeight();
        // Minor lines are drawn first so the white major lines and the border paint over them
        // where they overlap.
        canvas.drawLines(makeLinesArray(0, 0, width, height, divCount * 3, w, false), paintMinor);
        canvas.drawLines(makeLinesArray(0, 0, width, height, divCount, w, true), paint);
    }

    /**
     * Paint初期化.
     */
    private void initPaint() {
        // These are only starting widths; onDraw replaces them with the scale-corrected width on
        // every frame.
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(LINE_WIDTH);

        paintMinor = new Paint();
        paintMinor.setColor(colorMinor);
        paintMinor.setStrokeWidth(LINE_WIDTH);
    }

    /**
     * グリッド線の座標配列を作成する.
     *
     * @param offsetX     グリッド線枠のX座標
     * @param offsetY     グリッド線枠のY座標
     * @param width       グリッド線枠の幅
     * @param height      グリッド線幕の高さ
     * @param divCount    分割数
     * @param strokeWidth ボーダーの幅
     * @param isBorder    ボーダー線を含めるか
     * @return drawLines用の座標配列
     */
    public static float[] makeLinesArray(
        final int offsetX,
        final int offsetY,
        final int width, final int height,
        final int divCount, final float strokeWidth, final boolean isBorder) {
        // Line positions are multiples of these double steps, so they don't drift when the size
        // doesn't divide evenly.
        final double offsetWidth = (double) width / divCount;
        final double offsetHeight = (double) height / divCount;
        final float harfStrokeWidth = strokeWidth / 2f;

        // グリッド線の要素数.
        final int arrayCount = (divCount - 1) * 2 * 4; // 上下左右のメモリ分 (要素数 * 4).
        // ボーダー線の要素数.
        final int borderArrayCount = 4 * 4; // 上下左右のメモリ分 (要素数 * 4).
        // The array holds divCount-1 horizontal segments, then divCount-1 vertical ones, then four
        // border segments, at four floats each. Example: divCount 3 on a 300x300 frame at 0,0
        // gives horizontals at y 100 and 200 and verticals at x 100 and 200, for 16 floats, or 32
        // with the border. With divCount 1 only the border is produced.
        final float[] line = new float[arrayCount + (isBorder ? borderArrayCount : 0)];

        // 横線.
        for (int i = 1; i < divCount; i++) {
            int lineOffset = (i - 1) * 4;
            line[lineOffset] = offsetX;
            line[lineOffset + 1] = (float) (offsetHeight * i) + offsetY;
            line[lineOffset + 2] = offsetX + width;
            line[lineOffset + 3] = (float) (offsetHeight * i) + offsetY;
        }

        // 縦線.
        for (int i = 1; i < divCount; i++) {
            int lineOffset = (i - 1) * 4 + (divCount - 1) * 4;
            line[lineOffset] = (float) (offsetWidth * i) + offsetX;
            line[lineOffset + 1] = offsetY;
            line[lineOffset + 2] = (float) (offsetWidth * i) + offsetX;
            line[lineOffset + 3] = offsetY + height;
        }

        // Border lines are inset by half the stroke so the whole stroke stays inside the frame;
        // with stroke 3 the top edge is drawn at y 1.5. The top and bottom lines span the full
        // width, and the left and right lines sit inside them.
        if (isBorder) {
            final int lineOffset = arrayCount;
            line[lineOffset] = offsetX; // STARTx.
            line[lineOffset + 1] = offsetY + harfStrokeWidth; // STARTy.
            line[lineOffset + 2] = offsetX + width; // ENDx.
            line[lineOffset + 3] = offsetY + harfStrokeWidth; // ENDy.

            line[lineOffset + 4] = offsetX + width - harfStrokeWidth; // STARTx.
            line[lineOffset + 5] = offsetY + harfStrokeWidth; // STARTy.
            line[lineOffset + 6] = offsetX + width - harfStrokeWidth; // ENDx.
            line[lineOffset + 7] = offsetY + height - harfStrokeWidth; // ENDy.

            line[lineOffset + 8] = offsetX; // STARTx.
            line[lineOffset + 9] = offsetY + height - harfStrokeWidth; // STARTy.
            line[lineOffset + 10] = offsetX + width;// ENDx.
            line[lineOffset + 11] = offsetY + height - harfStrokeWidth;// ENDy.

            line[lineOffset + 12] = offsetX + harfStrokeWidth; // STARTx.
            line[lineOffset + 13] = offsetY + harfStrokeWidth; // STARTy.
            line[lineOffset + 14] = offsetX + harfStrokeWidth; // ENDx.
            line[lineOffset + 15] = offsetY + height - harfStrokeWidth; // ENDy.
        }
        return line;
    }
}
