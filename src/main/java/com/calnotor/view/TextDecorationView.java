/*
 * Lets the user place and edit a text stamp over a view. Text is typed into an edit field found in
 * the grandparent layout; on leaving input mode the text is stored on the TextStamp and measured.
 * attachObject starts a new, empty stamp and posts a tap that opens input mode. attach restores an
 * existing stamp, and detachObject hides the input strip and hands the last rendered bitmap to the
 * stamp. When the scale has changed since the last draw, the draw paths refit the text size to the
 * object width before rendering the text into an ARGB bitmap.
 */
package com.calnotor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;

import java.util.ArrayList;
import java.util.List;

public class TextDecorationView extends DecorationView<Stamp> implements TextWatcher {
  /**
   * Bounds reported through getScaleMax and getScaleMin; MAX_SCALE also sets the per-line
   * character limit.
   */
  private static final float MAX_SCALE = 1.6f;
  private static final float MIN_SCALE = 0.5f;
  /**
   * Pixel cap for a rendered line; onDraw lowers it further when the canvas allows less.
   */
  private static final int MAX_BITMAP_WIDTH = 2160;
  private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
  /**
   * Fill used by the BOX styles when the stamp's background colour is transparent.
   */
  private static final int DEFAULT_BACKGROUND_COLOR = 0xFF626262;
  /**
   * The margin is a quarter of the line height: a 40 px line gets 10 px, added to the width and to
   * each line's height.
   */
  private static final int MARGIN_RATIO = 4;

  private boolean mInputMode;
  /**
   * When false, drawObject takes the hint path; setInputMode sets it after input ends.
   */
  private boolean mTextInput = true;
  /**
   * Makes onDraw read the canvas bitmap limit only on the first draw.
   */
  private boolean mMaxBitmapWidthGotten;
  private boolean mTapEditDisabled = false;
  private String mTextString;
  private String mHint;
  private Paint mTextPaint;
  private TextStamp mStamp;
  private OnInputModeListener mOnInputModeListener;

  private HorizontalScrollView mEditTextScrollView;
  private DecorationEditText mEditText;
  private PickerType mPickerType;

  private int mDefaultTextSize;
  private int mEditTextMarginTop;
  private int mEditTextHeight;
  /**
   * Text or hint measured at the default size; getObjectWidth and getObjectHeight report its size.
   */
  private Rect mRectPerScale;
  private int mMaxLineLength;
  /**
   * Scale at the last text-size fit; when getScale() differs, the draw paths refit the size and
   * update this.
   */
  private float mOldScale;
  /**
   * Last rendered text, given to the stamp in detachObject.
   */
  private Bitmap mBitmap;

  public TextDecorationView(Context context) {
    super(context);

    Resources r = getResources();

    mHint = r.getString(LocalizationUtil.getLocalizedResource(R.string.text_tap_to_edit));
    mDefaultTextSize = (int) r.getDimension(R.dimen.edit_text_default_size);
    mEditTextMarginTop = (int) r.getDimension(R.dimen.edit_text_margin_top);
    mEditTextHeight = (int) r.getDimension(R.dimen.edit_text_height);
    mRectPerScale = calcRect(mHint, mDefaultTextSize, Typeface.DEFAULT);
    // Characters per line so that a line at maximum scale stays within 2160 px: a 40 px default
    // size gives 2160 / (40 * 1.6) = 33.75, truncated to 33.
    mMaxLineLength = (int) (MAX_BITMAP_WIDTH / (mDefaultTextSize * MAX_SCALE));
  }

  public TextDecorationView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TextDecorationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    Resources r = getResources();

