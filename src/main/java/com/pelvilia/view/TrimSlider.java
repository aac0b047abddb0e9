package com.pelvilia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.calnotor.R;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.view.utils.PixelUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

/**
 * Widget that lets users select a minimum, maximum and current value in order to trim or cut video.
 * A long press on a thumb switches the widget into expanded mode.
 * Generic parameterized type HAS to be a subclass of Number (ex. Integer, Float)
 */
@SuppressLint("ClickableViewAccessibility")
public class TrimSlider<NumberType extends Number> extends AppCompatImageView {

    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private double normalizedCurValue = 0d;

    public static final Integer DEFAULT_MINIMUM = 0;
    public static final Integer DEFAULT_CURIMUM = DEFAULT_MINIMUM;
    public static final Integer DEFAULT_MAXIMUM = 100;
    public static final int ACTIVE_COLOR = Color.argb(0xFF, 51, 181, 229);

    private NumberType absoluteMinValue, absoluteCurValue, absoluteMaxValue;
    private double absoluteMinValuePrim, absoluteCurValuePrim, absoluteMaxValuePrim;
    private NumberTypeEnum numberType;

    private VideoTrimType mVideoTrimType;

    private float mBarHeight;
    private float mInternalPad;

    private int mActiveColor;
    private int mDefaultColor;
    private int mDistanceToTop;

    private boolean mIsDragging;
    private boolean mIsExpanded;
    private boolean mActivateOnDefaultValues;

    public static final int NUMBER_IFRAMES = 8;
    public static final int NUMBER_IFRAMES_EXPAND_RATIO = 3;

    public static final int HEIGHT_IN_DP = 30;

    private Thumb pressedThumb = null;
    private Thumb pressedThumbSecondary = null;
    private boolean notifyWhileDragging = true;
    private OnChangeListener<NumberType> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Marks that no pointer is being tracked yet.
     */
    public static final int INVALID_POINTER_ID = 255;
    public static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;

    private float mDownMotionX;
    private int mActivePointerId = INVALID_POINTER_ID;
    private int mScaledTouchSlop;
    private float mThumbHalfHeightMax;
    private boolean mAlwaysActive;
    private boolean mShowTextAboveThumbs;
    private float padding;
    private RectF mRect;
    /**
     * Indexed by Thumb ordinal. Hiding MIN or MAX also lifts the limit that thumb puts on the
     * other.
     */
    private boolean[] mThumbVisible = new boolean[]{true, true, true};
    private static final int INITIAL_PADDING_IN_DP = 16;
    private Bitmap[] thumbImages;
    private Float[] mThumbWidths;
    private Float[] mThumbHalfHeights;
    private int mTextSize;
    private int mTextOffset;
    private static final int DEFAULT_TEXT_SIZE_IN_DP = 14;
    private int mTextAboveThumbsColor;
    private float mPrevMotionX;
    private static final int DEFAULT_TEXT_DISTANCE_TO_TOP_IN_DP = 8;
    private static final int DEFAULT_TEXT_DISTANCE_TO_BUTTON_IN_DP = 8;
    private static final int LINE_HEIGHT_IN_DP = 44;
    public static final int TEXT_LATERAL_PADDING_IN_DP = 3;
    GestureDetector mGestureDetector;
    private static final int ALPHA_SHADOW = 178;

