/*
 * A View that draws only a rounded-rectangle outline, stroked with a two-color linear gradient.
 * Width, radius, colors and angle are read once from R.styleable.GradientBorderView at
 * construction, with defaults scaled by density. onDraw builds a new gradient and Paint from these
 * fields on every draw. The setters only store values and do not call invalidate, so a change
 * shows at the next redraw.
 */
package com.pelvilia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.calnotor.R;

/**
 * グラデーションBorder表示用CustomView
 */
public class GradientBorderView extends View {

    /**
     * In degrees. At 270, sin is -1, so the gradient vector points straight up, and MIRROR makes
     * the colors run from startColor at the top edge to endColor at the bottom.
     */
    private static final float DEFAULT_ANGLE = 270;
    /**
     * In dp; initAttrs multiplies it by the display density, so a density of 3 gives 6 px.
     */
    private static final float DEFAULT_BORDER_WIDTH = 2;
    private static final float DEFAULT_BORDER_RADIUS = 4;
    private static final int DEFAULT_START_COLOR = Color.parseColor("#f43ab8");
    private static final int DEFAULT_END_COLOR = Color.parseColor("#ad27d4");

    private float borderWidth;
    private float borderRadius;
    private int startColor;
    private int endColor;
    private float angle;

    public GradientBorderView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public GradientBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    /**
     * The one-argument constructor passes null attrs, so only theme values and the defaults below
     * apply.
     */
    void initAttrs(Context context, AttributeSet attrs) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.GradientBorderView);
        borderWidth = typedArray.getDimension(R.styleable.
                GradientBorderView_gbvBorderWidth, DEFAULT_BORDER_WIDTH * density);
        angle = typedArray.getFloat(R.styleable.GradientBorderView_gbvAngle, DEFAULT_ANGLE);

        startColor = typedArray.getColor(R.styleable.GradientBorderView_gbvStartColor, DEFAULT_START_COLOR);
        endColor = typedArray.getColor(R.styleable.GradientBorderView_gbvEndColor, DEFAULT_END_COLOR);
        borderRadius = typedArray.getDimension(R.styleable.GradientBorderView_gbvBorderRadius, DEFAULT_BORDER_RADIUS * density);
        // Values are copied into fields first, because the TypedArray must not be used after
        // recycle.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Using the longer side makes one gradient period span the whole view in either
        // orientation.
        int length = Math.max(w, h);
        double rad = Math.toRadians((double) angle);
        double xLength = length * Math.cos(rad);
        double yLength = length * Math.sin(rad);
        LinearGradient gradient = new LinearGradient(0F, 0F, (float) xLength, (float) yLength,
                startColor, endColor, Shader.TileMode.MIRROR);

        Paint paint = new Paint();
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);

        // The stroke is centered on the path, so insetting by half the width keeps it inside the
        // bounds. For example, a width of 6 and a radius of 12 give a 3 px inset and a corner
        // radius of 9, so the outer edge of each corner keeps a radius of 12.
        float adjArc = borderWidth / 2;
        float rx = borderRadius - adjArc;
        float ry = borderRadius - adjArc;

        canvas.drawRoundRect(adjArc, adjArc, w - adjArc, h - adjArc, rx, ry, paint);
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * No invalidate is called here; the new width is drawn only when the view next redraws.
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
    }

    public int getStartColor() {
        return startColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}