    mHint = r.getString(LocalizationUtil.getLocalizedResource(R.string.text_tap_to_edit));
    mDefaultTextSize = (int) r.getDimension(R.dimen.edit_text_default_size);
    mEditTextMarginTop = (int) r.getDimension(R.dimen.edit_text_margin_top);
    mEditTextHeight = (int) r.getDimension(R.dimen.edit_text_height);
    // No stamp exists yet, so calcRect measures the hint without letter spacing.
    mRectPerScale = calcRect(mHint, mDefaultTextSize, Typeface.DEFAULT);
    mMaxLineLength = (int) (MAX_BITMAP_WIDTH / (mDefaultTextSize * MAX_SCALE));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The edit strip sits in the grandparent's hierarchy; if that isn't a View the references stay
    // null, and attach, detachObject and setInputMode then return early.
    ViewParent parent = getParent().getParent();
    if (parent instanceof View) {
      View container = (View) parent;
      int id = R.id.sphere_main_edit_text_scroll;
      mEditTextScrollView = (HorizontalScrollView) container.findViewById(id);
      id = R.id.sphere_main_edit_text_wrapper;
      LinearLayout wrapper = (LinearLayout) container.findViewById(id);
      if (wrapper != null) {
        // A minimum width of one screen makes the horizontal scroll strip span the display.
        wrapper.setMinimumWidth(getScreenWidth());
      }
      id = R.id.sphere_main_edit_text;
      mEditText = (DecorationEditText) container.findViewById(id);
      if (mEditText != null) {
        mEditText.setMaxLineLength(mMaxLineLength);
        // Registering as a TextWatcher lets afterTextChanged forward edits to the listener.
        mEditText.addTextChangedListener(this);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Unregistering and dropping the references leaves the null checks elsewhere to short-circuit
    // while detached.
    if (mEditText != null) {
      mEditText.removeTextChangedListener(this);
    }

    mEditTextScrollView = null;
    mEditText = null;
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    // A null event means the call comes from attachObject and always requests input mode
    boolean startEdit = false;

    if (e != null) {
      if (isObjectEditable()) {
        // Only an EDIT_OTHER result starts editing; the renderer's stamp object is reset whatever
        // containsEdit returns.
        EnumEdit edit = containsEdit(e);
        if (renderer != null) {
          renderer.resetStampObject();
        }
        startEdit = edit == EnumEdit.EDIT_OTHER;
      }
    } else {
      startEdit = true;
    }

    // setTapEditDisabled(true) blocks editing from taps and from the posted call in attachObject
    // alike.
    if (startEdit && !mTapEditDisabled) {
      setObjectVisible(false, true);
      setInputMode(true);
    }

    // The tap is always reported as handled.
    return true;
  }

  @Override
  protected boolean attachObject(Stamp object) {
    // Any Stamp that isn't a TextStamp throws ClassCastException here.
    TextStamp stamp = (TextStamp) object;

    // mStamp is kept even when the edit references are missing and the method returns early.
    mStamp = stamp;
    if (mEditTextScrollView == null || mEditText == null) {
      return false;
    }

    setObjectVisible(false, true);

    // Cleared so that the posted tap's setInputMode(true) sees a change of state.
    mInputMode = false;

    // A new stamp always starts at the default size and typeface, white text and NORMAL style.
    mStamp.setTextSize(mDefaultTextSize);
    mStamp.setTypeface(Typeface.DEFAULT);
    mStamp.setTextColor(DEFAULT_TEXT_COLOR);
    mStamp.setTextStyle(TextStamp.TextStyle.NORMAL);

    mTextPaint = new Paint();
    mTextPaint.setTextSize(mStamp.getTextSize());
    mTextPaint.setTypeface(mStamp.getTypeface());

    int color = mStamp.getTextColor();
    int a = Color.alpha(color);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    mTextPaint.setARGB(a, r, g, b);

    // An empty string makes the draw paths skip rendering until input ends.
    mTextString = "";
    mStamp.setTextString("");

    // Recording the current scale keeps the first draw from refitting the text size.
    mOldScale = getScale();
    mPickerType = PickerType.PALLET;

    // Posting defers input mode until this call has returned; the null event makes
    // onSingleTapConfirmed start editing unconditionally.
    post(new Runnable() {
      @Override
      public void run() {
        onSingleTapConfirmed(null);
      }
    });

    return false;
  }

  public void attach(TextStamp stamp) {
    // Unlike attachObject, this also sets the base class's object and stamp fields.
    object = stamp;
    this.stamp = stamp;
    mStamp = stamp;

    if (mEditTextScrollView == null || mEditText == null) {
      return;
    }

    setObjectVisible(false, false);

    // Must be set before setTypeface below, which measures mTextString with calcRect; mTextPaint
    // must exist before then too.
    mTextString = mStamp.getTextString();
    mInputMode = false;

    mTextPaint = new Paint();
    mTextPaint.setTextSize(mStamp.getTextSize());
    mTextPaint.setTypeface(stamp.getTypeface());
    setTypeface(stamp.getTypeface());

    int color = mStamp.getTextColor();
    int a = Color.alpha(color);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    mTextPaint.setARGB(a, r, g, b);

    // mInputMode is already false, so afterTextChanged does not forward the restored text to the
    // listener.
    mEditText.setText(mTextString);

    // Restoring the saved scale and recording it as mOldScale keeps the stamp's saved text size on
    // the first draw.
    mOldScale = (float) mStamp.getScaleInEditView();
    setScale(mOldScale);

    mPickerType = PickerType.PALLET;

    setRect(stamp.getRect());
    setEditable(true);

    float radian = (float) mStamp.getRotateAngle();
    setAngle(radian);

    setVisibility(VISIBLE);
    setObjectVisible(true, true);
  }

  @Override
  protected void detachObject() {
    if (mEditTextScrollView == null || mEditText == null) {
      return;
    }

    // Leaves input mode directly rather than through setInputMode, so no listener callbacks run
    // and the stamp's text string is left as it was.
    if (mEditTextScrollView.getVisibility() == View.VISIBLE) {
      mInputMode = false;

      InputMethodManager imm =
          (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
      mEditTextScrollView.setVisibility(View.GONE);
    }

    mEditText.setText("");

    // May hand over null if the text was cleared or never rendered.
    mStamp.setBitmap(mBitmap);
    // From here on, getTypeface, setColor, setTypeface and the draw paths need a new attach before
    // use.
    mStamp = null;
    mBitmap = null;

    // The paint is reset to the defaults (white, default size and typeface) rather than discarded.
    mTextPaint.setTextSize(mDefaultTextSize);
    mTextPaint.setTypeface(Typeface.DEFAULT);
    mTextPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
    mTextString = null;
    mOldScale = 0;
    mPickerType = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!mMaxBitmapWidthGotten) {
      // With a canvas limit of 2048, the line limit becomes 2048 / (40 * 1.6) = 32 for a 40 px
      // default size.
      int width = Math.min(canvas.getMaximumBitmapWidth(), MAX_BITMAP_WIDTH);
      mMaxLineLength = (int) (width / (mDefaultTextSize * MAX_SCALE));
      if (mEditText != null) {
        mEditText.setMaxLineLength(mMaxLineLength);
      }
      mMaxBitmapWidthGotten = true;
    }

    super.onDraw(canvas);
  }

  @Override
  protected Rect drawObject(Canvas canvas, Rect rect) {
    Rect r;

    // mTextInput is false only after input ended empty with drawHint requested.
    if (!isInputText()) {
      r = drawHint(canvas, rect);
    } else {
      r = drawText(canvas, rect);
    }

    return r;
  }

  public boolean isInputText() {
    return mTextInput;
  }

  public void setTapEditDisabled(boolean tapEditDisabled) {
    mTapEditDisabled = tapEditDisabled;
  }

  /**
   * Draws mTextString, which holds the hint after empty input, left-aligned straight onto the
   * canvas. The passed rect is resized in place and returned.
   */
  private Rect drawHint(Canvas canvas, Rect rect) {
    if (mTextString.length() > 0) {
      mTextPaint.setTextSize(mStamp.getTextSize());

      float scale = getScale();
      // Refits the size only when the scale has changed, so that the text width matches the rect
      // width.
      if (mOldScale != scale) {
        int width = rect.width();
        int size = getTextSizeOfLine(mTextString, width, mTextPaint);
        // A result of 0 comes from blank text, so the current size is kept.
        if (size > 0) {
          mStamp.setTextSize(size);
          mTextPaint.setTextSize(size);
        }

        mOldScale = scale;
      }

      // Recentres the rect on its old centre with the measured size; halving with integer division
      // can shrink odd sizes by 1 px.
      Size size = getMultiLineStringSize(mTextString, mTextPaint);
      int cx = rect.centerX();
      int cy = rect.centerY();
      rect.set(cx - size.getWidth() / 2,
          cy - size.getHeight() / 2,
          cx + size.getWidth() / 2,
          cy + size.getHeight() / 2);
      Matrix matrix = new Matrix();
      matrix.postTranslate(rect.left, rect.top);

      drawMultiLineText(mTextString, rect.left, rect.top,
          canvas, mTextPaint, TextStamp.TextAlignment.LEFT);
    }

    return rect;
  }

  /**
   * Renders the edit field's content, not mTextString, which only gates the work. The text goes
   * into a new mBitmap at its origin with the stamp's alignment, and the rect is resized in place.
   */
  private Rect drawText(Canvas canvas, Rect rect) {
    if (mTextString.length() > 0) {
      mTextPaint.setTextSize(mStamp.getTextSize());

      String[] strings;
      String inputText;
      inputText = mEditText.getText().toString();
      // The limit of -1 keeps trailing empty lines, so "a\n" counts as two lines.
      strings = inputText.split("\n", -1);
      int lines = strings.length;

      mTextPaint.setLetterSpacing(mStamp.getTextSpace());

      float scale = getScale();
      // The smallest positive fitted size lets the widest line fit: lines fitting at 48 and 36
      // give 36.
      if (mOldScale != scale) {
        Integer size = Integer.MAX_VALUE;
        for (int i = 0; i < lines; ++i) {
          int width = rect.width();
          int s = getTextSizeOfLine(strings[i], width, mTextPaint);
          if (s > 0 && size > s) {
            size = s;
          }
        }

        // Stays at MAX_VALUE when every line is blank, leaving the size unchanged.
        if (size < Integer.MAX_VALUE) {
          mStamp.setTextSize(size);
          mTextPaint.setTextSize(mStamp.getTextSize());
        }

        mOldScale = scale;
      }

      Size size = getMultiLineStringSize(inputText, mTextPaint);

      int cx = rect.centerX();
      int cy = rect.centerY();
      rect.set(cx - size.getWidth() / 2,
          cy - size.getHeight() / 2,
          cx + size.getWidth() / 2,
          cy + size.getHeight() / 2);
      Matrix matrix = new Matrix();
      matrix.postTranslate(rect.left, rect.top);
      mBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
      Canvas tmp = new Canvas(mBitmap);
      tmp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

      drawMultiLineText(inputText, 0, 0, tmp, mTextPaint, mStamp.getTextAlignment());
    }

    return rect;
  }

  @Override
  protected Bitmap returnBitmap(Canvas canvas, Rect rect) {
    // When mTextString is empty, the previous mBitmap, possibly null, is returned unchanged.
    if (mTextString.length() > 0) {
      String[] strings;
      String inputText;
      inputText = mEditText.getText().toString();
      // An empty edit field falls back to rendering the hint.
      if (inputText.length() == 0) {
        inputText = mHint;
      }
      strings = inputText.split("\n", -1);
      int lines = strings.length;

      mTextPaint.setLetterSpacing(mStamp.getTextSpace());

      float scale = getScale();
      if (mOldScale != scale) {
        Integer size = Integer.MAX_VALUE;
        for (int i = 0; i < lines; ++i) {
          int width = rect.width();
          int s = getTextSizeOfLine(strings[i], width, mTextPaint);
          if (s > 0 && size > s) {
            size = s;
          }
        }

        if (size < Integer.MAX_VALUE) {
          mStamp.setTextSize(size);
          mTextPaint.setTextSize(mStamp.getTextSize());
        }

        mOldScale = scale;
      }

      // Unlike drawText, this path applies the stamp's typeface, style and background.
      mBitmap = createBitmap(mStamp, rect, inputText, mTextPaint, isInputText());
    }

    return mBitmap;
  }

  /**
   * Rebuilds a bitmap for a saved stamp from its own fields, with no view involved, and always
   * draws the text.
   */
  public static Bitmap createBitmap(TextStamp stamp) {
    Paint textPaint = new Paint();
    textPaint.setTextSize(stamp.getTextSize());
    textPaint.setTypeface(stamp.getTypeface());

    int color = stamp.getTextColor();
    int a = Color.alpha(color);
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    textPaint.setARGB(a, r, g, b);

    return createBitmap(
        stamp,
        stamp.getRect(),
        stamp.getTextString(),
        textPaint,
        true
    );
  }

  /**
   * Returns null for an empty string. The text size, letter spacing and typeface are set on the
   * caller's paint and persist there. When isInputText is false, the bitmap is sized but left
   * blank.
   */
  private static Bitmap createBitmap(TextStamp stamp, Rect rect, String string, Paint paint, boolean isInputText) {
    if (string.length() > 0) {
      paint.setTextSize(stamp.getTextSize());

      paint.setLetterSpacing(stamp.getTextSpace());

      Size size = getMultiLineStringSize(string, paint);

      int cx = rect.centerX();
      int cy = rect.centerY();
      // Only r's width and height matter, since the bitmap is drawn from its own origin.
      Rect r = new Rect();
      r.set(cx - size.getWidth() / 2,
          cy - size.getHeight() / 2,
          cx + size.getWidth() / 2,
          cy + size.getHeight() / 2);
      Matrix matrix = new Matrix();
      matrix.postTranslate(r.left, r.top);
      Bitmap ret = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);

      if (isInputText) {
        paint.setTypeface(stamp.getTypeface());

        Canvas tmp = new Canvas(ret);

        int backgroundColor = stamp.getBackgroundColor();
        if (backgroundColor == Color.TRANSPARENT) {
          backgroundColor = DEFAULT_BACKGROUND_COLOR;
        }

        if (stamp.getTextStyle() == TextStamp.TextStyle.NORMAL) {
          tmp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else if (stamp.getTextStyle() == TextStamp.TextStyle.BOX) {
          tmp.drawColor(backgroundColor);
        } else if (stamp.getTextStyle() == TextStamp.TextStyle.BOX_TRANSLUCENT) {
          // Alpha 125 of 255 gives roughly half opacity with the background's RGB.
          tmp.drawColor(Color.argb(125, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
        } else if (stamp.getTextStyle() == TextStamp.TextStyle.NEON) {
          // These calls change a copy, so the paint passed in (mTextPaint on the returnBitmap path)
          // keeps its colour and shadow.
          paint = new Paint(paint);
          paint.setColor(Color.WHITE);
          paint.setShadowLayer(20.0f, 0f, 0f, stamp.getTextColor());
        }

        drawMultiLineText(string, 0, 0, tmp, paint, stamp.getTextAlignment());
      }

      return ret;
    }
    return null;
  }

  /**
   * Every line gets the same height, taken from the tallest extents of all lines. Example: top -30
   * and bottom 10 give 40, plus a 10 px margin makes 50 per line; a widest line of 200 gives 210,
   * so three lines measure 210 x 150.
   */
  private static Size getMultiLineStringSize(String str, Paint paint) {
    int lines = 0;
    String[] strings = str.split("\n", -1);
    lines = strings.length;

    List<Rect> bounds = new ArrayList<>();
    int width = 0;
    int top = 0;
    int bottom = 0;

    for (int i = 0; i < lines; ++i) {
      Rect r = new Rect();
      paint.getTextBounds(strings[i], 0, strings[i].length(), r);

      bounds.add(r);

      // top and bottom start at 0, so the baseline always lies inside the measured band; top goes
      // negative for the ascent.
      top = Math.min(top, r.top);
      bottom = Math.max(bottom, r.bottom);
      width = Math.max(width, r.width());
    }

    int height = bottom - top;

    int margin = height / MARGIN_RATIO;
    height += margin;
    width += margin;
    return new Size(width, height * lines);
  }

  /**
   * Lays the lines out on the same grid as getMultiLineStringSize, so the text fills a bitmap
   * sized by it, starting at (x, y).
   */
  private static void drawMultiLineText(String str, int x, int y, Canvas canvas, Paint paint, TextStamp.TextAlignment alignment) {
    int lines = 0;
    String[] strings = str.split("\n", -1);
    lines = strings.length;

    List<Rect> bounds = new ArrayList<>();
    int width = 0;
    int top = 0;
    int bottom = 0;

    for (int i = 0; i < lines; ++i) {
      Rect r = new Rect();
      paint.getTextBounds(strings[i], 0, strings[i].length(), r);

      bounds.add(r);

      top = Math.min(top, r.top);
      bottom = Math.max(bottom, r.bottom);
      width = Math.max(width, r.width());
    }

    int height = bottom - top;

    int margin = height / MARGIN_RATIO;
    height += margin;
    width += margin;

    for (int i = 0; i < lines; ++i) {
      int add_x = 0;
      Rect r = bounds.get(i);
      // Subtracting r.left cancels each line's left bearing before the half margin is added.
      int tmp_x = x - r.left;

      tmp_x += margin / 2;

      switch (alignment) {
        case LEFT: {
          add_x = 0;
        }
        break;

        case CENTER: {
          // Here width already includes the margin: with a width of 210 and a 100 px line, CENTER
          // adds (210 - 110) / 2 = 50 and RIGHT adds 100.
          add_x = (width - (r.width() + margin)) / 2;
        }
        break;

        case RIGHT: {
          add_x = width - (r.width() + margin);
        }
        break;
      }

      // Subtracting the negative top puts the tallest ascent at y; the half margin then sits above
      // it.
      int tmp_y = y - top;

      tmp_y += margin / 2;

      canvas.drawText(strings[i], tmp_x + add_x, tmp_y, paint);
      // Each line advances by the uniform line height, margin included.
      y += height;
    }
  }

  private static int getStringWidth(String str, Paint paint) {
    return getMultiLineStringSize(str, paint).getWidth();
  }

  /**
   * Steps the size in whole density units until the text width, measured with the margin, reaches
   * the target width. Example: size 40, step 3, target 500: if 52 measures 505, the loop stops
   * there and steps back to 49. Blank strings return 0.
   */
  private int getTextSizeOfLine(String str, int width, Paint paint) {
    int size = 0;

    // Working on a copy leaves the caller's paint size untouched.
    paint = new Paint(paint);

    int density = (int) getDensity();

    if (str.trim().length() > 0) {
      size = (int) paint.getTextSize();
      int w = getStringWidth(str, paint);
      if (w < width) {
        do {
          size += density;
          paint.setTextSize(size);
          w = getStringWidth(str, paint);
        } while (w < width);

        // Overshooting steps back once so the result is no wider than the target; an exact match
        // is kept.
        if (w > width) {
          size -= density;
          paint.setTextSize(size);
        }
      } else if (w > width) {
        do {
          size -= density;
          paint.setTextSize(size);
          w = getStringWidth(str, paint);
        } while (w > width);
      }
    }

    return size;
  }

  /**
   * Measures text at a given size and typeface into a rect at the origin; the stamp's letter
   * spacing applies only when one is attached.
   */
  private Rect calcRect(String str, int textSize, Typeface typeface) {
    Paint paint = new Paint();
    paint.setTextSize(textSize);
    paint.setTypeface(typeface);
    if (mStamp != null) {
      paint.setLetterSpacing(mStamp.getTextSpace());
    }
    Size size = getMultiLineStringSize(str, paint);

    int left = 0;
    int top = 0;
    return new Rect(left, top,
        left + size.getWidth(),
        top + size.getHeight());
  }

  @Override
  protected Rect getDefaultObjectRect() {
    // A 1080 px screen gives cx 541; a top margin of 100 and a height of 120 give cy 160, the
    // middle of the edit strip.
    int cx = getScreenWidth() / 2 + 1;
    int cy = mEditTextMarginTop + mEditTextHeight / 2;

    int w = getObjectWidth();
    int h = getObjectHeight();

    return new Rect(
        cx - w / 2,
        cy - h / 2,
        cx + w / 2,
        cy + h / 2
    );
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
  public int getObjectWidth() {
    return mRectPerScale.width();
  }

  @Override
  public int getObjectHeight() {
    return mRectPerScale.height();
  }

  public String getInputString() {
    if (mEditText != null) {
      return mEditText.getText().toString();
    }
    return "";
  }

  public boolean isInputMode() {
    return mInputMode;
  }

  public void setInputMode(boolean inputMode) {
    setInputMode(inputMode, true);
  }

  public void setInputMode(boolean inputMode, boolean drawHint) {
    // Does nothing when the mode is unchanged or the edit references are missing.
    if (mInputMode != inputMode
        && mEditTextScrollView != null
        && mEditText != null) {

      if (mOnInputModeListener != null) {
        // A listener returning false vetoes the change and leaves all state as it was.
        if (!mOnInputModeListener.onPreInputModeChanged(this, inputMode)) {
          return;
        }
      }

      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

      if (inputMode) {
        mEditTextScrollView.setVisibility(View.VISIBLE);
        // The soft keyboard is shown only if the field actually took focus.
        if (mEditText.requestFocus()) {
          imm.showSoftInput(mEditText, 0);
        }
      } else {
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        mTextString = mEditText.getText().toString();

        /*****************
         * 入力値が空か空白のみの場合は入力文字列消す
         *****************/
        if (mTextString.trim().length() == 0) {
          // mInputMode is still true here, so afterTextChanged forwards the emptied text to the
          // listener.
          mEditText.setText("");
          mBitmap = null;
          mTextString = mHint;
          // With drawHint true, drawObject switches to drawHint and shows the hint; false keeps
          // the text path.
          mTextInput = !drawHint;
          mStamp.setTextString("");
        } else {
          // Commits any pending IME composition before the text is read again.
          mEditText.finishComposingText();

          mTextString = mEditText.getText().toString();
          mTextInput = true;
          mStamp.setTextString(mTextString);
        }

        mEditTextScrollView.setVisibility(View.GONE);

        // The object size follows the kept text, or the hint, at the default size in the stamp's
        // typeface.
        mRectPerScale = calcRect(mTextString, mDefaultTextSize, mStamp.getTypeface());
      }

      mInputMode = inputMode;
      if (mOnInputModeListener != null) {
        mOnInputModeListener.onInputModeChanged(this, mInputMode);
      }
    }
  }

  public void makeBitmap() {
    // Runs onDraw on a Canvas with no backing bitmap, outside the view's normal drawing pass.
    onDraw(new Canvas());
  }

  public Typeface getTypeface() {
    return this.mStamp.getTypeface();
  }

  /**
   * Needs mStamp, mTextPaint and mTextString set; it remeasures the object size and redraws.
   */
  public void setTypeface(Typeface typeface) {
    mStamp.setTypeface(typeface);
    mTextPaint.setTypeface(typeface);

    mRectPerScale = calcRect(mTextString, mDefaultTextSize, typeface);
    invalidate();
  }

  public PickerType getPickerType() {
    return mPickerType;
  }

  public void setPickerType(PickerType pickerType) {
    mPickerType = pickerType;
  }

  public int getColor() {
    return this.mStamp.getTextColor();
  }

  public void setColor(int a, int r, int g, int b) {
    setColor(Color.argb(a, r, g, b));
  }

  public void setColor(int color) {
    // Kept in both the stamp and the paint so that the saved stamp and the next draw agree.
    mStamp.setTextColor(color);
    mTextPaint.setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    invalidate();
  }

  public String getString() {
    return mTextString;
  }

  public Bitmap getBitmap() {
    return mBitmap;
  }

  public void setOnInputModeListener(OnInputModeListener onInputModeListener) {
    mOnInputModeListener = onInputModeListener;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Edits are forwarded only during input mode and only when a listener is set.
    if (mEditText != null && isInputMode() && mOnInputModeListener != null) {
      mOnInputModeListener.onInputTextChanged(this, mEditText.getText().toString());
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public static enum PickerType {
    PALLET(0),
    SLIDER(1);

    private int type;

    PickerType(int type) {
      this.type = type;
    }
  }

  public interface OnInputModeListener {
    boolean onPreInputModeChanged(TextDecorationView view, boolean inputMode);
    void onInputModeChanged(TextDecorationView view, boolean inputMode);
    void onInputTextChanged(TextDecorationView view, String text);
  }
}