    /**
     * Instantiates a new Trim slider.
     *
     * @param context the context
     */
    public TrimSlider(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Instantiates a new Trim slider.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TrimSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Instantiates a new Trim slider.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public TrimSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("unchecked")
    private NumberType extractNumericValueFromAttributes(TypedArray a, int attribute, int defaultValue) {
        TypedValue tv = a.peekValue(attribute);
        if (tv == null) {
            return (NumberType) Integer.valueOf(defaultValue);
        }

        // Float attributes give Float, and everything else, including a missing attribute, gives
        // Integer. The class of the min attribute then decides the class of every reported value.
        return tv.type == TypedValue.TYPE_FLOAT
                ? (NumberType) Float.valueOf(a.getFloat(attribute, defaultValue))
                : (NumberType) Integer.valueOf(a.getInteger(attribute, defaultValue));
    }

    private void init(Context context, AttributeSet attrs) {
        mVideoTrimType = VideoTrimType.TRIMMING;

        for (Thumb th : Thumb.values()) {
            setThumbVisible(th, true);
        }

        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                        // Keeps the thumb held since ACTION_DOWN. A long press while no thumb is
                        // held leaves the slider not expanded.
                        if (pressedThumb != null) {
                            mIsExpanded = true;
                            if (listener != null) {
                                listener.onStartTrackingTouchLonged(TrimSlider.this, pressedThumb, mIsExpanded);
                            }
                        }
                    }
                });

        if (attrs == null) {
            setRangeToDefaultValues();
            mInternalPad = PixelUtil.dpToPx(context, INITIAL_PADDING_IN_DP);
            mBarHeight = PixelUtil.dpToPx(context, LINE_HEIGHT_IN_DP);
            mActiveColor = ACTIVE_COLOR;
            mDefaultColor = Color.GRAY;
            mAlwaysActive = false;
            mShowTextAboveThumbs = true;
            mTextAboveThumbsColor = Color.WHITE;
            mActivateOnDefaultValues = false;
        } else {
            // The attributes come from the RangeSeekBar styleable. The TypedArray is recycled even
            // if reading throws.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);
            try {
                setRangeValues(
                        extractNumericValueFromAttributes(a,
                                R.styleable.RangeSeekBar_absoluteMinValue,
                                DEFAULT_MINIMUM),
                        extractNumericValueFromAttributes(a,
                                R.styleable.RangeSeekBar_absoluteCurValue,
                                DEFAULT_CURIMUM),
                        extractNumericValueFromAttributes(a,
                                R.styleable.RangeSeekBar_absoluteMaxValue,
                                DEFAULT_MAXIMUM));
                mShowTextAboveThumbs = a.getBoolean(R.styleable.RangeSeekBar_valuesAboveThumbs, false);
                mTextAboveThumbsColor = a.getColor(R.styleable.RangeSeekBar_textAboveThumbsColor, Color.WHITE);
                mInternalPad = a.getDimensionPixelSize(R.styleable.RangeSeekBar_internalPadding,
                        PixelUtil.dpToPx(context, INITIAL_PADDING_IN_DP));
                mBarHeight = a.getDimensionPixelSize(R.styleable.RangeSeekBar_barHeight,
                        PixelUtil.dpToPx(context, LINE_HEIGHT_IN_DP));
                mActiveColor = a.getColor(R.styleable.RangeSeekBar_activeColor, ACTIVE_COLOR);
                mDefaultColor = a.getColor(R.styleable.RangeSeekBar_defaultColor, Color.GRAY);
                mAlwaysActive = a.getBoolean(R.styleable.RangeSeekBar_alwaysActive, false);
                mActivateOnDefaultValues = a.getBoolean(R.styleable.RangeSeekBar_activateOnDefaultValues, false);
            } finally {
                a.recycle();
            }
        }

        // Bitmap order must follow Thumb ordinals MIN, CUR, MAX, because every lookup indexes
        // these arrays by ordinal.
        thumbImages = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.mipmap.trimming_left_handle),
                BitmapFactory.decodeResource(getResources(), R.mipmap.trimming_center_handle),
                BitmapFactory.decodeResource(getResources(), R.mipmap.trimming_right_handle)
        };

        mThumbWidths = new Float[]{
                (float) thumbImages[Thumb.MIN.ordinal()].getWidth(),
                (float) thumbImages[Thumb.CUR.ordinal()].getWidth(),
                (float) thumbImages[Thumb.MAX.ordinal()].getWidth()
        };

        mThumbHalfHeights = new Float[]{
                0.5f * thumbImages[Thumb.MIN.ordinal()].getHeight(),
                0.5f * thumbImages[Thumb.CUR.ordinal()].getHeight(),
                0.5f * thumbImages[Thumb.MAX.ordinal()].getHeight()
        };

        mThumbHalfHeightMax = Collections.max(Arrays.asList(mThumbHalfHeights));

        // make sure absolute min, curr, max are set
        setValuePrimAndNumberType();

        mTextSize = PixelUtil.dpToPx(context, DEFAULT_TEXT_SIZE_IN_DP);
        mDistanceToTop = PixelUtil.dpToPx(context, DEFAULT_TEXT_DISTANCE_TO_TOP_IN_DP);

        // This is 14 + 8 + 8 = 30 dp of text area above the thumbs, or none when labels are off.
        mTextOffset = mShowTextAboveThumbs
                ? mTextSize + PixelUtil.dpToPx(context, DEFAULT_TEXT_DISTANCE_TO_BUTTON_IN_DP) + mDistanceToTop
                : 0;

        // At construction the view has no size and padding is still 0, so this rect is empty
        // horizontally until onDraw sets its left and right edges.
        mRect = new RectF(
                padding,
                mTextOffset + mThumbHalfHeightMax - (mBarHeight / 2),
                getWidth() - padding,
                mTextOffset + mThumbHalfHeightMax + (mBarHeight / 2)
        );

        setFocusable(true);
        setFocusableInTouchMode(true);
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public int getPaddingTop() {
        // This is the top of the bar, which sits vertically centered on the tallest thumb below
        // the text area.
        return (int) (mTextOffset + mThumbHalfHeightMax - (mBarHeight / 2));
    }

    /**
     * Gets padding left not expanded.
     *
     * @return the padding left not expanded
     */
    public int getPaddingLeftNotExpanded() {
        // Counts only the MIN bitmap width, while onDraw pads each side by the wider of MIN and
        // MAX.
        return (int) (mInternalPad + (mThumbWidths[Thumb.MIN.ordinal()]));
    }

    /**
     * Gets padding left expanded.
     *
     * @return the padding left expanded
     */
    public int getPaddingLeftExpanded() {
        return 0;
    }

    @Override
    public int getPaddingLeft() {
        return (int) (padding);
    }

    /**
     * Gets padding right not expanded.
     *
     * @return the padding right not expanded
     */
    public int getPaddingRightNotExpanded() {
        return (int) (mInternalPad + (mThumbWidths[Thumb.MAX.ordinal()]));
    }

    /**
     * Gets padding right expanded.
     *
     * @return the padding right expanded
     */
    public int getPaddingRightExpanded() {
        return 0;
    }

    @Override
    public int getPaddingRight() {
        return (int) (padding);
    }

    /**
     * Gets bar width not expanded.
     *
     * @return the bar width not expanded
     */
    public int getBarWidthNotExpanded() {
        return (getWidth() - (getPaddingLeftNotExpanded() + getPaddingRightNotExpanded()));
    }

    /**
     * Gets bar width expanded.
     *
     * @return the bar width expanded
     */
    public int getBarWidthExpanded() {
        return (getWidth());
    }

    /**
     * Gets bar width.
     *
     * @return the bar width
     */
    public int getBarWidth() {
        return (int) (getWidth() - (padding * 2));
    }

    /**
     * Gets bar height.
     *
     * @return the bar height
     */
    public int getBarHeight() {
        return (int) (mBarHeight);
    }

    /**
     * Is expanded boolean.
     *
     * @return the boolean
     */
    public boolean isExpanded() {
        return mIsExpanded;
    }

    /**
     * Sets the absolute range and the current value. The selected min and max are reset to the range edges.
     *
     * @param absoluteMinValue New absolute minimum value. Cannot be null. Must be a number.
     */
    public void setRangeValues(NumberType absoluteMinValue, NumberType absoluteCurValue, NumberType absoluteMaxValue) {
        normalizedMinValue = 0d;
        normalizedCurValue = 0d;
        normalizedMaxValue = 1d;

        this.absoluteMinValue = absoluteMinValue;
        this.absoluteCurValue = absoluteCurValue;
        this.absoluteMaxValue = absoluteMaxValue;

        setValuePrimAndNumberType();

        // This must come after setValuePrimAndNumberType, because valueToNormalized divides by the
        // new min..max span.
        normalizedCurValue = valueToNormalized(absoluteCurValue);
    }

    /**
     * Sets the absolute range, keeping the currently selected current value.
     *
     * @param absoluteMinValue New absolute minimum value. Cannot be null. Must be a number.
     */
    public void setRangeValues(NumberType absoluteMinValue, NumberType absoluteMaxValue) {
        // getSelectedCurValue is evaluated under the old range before the reset, so the absolute
        // value is kept, not the fraction. For example, 0.5 of 0..100 gives 50, which becomes 0.25
        // of a new 0..200 range.
        setRangeValues(absoluteMinValue, getSelectedCurValue(), absoluteMaxValue);
    }

    @SuppressWarnings("unchecked")
    private void setRangeToDefaultValues() {
        this.absoluteMinValue = (NumberType) DEFAULT_MINIMUM;
        this.absoluteCurValue = (NumberType) DEFAULT_CURIMUM;
        this.absoluteMaxValue = (NumberType) DEFAULT_MAXIMUM;
        setValuePrimAndNumberType();
    }

    private void setValuePrimAndNumberType() {
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteCurValuePrim = absoluteCurValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        // The number class is taken from absoluteMinValue alone. Every value handed out later uses
        // that class, even if cur or max were given as another class.
        numberType = NumberTypeEnum.fromNumber(absoluteMinValue);
    }

    /**
     * Resets the selected values to the absolute min, current and max values.
     */
    public void resetSelectedValues() {
        // Sets min, then cur, then max, which fires three onValueSet calls. Min goes to 0 before
        // max goes to 1, so neither clamp interferes.
        setSelectedMinValue(absoluteMinValue);
        setSelectedCurValue(absoluteCurValue);
        setSelectedMaxValue(absoluteMaxValue);
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is true.
     *
     * @return the notify while dragging
     */
    public boolean isNotifyWhileDragging() {
        return notifyWhileDragging;
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is true.
     *
     * @param flag the notify while dragging
     */
    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    /**
     * Returns the absolute minimum value of the range that has been set at
     * construction time.
     *
     * @return The absolute minimum value of the range.
     */
    public NumberType getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Gets absolute cur value.
     *
     * @return the absolute cur value
     */
    public NumberType getAbsoluteCurValue() {
        return absoluteCurValue;
    }

    /**
     * Returns the absolute maximum value of the range that has been set at
     * construction time.
     *
     * @return The absolute maximum value of the range.
     */
    public NumberType getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Returns the currently selected min value.
     *
     * @return The currently selected min value.
     */
    public NumberType getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    /**
     * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the minimum currently selected value to.
     */
    public void setSelectedMinValue(NumberType value) {
        // onValueSet fires with the raw value before it is normalized and clamped, so the listener
        // may see a value outside the range.
        if (listener != null) {
            listener.onValueSet(this, Thumb.MIN, value);
        }

        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero
        // when normalizing.
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Returns the currently selected current value.
     *
     * @return The currently selected current value.
     */
    public NumberType getSelectedCurValue() {
        return normalizedToValue(normalizedCurValue);
    }

    /**
     * Sets the currently selected current value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the current selected value to.
     */
    public void setSelectedCurValue(NumberType value) {
        if (listener != null) {
            listener.onValueSet(this, Thumb.CUR, value);
        }

        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero
        // when normalizing.
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            setNormalizedCurValue(0d);
        } else {
            setNormalizedCurValue(valueToNormalized(value));
        }
    }

    /**
     * Returns the currently selected max value.
     *
     * @return The currently selected max value.
     */
    public NumberType getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the maximum currently selected value to.
     */
    public void setSelectedMaxValue(NumberType value) {
        if (listener != null) {
            listener.onValueSet(this, Thumb.MAX, value);
        }

        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero
        // when normalizing.
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            setNormalizedMaxValue(0d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Gets selected value based on pressed thumb.
     *
     * @param thumb the thumb
     * @return its value
     */
    public NumberType getSelectedValue(Thumb thumb) {
        switch (thumb) {
            case MIN:
                return getSelectedMinValue();
            case CUR:
                return getSelectedCurValue();
            default:
                return getSelectedMaxValue();
        }
    }

    /**
     * Register listener.
     *
     * @param listener The listener for range seek bar changes.
     */
    public void setOnRangeSeekBarChangeListener(OnChangeListener<NumberType> listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        // Long presses are only detected while not expanded. ACTION_UP and ACTION_CANCEL are what
        // clear the expanded state.
        if (!this.mIsExpanded) {
            mGestureDetector.onTouchEvent(ev);
        }

        int pointerIndex;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // initial down press
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                pointerIndex = ev.findPointerIndex(mActivePointerId);
                mDownMotionX = ev.getX(pointerIndex);
                // A down that misses every thumb still falls through to return true, so the rest
                // of the gesture keeps arriving here.
                pressedThumb = evalPressedThumb(mDownMotionX);

                // Only handle thumb presses.
                if (pressedThumb == null) {
                    break;
                }
                setPressed(true);
                invalidate();
                onStartTrackingTouch();
                // For MIN and MAX, the thumb jumps straight to the touch x on down.
                trackTouchEvent(ev);
                // Stops a scrolling parent from taking over the gesture once a thumb is held.
                attemptClaimDrag();
                if (listener != null) {
                    listener.onStartTrackingTouch(this, pressedThumb, mIsExpanded, true);
                }
                pressedThumbSecondary = null;
                mPrevMotionX = mDownMotionX;

                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);

                    if (mIsDragging) {
                        trackTouchEvent(ev);
                    } else if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
                        setPressed(true);
                        invalidate();
                        onStartTrackingTouch();
                        trackTouchEvent(ev);
                        attemptClaimDrag();
                    }

                    Thumb endTrackingThumb = null;
                    // When an end thumb is dragged towards CUR and has reached or passed it, CUR
                    // is attached as a secondary thumb and reported with isPrimary false. The
                    // widget does not move CUR itself; it only tells the listener. The comparison
                    // uses intValue, so float values such as 3.7 and 3.2 count as equal.
                    if (pressedThumbSecondary == null) {
                        switch (pressedThumb) {
                            case MIN:
                                if (isThumbVisible(Thumb.CUR) && mPrevMotionX < x && getSelectedCurValue().intValue() <= getSelectedMinValue().intValue()) {
                                    pressedThumbSecondary = Thumb.CUR;
                                }
                                break;
                            case MAX:
                                if (isThumbVisible(Thumb.CUR) && x < mPrevMotionX && getSelectedMaxValue().intValue() <= getSelectedCurValue().intValue()) {
                                    pressedThumbSecondary = Thumb.CUR;
                                }
                                break;
                        }
                        if (null != pressedThumbSecondary && listener != null) {
                            listener.onStartTrackingTouch(this, pressedThumbSecondary, mIsExpanded, false);
                        }
                    } else {
                        // The secondary thumb is released as soon as the drag reverses direction,
                        // judged against the x of the previous move event.
                        switch (pressedThumb) {
                            case MIN:
                                if (x < mPrevMotionX) {
                                    endTrackingThumb = pressedThumbSecondary;
                                    pressedThumbSecondary = null;
                                }
                                break;
                            case MAX:
                                if (mPrevMotionX < x) {
                                    endTrackingThumb = pressedThumbSecondary;
                                    pressedThumbSecondary = null;
                                }
                                break;
                        }
                    }

                    if (listener != null) {
                        if (notifyWhileDragging) {
                            if (pressedThumb == Thumb.CUR) {
                                // For the CUR thumb the listener's return value becomes the new
                                // current value and passes through setSelectedCurValue, which
                                // fires onValueSet again. trackTouchEvent never moves CUR, so with
                                // no listener, or with notifyWhileDragging off, dragging CUR
                                // leaves its value unchanged. For MIN and MAX the returned value
                                // is ignored.
                                setSelectedCurValue(listener.onValueChanged(this, pressedThumb, normalizedToValue(screenToNormalized(x))));
                            } else {
                                listener.onValueChanged(this, pressedThumb, getSelectedValue(pressedThumb));
                            }
                        }
                        if (endTrackingThumb != null && null == pressedThumbSecondary) {
                            listener.onEndTrackingTouch(this, endTrackingThumb, mIsExpanded, false);
                        }
                    }
                    // Kept for the next move's direction test and reset to 0 on up or cancel.
                    mPrevMotionX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {

                    if (mIsDragging) {
                        trackTouchEvent(ev);
                        onStopTrackingTouch();
                        setPressed(false);
                    } else {
                        // Touch up when we never crossed the touch slop threshold should be interpreted as a tap-seek to that location.
                        onStartTrackingTouch();
                        trackTouchEvent(ev);
                        onStopTrackingTouch();
                    }

                    if (listener != null) {
                        // When updates during dragging are off, the final values are reported once
                        // here, first for the primary thumb and then for the secondary.
                        if (!notifyWhileDragging) {
                            listener.onValueChanged(this, pressedThumb, getSelectedValue(pressedThumb));
                            if (pressedThumbSecondary != null) {
                                listener.onValueChanged(this, pressedThumbSecondary, getSelectedValue(pressedThumbSecondary));
                            }
                        }
                        // End callbacks come secondary first, then primary, and the long-press end
                        // comes after both. ACTION_CANCEL keeps the same order.
                        if (null != pressedThumbSecondary) {
                            listener.onEndTrackingTouch(this, pressedThumbSecondary, mIsExpanded, false);
                        }
                        listener.onEndTrackingTouch(this, pressedThumb, mIsExpanded, true);
                    }

                    if (mIsExpanded) {
                        if (listener != null) {
                            listener.onEndTrackingTouchLonged(this, pressedThumb, mIsExpanded);
                        }
                        mIsExpanded = false;
                    }

                    pressedThumb = null;
                    pressedThumbSecondary = null;

                    mPrevMotionX = 0;

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest pointer becomes the active one and its x becomes the new slop
                // reference.
                final int index = ev.getActionIndex();
                mDownMotionX = ev.getX(index);
                mActivePointerId = ev.getPointerId(index);
                invalidate();
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {

                    // Cancel does not track the last event, so values stay where the last move
                    // left them.
                    if (mIsDragging) {
                        onStopTrackingTouch();
                        setPressed(false);
                    }

                    if (listener != null) {
                        if (pressedThumbSecondary != null) {
                            listener.onEndTrackingTouch(this, pressedThumbSecondary, mIsExpanded, false);
                        }
                        listener.onEndTrackingTouch(this, pressedThumb, mIsExpanded, true);
                    }

                    if (mIsExpanded) {
                        if (listener != null) {
                            listener.onEndTrackingTouchLonged(this, pressedThumb, mIsExpanded);
                        }
                        mIsExpanded = false;
                    }

                    pressedThumb = null;
                    pressedThumbSecondary = null;

                    mPrevMotionX = 0;

                    invalidate();
                }
                break;
        }
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // Extracts the index of the pointer that went up, using the same mask and shift that
        // MotionEvent uses.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >>
                ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // Falls back to pointer index 0 or 1, whichever did not go up. With more than two
            // pointers, only those two are considered.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mDownMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        final float x = event.getX(event.findPointerIndex(mActivePointerId));

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(screenToNormalized(x));
        } else if (Thumb.CUR.equals(pressedThumb)) {
            // the current thumb is moved through the listener in onTouchEvent
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(screenToNormalized(x));
        }
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    void onStartTrackingTouch() {
        mIsDragging = true;
    }

    /**
     * This is called when the user either releases his touch or the touch is canceled.
     */
    void onStopTrackingTouch() {
        mIsDragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        // An UNSPECIFIED width falls back to a fixed 200 px.
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Height of the thumbs plus the text above them
        int height = (int) mThumbHalfHeightMax * 2 + (mShowTextAboveThumbs ? PixelUtil.dpToPx(getContext(), HEIGHT_IN_DP) : 0);
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            // Under AT_MOST or EXACTLY the height can only shrink from the computed value, never
            // grow.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    public double getExpandedRangeRatio() {
        int width = getWidth();
        float paddingLeftRight = mInternalPad + Math.max(mThumbWidths[Thumb.MIN.ordinal()], mThumbWidths[Thumb.MAX.ordinal()]);
        double widthWithPadding = (width - (paddingLeftRight * 2));
        // For example, width 1000 with a side padding of 50 gives 1000 / 900, about 1.11. If the
        // padding takes up the whole width, the double division yields Infinity, and it yields a
        // negative ratio when the padding is wider still.
        return (width / widthWithPadding);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setTextSize(mTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mDefaultColor);
        paint.setAntiAlias(true);

        // Padding is recomputed only here. getPaddingLeft, getPaddingRight, getBarWidth and the
        // screen conversions all use the value from the last draw. In expanded mode the bar spans
        // the full width.
        if (mIsExpanded) {
            padding = 0;
        } else {
            padding = mInternalPad + Math.max(mThumbWidths[Thumb.MIN.ordinal()], mThumbWidths[Thumb.MAX.ordinal()]);
        }

        mRect.left = padding;
        mRect.right = getWidth() - padding;

        final int colorToUseForButtonsAndHighlightedLine = !mAlwaysActive && !mActivateOnDefaultValues
                ? mDefaultColor
                : mActiveColor;

        mRect.left = normalizedToScreen(normalizedMinValue);
        mRect.right = normalizedToScreen(normalizedMaxValue);
        paint.setColor(colorToUseForButtonsAndHighlightedLine);

        // CUT darkens the span between MIN and MAX. TRIMMING instead darkens the spans outside
        // them, inside drawThumb.
        if (VideoTrimType.CUT == mVideoTrimType) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAlpha(ALPHA_SHADOW);

            float paddingLeft = normalizedToScreen(normalizedMinValue);
            float paddingTop = mTextOffset + (mThumbHalfHeightMax - mThumbHalfHeights[0]);
            float paddingRight = normalizedToScreen(normalizedMaxValue);
            float paddingBottom = paddingTop + (2 * mThumbHalfHeights[0]);
            canvas.drawRect(paddingLeft, paddingTop, paddingRight, paddingBottom, paint);
        }

        // draw seek bar minimum thumb
        if (isThumbVisible(Thumb.MIN)) {
            drawThumb(canvas, Thumb.MIN, normalizedToScreen(normalizedMinValue));
        }

        // draw seek bar maximum thumb
        if (isThumbVisible(Thumb.MAX)) {
            drawThumb(canvas, Thumb.MAX, normalizedToScreen(normalizedMaxValue));
        }

        // draw seek bar current thumb
        if (isThumbVisible(Thumb.CUR)) {
            drawThumb(canvas, Thumb.CUR, normalizedToScreen(normalizedCurValue));
        }

        // draw the values above the thumbs
        if (mShowTextAboveThumbs) {
            paint.setTextSize(mTextSize);
            paint.setColor(mTextAboveThumbsColor);
            final int paddingBetweenThumbAndLabel = PixelUtil.dpToPx(getContext(), TEXT_LATERAL_PADDING_IN_DP);

            // Draw the text on top of the low value
            final String minNum = String.valueOf(getSelectedMinValue());
            // Draw the text on top of the current value
            final String curNum = String.valueOf(getSelectedCurValue());
            // Draw the text on top of the high value
            final String maxNum = String.valueOf(getSelectedMaxValue());
            final float minMaxTextWidth = paint.measureText(minNum);
            final float curTextWidth = paint.measureText(curNum) + paddingBetweenThumbAndLabel;
            final float maxTextWidth = paint.measureText(maxNum) + paddingBetweenThumbAndLabel;
            // Each label's x is its thumb's coordinate minus half of its text width plus the
            // lateral padding. The cur and max widths already include that padding.
            canvas.drawText(minNum, normalizedToScreen(normalizedMinValue) - (minMaxTextWidth + paddingBetweenThumbAndLabel) * .5f, mDistanceToTop + mTextSize, paint);
            canvas.drawText(curNum, normalizedToScreen(normalizedCurValue) - (curTextWidth * .5f), mDistanceToTop + mTextSize, paint);
            canvas.drawText(maxNum, normalizedToScreen(normalizedMaxValue) - (maxTextWidth * .5f), mDistanceToTop + mTextSize, paint);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        // Keys must match onRestoreInstanceState. Values are stored as 0..1 fractions of whatever
        // range is set when they are restored.
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("CUR", normalizedCurValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Assumes the parcel is the Bundle built by onSaveInstanceState.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedCurValue = bundle.getDouble("CUR");
        normalizedMaxValue = bundle.getDouble("MAX");
    }


    /**
     * Set the color of the text displayed above the thumb buttons.
     *
     * @param color the wanted color in the format <code>#AARRGGBB</code> (with alpha, red, green, blue)
     */
    public void setTextAboveThumbsColor(final int color) {
        mTextAboveThumbsColor = color;
        invalidate();
    }

    /**
     * Set the color of the text displayed above the thumb buttons.
     *
     * @param colorResource the wanted color as a resource
     */
    public void setTextAboveThumbsColorResource(final int colorResource) {
        setTextAboveThumbsColor(getResources().getColor(colorResource));
    }

    /**
     * Shows or hides the given thumb.
     *
     * @param index {@link Thumb#MIN}, or {@link Thumb#CUR}, or {@link Thumb#MAX}
     */
    public void setThumbVisible(Thumb index, boolean visible) {
        mThumbVisible[index.ordinal()] = visible;
    }

    public boolean isThumbVisible(Thumb index) {
        return mThumbVisible[index.ordinal()];
    }

    private void drawThumb(Canvas canvas, Thumb thumb, float screenCoord) {
        float leftValue;
        int thumbToDraw;

        // In CUT mode the MIN and MAX bitmaps are swapped. The offsets below use the width of the
        // bitmap actually drawn.
        if (VideoTrimType.CUT == mVideoTrimType) {
            if (thumb == Thumb.MIN) {
                thumbToDraw = Thumb.MAX.ordinal();
            } else if (thumb == Thumb.MAX) {
                thumbToDraw = Thumb.MIN.ordinal();
            } else {
                thumbToDraw = Thumb.CUR.ordinal();
            }
        } else {
            thumbToDraw = thumb.ordinal();
        }

        switch (thumb) {
            case MIN:
                // MIN is drawn with its right edge on its coordinate, MAX with its left edge on
                // it, and CUR centered. The MIN shadow runs from the bar start up to the MIN
                // bitmap's left edge.
                leftValue = -mThumbWidths[thumbToDraw];

                if (VideoTrimType.CUT != mVideoTrimType) {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(ALPHA_SHADOW);

                    float paddingLeft = padding;
                    float paddingTop = mTextOffset + (mThumbHalfHeightMax - mThumbHalfHeights[thumbToDraw]);
                    float paddingRight = screenCoord + leftValue;
                    float paddingBottom = paddingTop + (2 * mThumbHalfHeights[thumbToDraw]);
                    canvas.drawRect(paddingLeft, paddingTop, paddingRight, paddingBottom, paint);
                }
                break;
            case MAX:
                leftValue = 0;

                if (VideoTrimType.CUT != mVideoTrimType) {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(ALPHA_SHADOW);

                    // The MAX shadow starts just past the MAX bitmap's right edge and runs to the
                    // bar end.
                    float paddingLeft = screenCoord + leftValue + mThumbWidths[thumbToDraw];
                    float paddingTop = mTextOffset + (mThumbHalfHeightMax - mThumbHalfHeights[thumbToDraw]);
                    float paddingRight = getWidth() - padding;
                    float paddingBottom = paddingTop + (2 * mThumbHalfHeights[thumbToDraw]);
                    canvas.drawRect(paddingLeft, paddingTop, paddingRight, paddingBottom, paint);
                }
                break;
            default:
                leftValue = -mThumbWidths[thumbToDraw] / 2;
                break;
        }

        // The Paint locals above are scoped to their if blocks, so this draws with the shared
        // field paint.
        canvas.drawBitmap(thumbImages[thumbToDraw],
                screenCoord + leftValue,
                mTextOffset + (mThumbHalfHeightMax - mThumbHalfHeights[thumbToDraw]),
                paint);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb evalPressedThumb(float touchX) {
        Thumb result = null;

        // A result of -1 means the thumb is hidden or out of reach, so only non-negative distances
        // below count as hits.
        float minThumbDistance = getThumbDistanceInRange(touchX, Thumb.MIN, normalizedMinValue);
        float curThumbDistance = getThumbDistanceInRange(touchX, Thumb.CUR, normalizedCurValue);
        float maxThumbDistance = getThumbDistanceInRange(touchX, Thumb.MAX, normalizedMaxValue);

        // Touch zone covered by min and max thumbs.
        if (minThumbDistance >= 0 && maxThumbDistance >= 0) {
            if (minThumbDistance == maxThumbDistance) {
                // Decide which thumb to drag by the touch event's relative x value.
                double normalizedX = screenToNormalized(touchX);
                // With equal distances, MIN and MAX sit at the same spot. A touch left of them
                // takes MIN and any other touch takes MAX, so the pair can be pulled apart in
                // either direction.
                result = (normalizedX - normalizedMinValue) < 0 ? Thumb.MIN : Thumb.MAX;
            } else {
                result = minThumbDistance < maxThumbDistance ? Thumb.MIN : Thumb.MAX;
            }
        } else if (minThumbDistance >= 0 && curThumbDistance >= 0) {
            result = Thumb.MIN;
        } else if (curThumbDistance >= 0 && maxThumbDistance >= 0) {
            result = Thumb.MAX;
        } else if (curThumbDistance >= 0) {
            result = Thumb.CUR;
        } else if (maxThumbDistance >= 0) {
            result = Thumb.MAX;
        } else if (minThumbDistance >= 0) {
            result = Thumb.MIN;
        }

        return result;
    }

    private float getThumbDistanceInRange(float touchX, Thumb pressedThumb, double normalizedThumbValue) {
        float distance = Math.abs(touchX - normalizedToScreen(normalizedThumbValue));
        // The reach is the width of the first bitmap for every thumb, measured from the thumb's
        // anchor coordinate, not from the bitmap's center.
        if (!isThumbVisible(pressedThumb) || distance > mThumbWidths[0]) {
            return -1;
        } else {
            return distance;
        }
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized min value to set.
     */
    private void setNormalizedMinValue(double value) {
        // Keeps 0 <= min <= max while MAX is visible, or 0 <= min <= 1 otherwise. For example,
        // with max 0.6 a value of 0.8 becomes 0.6.
        normalizedMinValue = Math.max(0d, Math.min(
                (isThumbVisible(Thumb.MAX) ? normalizedMaxValue : 1d), value));
        invalidate();
    }

    public double getNormalizedMinValue() {
        return normalizedMinValue;
    }

    /**
     * Sets normalized current value so that 0 <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized current value to set.
     */
    private void setNormalizedCurValue(double value) {
        // CUR is clamped only to 0..1, not to the min..max selection, so it can lie outside the
        // selected range.
        this.normalizedCurValue = Math.min(Math.max(0d, value), 1d);
        invalidate();
    }

    public double getNormalizedCurValue() {
        return normalizedCurValue;
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new normalized max value to set.
     */
    private void setNormalizedMaxValue(double value) {
        // Keeps min <= max <= 1 while MIN is visible, or 0 <= max <= 1 otherwise.
        normalizedMaxValue = Math.max((isThumbVisible(Thumb.MIN) ? normalizedMinValue : 0d), Math.min(1d, value));
        invalidate();
    }

    public double getNormalizedMaxValue() {
        return normalizedMaxValue;
    }

    public double getNormalizedValue() {
        // Returns -1 when no thumb is held, since valid values lie in 0..1.
        return pressedThumb != null ? getNormalizedValue(pressedThumb) : -1d;
    }

    public double getNormalizedValue(Thumb thumb) {
        switch (thumb) {
            case MIN:
                return getNormalizedMinValue();
            case CUR:
                return getNormalizedCurValue();
            default:
                return getNormalizedMaxValue();
        }
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and absolute maximum.
     *
     * @param normalized the normalized
     * @return the t
     */
    @SuppressWarnings("unchecked")
    private NumberType normalizedToValue(double normalized) {
        double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
        // round to two decimal places
        return (NumberType) numberType.toNumber(Math.round(v * 100) / 100d);
    }

    /**
     * Converts the given Number value to a normalized double.
     *
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(NumberType value) {
        // An empty range maps every value to 0. Otherwise, for example, 35 in 10..110 gives 0.25.
        if (0 == absoluteMaxValuePrim - absoluteMinValuePrim) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float normalizedToScreen(double normalizedCoord) {
        // For example, with width 1000 and padding 50, the value 0.25 maps to 50 + 0.25 * 900 =
        // 275.
        return (float) (padding + normalizedCoord * (getWidth() - padding * 2));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double screenToNormalized(float screenCoord) {
        int width = getWidth();

        // A view no wider than both paddings has no usable bar, so every touch maps to 0.
        if (width <= padding * 2) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // This is the inverse of normalizedToScreen, clamped to 0..1. For example, 275 maps
            // back to (275 - 50) / 900 = 0.25.
            double result = (screenCoord - padding) / (width - padding * 2);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Thumb constants (min, current and max).
     */
    public enum Thumb {

        /**
         * Minimum value thumb.
         */
        MIN,
        /**
         * Current value thumb.
         */
        CUR,
        /**
         * Max value thumb.
         */
        MAX
    }

    /**
     * Listener for thumb touches and value changes.
     *
     * @param <T> the type parameter
     */
    public interface OnChangeListener<T> {
        /**
         * Called when the user has started touching this widget (thumb down).
         *
         * @param bar   The RangeSeekBar the touch gesture started.
         * @param thumbPressed   The thumb being touched.
         * @param mIsExpanded Is view in expanded mode
         * @param isPrimary Is this first thumb to be touched?
         */
        void onStartTrackingTouch(TrimSlider<?> bar, Thumb thumbPressed, boolean mIsExpanded, boolean isPrimary);

        /**
         * Called when the user has started touching this widget (thumb down) long enough to trigger expanding.
         *
         * @param bar   The RangeSeekBar the touch gesture started.
         * @param thumbPressed   The thumb being touched.
         * @param mIsExpanded Is view in expanded mode
         */
        void onStartTrackingTouchLonged(TrimSlider<?> bar, Thumb thumbPressed, boolean mIsExpanded);

        /**
         * Called when the user has finished touching the widget (thumb released).
         *
         * @param bar   The RangeSeekBar the touch gesture started.
         * @param thumbPressed   The thumb which was touched.
         * @param mIsExpanded Is view in expanded mode
         * @param isPrimary Is this last thumb to be touched?
         */
        void onEndTrackingTouch(TrimSlider<?> bar, Thumb thumbPressed, boolean mIsExpanded, boolean isPrimary);

        /**
         * Called when the user has finished touching the widget (thumb released) after a long press.
         *
         * @param bar   The RangeSeekBar the touch gesture started.
         * @param thumbPressed   The thumb which was touched.
         * @param mIsExpanded Is view in expanded mode
         */
        void onEndTrackingTouchLonged(TrimSlider<?> bar, Thumb thumbPressed, boolean mIsExpanded);

        /**
         * The return value is used only for CUR, where it becomes the new current value, so for
         * CUR it must not be null.
         */
        T onValueChanged(TrimSlider<?> bar, Thumb thumb, T newValue);

        void onValueSet(TrimSlider<?> bar, Thumb thumb, T newValue);
    }

    private enum NumberTypeEnum {
        LONG,
        DOUBLE,
        INTEGER,
        FLOAT,
        SHORT,
        BYTE,
        BIG_DECIMAL;


        @NonNull
        public static <E extends Number> NumberTypeEnum fromNumber(E value)
                throws IllegalArgumentException {
            // A null value fails every instanceof test and then throws NullPointerException from
            // getClass.
            if (value instanceof Long) {
                return NumberTypeEnum.LONG;
            }
            if (value instanceof Double) {
                return NumberTypeEnum.DOUBLE;
            }
            if (value instanceof Integer) {
                return NumberTypeEnum.INTEGER;
            }
            if (value instanceof Float) {
                return NumberTypeEnum.FLOAT;
            }
            if (value instanceof Short) {
                return NumberTypeEnum.SHORT;
            }
            if (value instanceof Byte) {
                return NumberTypeEnum.BYTE;
            }
            if (value instanceof BigDecimal) {
                return NumberTypeEnum.BIG_DECIMAL;
            }else{
                throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
            }
        }

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return (long) value;
                case DOUBLE:
                    return (value);
                case INTEGER:
                    // Narrowing casts truncate toward zero. BYTE and SHORT wrap, so for example
                    // 300.0 becomes byte 44.
                    return (int) value;
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) value;
                case BYTE:
                    return (byte) value;
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }

            // Only reached if a constant is added without a matching case.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * Sets the videoTrimType
     *
     * @param type the trim type to use
     */
    public void setVideoTrimType(VideoTrimType type) {
        this.mVideoTrimType = type;
    }

    /**
     * Gets the videoTrimType
     * @return the current trim type
     */
    public VideoTrimType getVideoTrimType() {
        return mVideoTrimType;
    }
}
