/*
 * Draws a horizontal gradient bar with a round thumb and reports the color under the thumb. Seed
 * colors come from the default list, from a color array layout attribute, or from the three-seed
 * hue ramp built by setHueValueForBs, which takes precedence once set. getSeeds feeds both the
 * gradient built in onSizeChanged or changeBarColor and the interpolation in pickColor, so the
 * drawn bar and the reported color agree. Touch moves thumbX and onDraw clamps it. setHueValue and
 * setBsValue store one-shot pending values that the next onDraw turns into a thumb position and
 * then clears.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calnotor.R;

public class ColorSeekBar extends View {

	/**
	 * Shader for the bar; it stays null until onSizeChanged or changeBarColor runs.
	 */
	private LinearGradient colorGradient;
	private int[] colorSeeds = new int[] { Color.parseColor("#FF0000"), Color.parseColor("#FE4118"),
			Color.parseColor("#FF7F00"), Color.parseColor("#FFE600"), Color.parseColor("#99CF15"), Color.parseColor("#33A23D"),
			Color.parseColor("#008678"), Color.parseColor("#055D87"), Color.parseColor("#0F218B"), Color.parseColor("#281285"),
			Color.parseColor("#56007D"), Color.parseColor("#AD0000") };

	private int canvasHeight = 60;
	private int barHeight = 26;
	private RectF rectf;
	private Paint rectPaint;
	private Paint thumbBorderPaint;
	private Paint thumbPaint;

	private float paddingStart = 30;
	private float paddingEnd = 30;

	/**
	 * Starting thumb position in pixels; onDraw clamps it into the bar before it is drawn.
	 */
	private float thumbX = 16 + 8;
	private float thumbY;
	private float thumbBorder = 4;
	private float thumbRadius = 16;
	private float thumbBorderRadius;
	private int thumbBorderColor = 0xFF000000;

	private float barCornerRadius = 4;

	private float minThumbRadius;
	private float oldThumbRadius;
	private float oldThumbBorderRadius;

	private OnColorChangeListener colorChangeListener = null;
	private OnFinishColorChangListener onFinishColorChangListener = null;

	private float thumbHeight = 60;
	private RectF thumbBarRect = new RectF();
	private Paint thumbBarPaint = new Paint();
	private Paint shadowCirqlePaint = new Paint();
	/**
	 * Holds the black, full-hue and white seeds. Once non-null, getSeeds returns these instead of
	 * colorSeeds.
	 */
	private int[] bsColorSeeds;
	
	/**
	 * A value of -1 means nothing is pending; onDraw consumes a pending value once and then resets
	 * it.
	 */
	private float initialHueVal = -1;
	private float initialHueValForBs = -1;
	
	private float initialSaturationVal = -1;
	private float initialBrightnessVal = -1;

	public interface OnColorChangeListener {
		public void onColorChangeListener(int colorBarPosition);
	}

	public interface OnFinishColorChangListener {
		public void onColorChanged(int select);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public ColorSeekBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			// Attributes are read by index 0 to 5 of the styleable. recycle releases the array, so
			// it must come after the last read.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorSeekBar);
			int defaultColorArray = a.getResourceId(0, 0);
			if (defaultColorArray != 0) {
				colorSeeds = getColorsById(defaultColorArray);
			}

			barCornerRadius = a.getDimension(1, 8);
			barHeight = (int) a.getDimension(2, 26);
			thumbBorder = a.getDimension(3, 4);
			thumbBorderColor = a.getColor(4, 0xFF000000);
			thumbHeight = a.getDimension(5, 12);
			a.recycle();
		}

		rectf = new RectF();
		rectPaint = new Paint();
		thumbPaint = new Paint();
		thumbBorderPaint = new Paint();

		rectPaint.setAntiAlias(true);
		thumbPaint.setAntiAlias(true);
		thumbBorderPaint.setColor(thumbBorderColor);
		thumbBarPaint.setAntiAlias(true);

		minThumbRadius = 16;

		// barHeight / 2 is integer division. With the default barHeight of 26, 13 is below 16, so
		// thumbRadius is 16, thumbBorderRadius is 20, canvasHeight is 60 and thumbY is 30.
		if ((barHeight / 2) < minThumbRadius) {
			thumbRadius = minThumbRadius;
		} else {
			thumbRadius = barHeight/2;
		}
		thumbBorderRadius = thumbRadius + thumbBorder;

		canvasHeight = (int) (thumbBorderRadius + thumbBorderRadius + thumbBorderRadius);
		
		thumbY = canvasHeight / 2;
		oldThumbRadius = thumbRadius;
		oldThumbBorderRadius = thumbBorderRadius;
	}

	private int[] getColorsById(int id) {
		// In the layout preview the array is read as color strings. At run time each entry is
		// resolved as a color, with black for any entry that does not resolve.
		if (isInEditMode()) {
			String[] stringArray = getContext().getResources().getStringArray(id);
			int[] result = new int[stringArray.length];
			for (int i = 0; i < stringArray.length; i++) {
				result[i] = Color.parseColor(stringArray[i]);
			}
			return result;
		} else {
			TypedArray colors = getContext().getResources().obtainTypedArray(id);
			int[] result = new int[colors.length()];
			for (int i = 0; i < colors.length(); i++) {
				result[i] = colors.getColor(i, 0xFF000000);
			}
			colors.recycle();
			return result;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();

		// The bar rect is centered vertically in canvasHeight and spans the width between the
		// paddings.
		rectf.set(paddingStart, (canvasHeight / 2) - (barHeight / 2), width - paddingEnd, canvasHeight / 2 + barHeight / 2);

		if (canvas != null) {
			canvas.drawRoundRect(rectf, barCornerRadius, barCornerRadius, rectPaint);
			
			// Hue maps linearly onto the bar. With width 360 and paddings of 30, maxPosition is
			// 300, so hue 180 puts thumbX at 30 + 150 = 180.
			float maxPosition = width - paddingEnd - paddingStart;
			
			if (this.initialHueVal >= 0) {
				this.thumbX = paddingStart + maxPosition * this.initialHueVal / 360.0f;
				this.initialHueVal = -1;
			} else if (this.initialBrightnessVal >= 0 && this.initialSaturationVal >= 0) {
				// The left half of the bar goes from black to full hue by brightness, and the
				// right half from full hue to white as saturation falls. Brightness 0.5 lands at a
				// quarter of the bar, and brightness 1 with saturation 0 lands at the right end.
				// Clamping is skipped in the pass that applies a pending value.
				float unitMaxPosition = maxPosition /2;
				if (this.initialBrightnessVal < 1.0f) {
					this.thumbX = paddingStart + unitMaxPosition * this.initialBrightnessVal;
				} else {
					this.thumbX = paddingStart + unitMaxPosition * (this.initialBrightnessVal +1- this.initialSaturationVal);
				}
				
				this.initialBrightnessVal = -1;
				this.initialSaturationVal = -1;
			} else if (thumbX < paddingStart) {
				thumbX = paddingStart;
			} else if (thumbX > width - paddingEnd) {
				thumbX = width - paddingEnd;
			}
			
			// The thumb color is set here. getColor() computes the same color from the current
			// thumbX.
			int color = pickColor(thumbX, width);
			thumbPaint.setColor(color);
			thumbBarPaint.setColor(Color.WHITE);
			// A white bar 6 px wide and 4 px taller than the color bar at each end marks the thumb
			// line.
			thumbBarRect.set(thumbX - 3, (canvasHeight / 2) - (barHeight / 2) - 4, thumbX + 3, canvasHeight / 2 + barHeight / 2 + 4);
			canvas.drawRoundRect(thumbBarRect, 4, 4, thumbBarPaint);
			shadowCirqlePaint.setColor(Color.parseColor("#80000000"));
			// A blurred, translucent circle drawn 10 px below the thumb acts as its shadow. The
			// border circle is 2 px wider than the colored fill, and all three circles are sized
			// by thumbHeight, not thumbRadius.
			BlurMaskFilter maskFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
			shadowCirqlePaint.setMaskFilter(maskFilter);
			canvas.drawCircle(thumbX, (thumbY+10), thumbHeight, shadowCirqlePaint);
			canvas.drawCircle(thumbX, thumbY, thumbHeight +2, thumbBorderPaint);
			canvas.drawCircle(thumbX, thumbY, thumbHeight, thumbPaint);
		}
	}

	private int pickColor(float x, int width) {
		// p is the thumb's fraction of the padded span, and values outside 0 to 1 return the end
		// seeds. Example: with a span of 300, 12 seeds and x at the middle, p is 0.5 and pa is
		// 5.5, so seeds 5 and 6 are mixed half and half per channel. frame + 1 stays in range
		// because p is below 1 at this point.
		float p = (x - paddingStart) / (width - (paddingStart + paddingEnd));
		int[] seeds = getSeeds();
		// don't overflow
		if (p <= 0)
			return seeds[0];
		if (p >= 1)
			return seeds[seeds.length - 1];

		float pa = p * (seeds.length - 1);
		int frame = (int) pa;
		float pf = pa - frame;
		int a = seeds[frame], b = seeds[frame + 1];

		int r1 = Color.red(a);
		int g1 = Color.green(a);
		int b1 = Color.blue(a);
		int r2 = Color.red(b);
		int g2 = Color.green(b);
		int b2 = Color.blue(b);

		return Color.rgb(mix(r1, r2, pf), mix(g1, g2, pf), mix(b1, b2, pf));
	}

	/**
	 * Linear interpolation of one channel, rounded. Going from 0 to 255 at 0.5 gives 128.
	 */
	private int mix(int start, int end, Float pos) {
		return start + Math.round(pos * (end - start));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int[] seeds = getSeeds();
		// CLAMP holds the end colors outside the padded span, which matches pickColor's clamping
		// of p.
		colorGradient = new LinearGradient(paddingStart, 0, w - paddingEnd, 0, seeds, null, Shader.TileMode.CLAMP);
		rectPaint.setShader(colorGradient);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured height is always canvasHeight, whatever the parent offers.
		setMeasuredDimension(widthMeasureSpec, canvasHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event != null) {

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				
				// The raw touch x is stored unclamped. pickColor clamps the fraction, and the next
				// onDraw clamps thumbX.
				thumbX = event.getX();

				invalidate();
				// On every move the listener receives the picked color, not a position.
				if (colorChangeListener != null) {
					colorChangeListener.onColorChangeListener(getColor());
				}
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (onFinishColorChangListener != null) {
					onFinishColorChangListener.onColorChanged(getColor());
				}
			}
		}
		// Consuming every event, including ACTION_DOWN, keeps move and up events coming to this
		// view.
		return true;
	}

	/**
	 * 当颜色调换时
	 * @param pos 颜色位置 取值范围0-360
	 */
	public void setHueValue(int pos) {
		// The value is only stored. It is applied on the next onDraw, which this call does not
		// request.
		this.initialHueVal = pos;
	}
	
	/**
	 * 当颜色调换时
	 * @param bright 亮度 取值范围 0.0-1.0
	 * @param sat 饱和度 取值范围 0.0-1.0
	 */
	public void setBsValue(float bright, float sat) {
		// Both values must be non-negative to take effect, and a pending hue value takes priority
		// over them.
		this.initialBrightnessVal = bright;
		this.initialSaturationVal = sat;
	}
	
	/**
	 * 当颜色调换时
	 * @param hue hue 取值范围0-360
	 */
	public void setHueValueForBs(int hue) {
		// The seeds are black (value 0), the full-saturation hue, and white (saturation 0). A
		// first call before layout only fills them. Otherwise the gradient is also rebuilt and redrawn.
		boolean isCreate = false;
		if (bsColorSeeds == null) {
			isCreate = true;
			bsColorSeeds = new int[3];
		}
		this.initialHueValForBs = hue;
		float[] color = new float[3];
		color[0] = hue;
		color[1] = 1.0f;
		color[2] = 0.0f;
		int mColor1 = Color.HSVToColor(color);
		color[2] = 1.0f;
		int mColor2 = Color.HSVToColor(color);
		color[1] = 0.0f;
		int mColor3 = Color.HSVToColor(color);
		bsColorSeeds[0] = mColor1;
		bsColorSeeds[1] = mColor2;
		bsColorSeeds[2] = mColor3;
		if (!isCreate || this.getWidth() > 0) {
			this.changeBarColor();
			this.invalidate();
		}
	}
	
	/**
	 * Returns a copy, so callers cannot alter the stored seed arrays.
	 */
	private int[] getSeeds() {
		if (this.bsColorSeeds == null) {
			return this.colorSeeds.clone();
		} 
		else {
			if (this.bsColorSeeds.length > 0) {
				return this.bsColorSeeds.clone();
			}
			else {
				return this.colorSeeds.clone();
			}
		}
	}
	
	private void changeBarColor() {
		int[] seeds = getSeeds();
		// Rebuilds the shader for the current width after the seeds change.
		colorGradient = new LinearGradient(paddingStart, 0, this.getWidth() - paddingEnd, 0, seeds, null, Shader.TileMode.CLAMP);
		rectPaint.setShader(colorGradient);
	}
	
	private int getColor() {
		return pickColor(thumbX, getWidth());
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.colorChangeListener = listener;
	}

	public void setOnFinishColorChangListener(OnFinishColorChangListener listener) {
		this.onFinishColorChangListener = listener;
	}
}
