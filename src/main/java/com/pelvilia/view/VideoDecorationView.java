/*
 * Provides an abstract touch-editing overlay for a wipe rectangle (mRect, with rotation mAngle and
 * an aspect set by WipeType). showWipe and hideWipe switch editing on and off. On each
 * ACTION_DOWN, onTouchEvent hit-tests the rotated rect with contains and containsEdit to pick an
 * EnumEdit mode. Later events go to the gesture detectors and to editScale or editRotation, whose
 * callbacks resize, rotate or move mRect. The DecorationViewListener gets the rect on every draw,
 * the long-press moving state, pinch deltas from onScale, and drag deltas from onTranslation when
 * no long press is active. Subclasses supply the default rect and the object size, attach and
 * detach.
 */
package com.pelvilia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.view.RotationGestureDetector;
import com.calnotor.view.TranslationGestureDetector;
import com.pelvilia.model.WipeType;

/**
 * ユーザが画像を描画し、装飾するView
 */
public abstract class VideoDecorationView<T> extends View implements
    ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.RotationGestureListener,
    TranslationGestureDetector.TranslationGestureListener {

	private static final String TAG = "DecorationView";

	OpenGLRenderer renderer;

	private T object;

	/**
	 * Set on ACTION_DOWN by contains(), so only a gesture that starts inside the expanded rect
	 * reaches the detectors; cleared on UP or CANCEL.
	 */
	private boolean mTouching;
	/**
	 * Set by onLongPress and cleared on UP or CANCEL; while true, onTranslation moves mRect itself
	 * instead of reporting deltas through onWipeFling.
	 */
	private boolean mIsLongTap = false;
	/**
	 * Chooses the height/width ratio in getRatio and the lower movement limit in onTranslation.
	 */
	private WipeType mWipeType = WipeType.NONE;

	private final Logger LOG = new Logger(VideoDecorationView.class.getSimpleName());

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private RotationGestureDetector mRotationDetector;
	private TranslationGestureDetector mTranslationDetector;
  private DecorationViewListener mDecorationViewListener;

	/**
	 * Rotation in degrees, written only by editRotation and reset by hideWipe; contains and
	 * containsEdit rotate touch points by its negative before hit-testing.
	 */
	private float mAngle;

	/*
	 * 画面サイズ
	 */
	private int mScreenWidth;
	/**
	 * Starts from display metrics, is replaced by the real view size in onSizeChanged, and is
	 * reset to display metrics by screenSizeChanged; both values bound moving and the showWipe
	 * clamp.
	 */
	private int mScreenHeight;

	// タッチエリアの矩形
	private Rect mRect;

	private Paint mFramePaint;

	// アイコン
	private Bitmap mEditScalingIcon;

    /**
     * Passed as the scale argument of onWipeFling.
     */
    private float screenSize = 1.0f;
	/*
	 * オブジェクト編集フラグ
	 */
	private boolean mIsObjectEditable;
	/*
	 * オブジェクト表示フラグ
	 */
	private boolean mIsObjectVisible;
	/*
	 * オブジェクトの表示/非表示の状態固定
	 */
	private boolean mIsVisibilityFixed;

	/**
	 * Last touch point of a scaling drag: seeded on ACTION_DOWN on the scaling handle and updated
	 * after every editScale, so each call works on the delta since the previous event.
	 */
	private int prevScalePointX;
	private int prevScalePointY;

	/**
	 * 画面密度
	 */
	private float mDensity;

	/**
	 * タッチエリア幅(dp)
	 */
	private static final int TOUCH_RANGE_DP_WIDTH = 16;

	/**
	 * 画面密度が考慮されたタッチエリア幅
	 */
	private int mDensityTouchRange;

	/**
	 * 画像の最小サイズ制限
	 */
	private static final int MINIMUM_WIDTH_FACTOR = 2;
    /**
     * 145 dp converted to pixels; editScale never shrinks the width below this, and the height
     * limit is this times getRatio(). With density 2 that is 290 px wide and about 193 px tall for
     * a 2/3 ratio.
     */
    private float mMinimumWidth;

	/**
	 * Touch mode chosen once per gesture by containsEdit on ACTION_DOWN and reset to EDIT_NONE on
	 * UP or CANCEL.
	 */
	protected enum EnumEdit {
		EDIT_NONE, EDIT_DELETE, EDIT_SCALING, EDIT_ROTATION, EDIT_OTHER
	};

	// フレームの太さ
	private static final int FRAME_DP_WIDTH = 2;

	private int mDensityFrameWidth;

	/**
	 * Plain pixels, not scaled by density; the gap kept between the wipe and the screen edges when
	 * moving it and in showWipe.
	 */
	private static final int FRAME_MARGIN = 30;

	private static final int HANDLE_CIRCLE_DP_RADIUS = 16;

	/**
	 * Half the side of the square hit zone around each handle corner; with density 3 it is 48 px,
	 * giving a 96 px square.
	 */
	private int mDensityHandleCircleRadius;

	/**
	 * 編集種別
	 */
	private EnumEdit mEdiType = EnumEdit.EDIT_NONE;

  public void setDecorationViewListener(DecorationViewListener decorationViewListener) {
        mDecorationViewListener = decorationViewListener;
    }

	public boolean isVisibilityFixed() {
		return mIsVisibilityFixed;
	}

	public void setVisibilityFixed(boolean isVisibilityFixed) {
		this.mIsVisibilityFixed = isVisibilityFixed;
	}

	/**
	 * Sets up the same state as the three-argument constructor, but its gesture listener has no
	 * onLongPress, so mIsLongTap stays false and drags are only reported through onWipeFling.
	 */
	public VideoDecorationView(Context context) {
		super(context);

		Resources r = getResources();

		mDensity = r.getDisplayMetrics().density;
		// dp values become pixels by multiplying by density and truncating; density 1.5 gives a 24
		// px touch margin and a 3 px frame.
		mDensityTouchRange = (int) (TOUCH_RANGE_DP_WIDTH * mDensity);
		mDensityFrameWidth = (int) (FRAME_DP_WIDTH * mDensity);
		mDensityHandleCircleRadius = (int) (HANDLE_CIRCLE_DP_RADIUS * mDensity);

		mFramePaint = new Paint();
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(mDensityFrameWidth);

		mGestureDetector = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return super.onSingleTapConfirmed(e);
			}
		});
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mRotationDetector = new RotationGestureDetector(this);
		mTranslationDetector = new TranslationGestureDetector(this);
		mAngle = 0f;

		mScreenWidth = r.getDisplayMetrics().widthPixels;
		mScreenHeight = r.getDisplayMetrics().heightPixels;
		mMinimumWidth = getDensity() * 145;

		// Decodes the handle icon now; later calls reuse the cached bitmap.
		loadEditIcon ();
	}

	public VideoDecorationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoDecorationView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		Resources r = getResources();

		mDensity = r.getDisplayMetrics().density;
		mDensityTouchRange = (int) (TOUCH_RANGE_DP_WIDTH * mDensity);
		mDensityFrameWidth = (int) (FRAME_DP_WIDTH * mDensity);
		mDensityHandleCircleRadius = (int) (HANDLE_CIRCLE_DP_RADIUS * mDensity);

		mFramePaint = new Paint();
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(mDensityFrameWidth);

		mGestureDetector = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Log.d("VideoDecorationView", "onLongPress");
				mIsLongTap = true;
				if (null != mDecorationViewListener) {
    					mDecorationViewListener.onChangeWipeMoving (VideoDecorationView.this, mIsLongTap);
				}
			}
		});
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mRotationDetector = new RotationGestureDetector(this);
		mTranslationDetector = new TranslationGestureDetector(this);
		mAngle = 0f;

		mScreenWidth = r.getDisplayMetrics().widthPixels;
		mScreenHeight = r.getDisplayMetrics().heightPixels;
		mMinimumWidth = getDensity() * 145;

		loadEditIcon ();
	}

	public void setOpenGLRenderer(OpenGLRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * 画面密度を返す。
	 *
	 * @return 画面密度
	 */
	public float getDensity() {
		return mDensity;
	}

	/**
	 * Viewの回転角度を取得
	 *
	 * @return 回転角度 (degree)
	 */
	public float getAngle() {
		return mAngle;
	}

	/**
	 * タッチエリアの矩形を返す。
	 *
	 * @return タッチエリアの矩形
	 */
	public Rect getRect() {
		return mRect;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * VideoWipe の編集を開始する。
	 * @param wipeType ワイプ種別
	 * @param rect ワイプRect
	 */
	public void showWipe(WipeType wipeType, Rect rect) {
    mWipeType = wipeType;

		// 編集開始処理
		if (!isObjectEditable()) {
			setEditable(true);
			setVisibility(VideoDecorationView.VISIBLE);
			setObjectVisible(true, true);
		} else {
			setObjectVisible(true, true);
            detachObject();
		}

		// モデルと状態をリセット
		if (rect == null && mRect == null) {
			mRect = getDefaultObjectRect();
		} else if (rect != null) {
			mRect = rect;
		}
		// Height is rebuilt from the width, for example left 100 and right 400 with RATIO32 give
		// 300 × 2/3 = 200, so bottom = top + 200.
		mRect.bottom = (int) (mRect.top + ((mRect.right - mRect.left) * getRatio()));
		// A rect running past the screen is shifted up with its height kept: with height 200,
		// screen 1000 and bottom 1050 the result is bottom 970 and top 770.
		if (mRect.bottom > mScreenHeight) {
    		int height = mRect.bottom - mRect.top;
    		mRect.bottom = mScreenHeight - FRAME_MARGIN;
    		mRect.top = mRect.bottom - height;
		}
	}

	/**
	 * VideoWipe の編集を終了する。
	 */
	public void hideWipe() {
		// Clears every edit state, so the next showWipe without a rect starts from
		// getDefaultObjectRect() and angle 0.
		mWipeType = WipeType.NONE;
		setEditable(false);
		setVisibility(VideoDecorationView.GONE);
		setObjectVisible(false, true);
		detachObject();

		mRect = null;
		mAngle = 0f;
	}

	public T getObject() {
		return object;
	}

	/**
	 * このViewは編集可否ステータスを持つ。 編集可否ステータスがtrueの場合 タッチイベントを編集系に利用する。
	 * 編集可否ステータスがfalseの場合 タッチイベントを処理しない。
	 *
	 * @return 編集状態
	 */
	public boolean isObjectEditable() {
		return mIsObjectEditable;
	}

	/**
	 * 編集ステータスの編集可否ステータスを切り替える
	 *
	 * @param flag
	 *            編集可否ステータス
	 */
	public void setEditable(boolean flag) {
		mIsObjectEditable = flag;
	}

	/**
	 * このViewは表示/非表示ステータスを持つ。
	 * 表示ステータスがtrueの場合 枠表示を行う。
	 * 表示ステータスがfalseの場合 枠表示を行わない。
	 *
	 * @return 表示状態
	 */
	public boolean isObjectVisible() {
		return mIsObjectVisible;
	}

	/**
	 * 表示ステータスの切替
	 */
	public void setObjectVisible(boolean flag, boolean invalidate) {
	    mIsObjectVisible = flag;
        if (flag == true) {
            loadEditIcon ();
		}
		if (invalidate == true) {
			this.invalidate();
		}
	}

	/**
	 * Decodes only while the cached bitmap is null, so repeated setObjectVisible(true, …) calls
	 * are cheap.
	 */
	private void loadEditIcon () {
        if (mEditScalingIcon == null) {
            mEditScalingIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.parts_wipe_move);
        }
    }

	public abstract int getObjectWidth();

	public abstract int getObjectHeight();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The actual view size replaces the display metrics as the movement bounds.
		mScreenWidth = w;
		mScreenHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing stops early when editing is off. mRect is created lazily even when the object is
		// hidden, so touch hit-tests still have a rect.
		if (!isObjectEditable()) {
			return;
		}

		if (mRect == null) {
			Rect targetRect = getDefaultObjectRect();
			mRect = targetRect;
		}

		if (!isObjectVisible()) {
			return;
		}

		Rect srcRect = mRect;
		// The rect is reported to the listener on every draw. The icon is then centred on the
		// top-left corner, which containsEdit treats as the EDIT_SCALING handle.
		RectF destRect = new RectF (srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        mDecorationViewListener.onChangeWipeRect(this, destRect);

		float leftPosition = destRect.left - mEditScalingIcon.getWidth() / 2;
        float topPosition = destRect.top - mEditScalingIcon.getHeight() / 2;
        canvas.drawBitmap(mEditScalingIcon, leftPosition, topPosition, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Returning false while not editable leaves every touch to other views.
        if (!isObjectEditable()) {
			return false;
		}

  		final int action = event.getActionMasked();
		// Coordinates come from the pointer that caused this action, which for ACTION_DOWN is the
		// first finger.
		final int index = event.getActionIndex();
		final int x = (int) event.getX(index);
		final int y = (int) event.getY(index);

 		// Whether the gesture belongs to this view and which edit mode it uses are decided only at
 		// ACTION_DOWN and kept until UP or CANCEL.
 		if (action == MotionEvent.ACTION_DOWN) {
 			mTouching = contains(mRect, mAngle, x, y);
            // アイコンタッチ確認
 			mEdiType = containsEdit(mRect, mAngle, x, y);
			Log.d(TAG, String.format("containsEdit: %s", mEdiType.toString()));
            if (mEdiType == EnumEdit.EDIT_SCALING) {
 				prevScalePointX = x;
                prevScalePointY = y;
			}
		}

 		boolean invalidate = false;
		// Only if the GestureDetector reports nothing handled do the scale, rotation and
		// translation detectors see the event.
		if (mTouching) {
            // タッチ処理
			invalidate |= mGestureDetector.onTouchEvent(event);
			if (!invalidate) {
                invalidate |= mScaleGestureDetector.onTouchEvent(event);
                invalidate |= mRotationDetector.onTouchEvent(event);
                invalidate |= mTranslationDetector.onTouchEvent(event);
            }
            // Drags on a handle resize or rotate the rect directly, as well as whatever the
            // detectors did.
            if (action == MotionEvent.ACTION_MOVE) {
                 if (mEdiType == EnumEdit.EDIT_SCALING) {
                	invalidate |= true;
                 	editScale(x, y);
                }
                if (mEdiType == EnumEdit.EDIT_ROTATION) {
                    invalidate |= true;
                	editRotation(x, y);
                }
            }
		}

		// タップ終了処理
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mIsLongTap == true) {
    			mIsLongTap = false;
				if (mDecorationViewListener != null) {
    				mDecorationViewListener.onChangeWipeMoving(this, mIsLongTap);
    			}
			}
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// 削除アイコンチェック
			if (mEdiType == EnumEdit.EDIT_DELETE) {
				if (action == MotionEvent.ACTION_UP) {
					if (mDecorationViewListener != null) {
    					invalidate |= true;
                    }
                }
            }

			// 少し待ってからUIスレッドで再描画する
            final Activity activity = (Activity) getContext();
            final View view = this;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException ie) {
                        LOG.e(ie);
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            view.invalidate();
                    }
                 });
                }
            });
            t.start();

			// Resets per-gesture state so the next ACTION_DOWN hit-tests from scratch.
			mTouching = false;
			mEdiType = EnumEdit.EDIT_NONE;
		}

		// Returning false for an ACTION_DOWN outside the rect lets the touch fall through, and
		// Android then sends this view no more events of that gesture.
		return invalidate;
	}

  	/**
  	 * Resizes with the bottom-right corner fixed while the top-left handle is dragged. Each axis
  	 * delta is first clamped so the edge stays on screen and the size stays above the minimum. For
  	 * rect (100,100,400,300) with ratio 2/3 and a 290 px limit, dragging from (100,100) to
  	 * (150,120) clamps dx to 10 and dy to about 6.67. The smaller delta, dy, then drives the size,
  	 * giving (110,106,400,300).
  	 */
  	private void editScale(int x, int y) {
        Rect rect = mRect;

        float ratio = getRatio();
        float limitWidth = mMinimumWidth;
        float limitHeight = limitWidth * ratio;

        float dx = x - prevScalePointX;
        if (dx < -rect.left) {
			dx = -rect.left;
        } else if (rect.right - rect.left - dx < limitWidth) {
			dx = rect.right - limitWidth - rect.left;
        }

        float dy = y - prevScalePointY;
        if (dy < -rect.top) {
			dy = -rect.top;
        } else if (rect.bottom - rect.top - dy < limitHeight) {
			dy = rect.bottom - limitHeight - rect.top;
        }

        float newWidth;
        float newHeight;
        // The axis with the smaller movement sets the size, and the other side follows from the
        // ratio.
        if (Math.abs(dx) <= Math.abs(dy)) {
			newWidth = rect.right - rect.left - dx;
			newHeight = newWidth * ratio;
        } else {
 			newHeight = rect.bottom - rect.top -dy;
			// Capping the width at rect.right keeps the new left edge at or above zero.
			newWidth = Math.min(newHeight / ratio, rect.right);
			newHeight = newWidth * ratio;
        }

        Rect newRect = new Rect (
				(int) (rect.right - newWidth), (int) (rect.bottom - newHeight),
				rect.right, rect.bottom);

        Log.d("editScale", String.format(
            "rect: %s, newRect: %s, (x, y) = (%d, %d), (dx, dy) = (%f, %f)",
            mRect.toString(), newRect, x, y, dx, dy));

        mRect = newRect;
        prevScalePointX = x;
        prevScalePointY = y;

        if (mRect.left < 0 || mRect.top < 0) {
 			Log.d("editScale", String.format("INVALID rect: %s", mRect.toString()));
		}

        invalidate ();
    }

	private void editRotation(int x, int y) {
        Rect rect = mRect;
        // Rotation turns about the rect centre, with the unrotated bottom-right corner as the zero
        // direction.
        int pivotX = rect.centerX();
        int pivotY = rect.centerY();

  		double baseRadian = Math.atan2(pivotY - rect.bottom,
            pivotX - rect.right);
		// The angle is absolute, not incremental. For a rect centred at (200,200) with corner
		// (300,300), the base is −135°; a touch at (200,300) is −90°, so mAngle becomes 45°.
		double contactRadian = Math.atan2(pivotY - y, pivotX - x);
        mAngle = (float) MathUtil.in360Degree(MathUtil.radianToDegree(
            contactRadian - baseRadian));

 		invalidate();
	}

	protected abstract Bitmap returnBitmap(Canvas canvas, Rect rect);

    protected abstract Rect drawObject(Canvas canvas, Rect rect);

    protected abstract boolean attachObject(T object);

    protected abstract void detachObject();

 	protected abstract Rect getDefaultObjectRect();

 	/**
 	 * The rect is grown by the touch margin on every side. The point is rotated by −rotation about
 	 * the centre into the rect's unrotated frame and then tested with strict inequalities. With a
 	 * 32 px margin, rect (100,100,400,300) becomes (68,68,432,332), and at angle 0 the point
 	 * (70,200) is inside.
 	 */
 	protected boolean contains(Rect rect, float rotation, int x, int y) {
		if (rect == null) {
			Log.d(TAG, "contains() rect is null.");
			return false;
		}
		Rect touchRect = new Rect(rect.left - mDensityTouchRange, rect.top - mDensityTouchRange,
				rect.right + mDensityTouchRange, rect.bottom + mDensityTouchRange);
		int centerX = touchRect.centerX();
		int centerY = touchRect.centerY();

		float[] pointBuff = { x - centerX, y - centerY };
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation * -1);
		matrix.mapVectors(pointBuff);

		pointBuff[0] = pointBuff[0] + centerX;
		pointBuff[1] = pointBuff[1] + centerY;

  		if (pointBuff[0] > centerX - touchRect.width() / 2
				&& pointBuff[0] < centerX + touchRect.width() / 2
				&& pointBuff[1] > centerY - touchRect.height() / 2
				&& pointBuff[1] < centerY + touchRect.height() / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the pointer of the current action against the current mRect and mAngle.
	 */
	protected EnumEdit containsEdit(MotionEvent event) {
		final int index = event.getActionIndex();
		final int x = (int) event.getX(index);
		final int y = (int) event.getY(index);
		return containsEdit(mRect, mAngle, x, y);
	}

	/**
	 * Uses the same rotated-frame mapping as contains. The zones are checked in order: the
	 * top-left corner square gives EDIT_SCALING, the top-right and bottom-right squares give
	 * EDIT_OTHER, the rest of the expanded rect gives EDIT_OTHER, and anywhere else gives
	 * EDIT_NONE. Where zones overlap, the earlier check wins.
	 */
	protected EnumEdit containsEdit(Rect rect, float rotation, int x, int y) {
		if (rect == null) {
			Log.d(TAG, "containsEdit() rect is null.");
			return EnumEdit.EDIT_NONE;
		}
		Rect touchRect = new Rect(rect.left - mDensityTouchRange, rect.top - mDensityTouchRange,
            rect.right + mDensityTouchRange, rect.bottom + mDensityTouchRange);
		int centerX = touchRect.centerX();
		int centerY = touchRect.centerY();

		float[] pointBuff = { x - centerX, y - centerY };
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation * -1);
		matrix.mapVectors(pointBuff);

		pointBuff[0] = pointBuff[0] + centerX;
		pointBuff[1] = pointBuff[1] + centerY;

  		if (pointBuff[0] > rect.left - mDensityHandleCircleRadius
				&& pointBuff[0] < rect.left + mDensityHandleCircleRadius
				&& pointBuff[1] > rect.top - mDensityHandleCircleRadius
				&& pointBuff[1] < rect.top + mDensityHandleCircleRadius) {
			return EnumEdit.EDIT_SCALING;
		}

  		if (pointBuff[0] > rect.right - mDensityHandleCircleRadius
				&& pointBuff[0] < rect.right + mDensityHandleCircleRadius
				&& pointBuff[1] > rect.top - mDensityHandleCircleRadius
				&& pointBuff[1] < rect.top + mDensityHandleCircleRadius) {
			return EnumEdit.EDIT_OTHER;
		}

  		if (pointBuff[0] > rect.right - mDensityHandleCircleRadius
				&& pointBuff[0] < rect.right + mDensityHandleCircleRadius
				&& pointBuff[1] > rect.bottom - mDensityHandleCircleRadius
				&& pointBuff[1] < rect.bottom + mDensityHandleCircleRadius) {
			return EnumEdit.EDIT_OTHER;
		}

  		if (pointBuff[0] > centerX - touchRect.width() / 2
				&& pointBuff[0] < centerX + touchRect.width() / 2
				&& pointBuff[1] > centerY - touchRect.height() / 2
				&& pointBuff[1] < centerY + touchRect.height() / 2) {
			return EnumEdit.EDIT_OTHER;
		}

		return EnumEdit.EDIT_NONE;
	}

	/**
	 * ピンチング安定化用
	 */
	private static final int PINCH_ADJUST = 5;
	/**
	 * Span at the previous scale event; set in onScaleBegin so the first onScale gives a delta
	 * from the gesture start, and zeroed in onScaleEnd.
	 */
	private float comparePos = 0;

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// 前回位置との変化分を取得
		float currentSpanNow = detector.getCurrentSpan();
		// Negated span change divided by 5: fingers spreading from 300 to 320 px give −4, and
		// pinching in gives a positive value.
		float fscale = (currentSpanNow - comparePos) / PINCH_ADJUST * -1;
		if (mDecorationViewListener != null) {
    		mDecorationViewListener.onWipeScale(this, fscale);
		}
		comparePos = currentSpanNow;
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		comparePos = detector.getCurrentSpan();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		comparePos = 0;
	}

	@Override
	public void onRotation(RotationGestureDetector rotationDetector) {
	}

	@Override
	public void onTranslation(TranslationGestureDetector translationDetector) {
		// Translation acts only for touches that started in the body or on a non-scaling handle.
		if (mEdiType == EnumEdit.EDIT_OTHER) {
			int dx = 0;
			int dy;
			if (mIsLongTap == true) {
				// 長押し中はワイプを移動する
				dx = (int) translationDetector.getDeltaX();
				if (dx < 0) {
					dx = Math.max(dx, -mRect.left + FRAME_MARGIN);
				} else if (dx > 0) {
					dx = Math.min(dx, mScreenWidth - mRect.right - FRAME_MARGIN);
				}

				dy = (int) translationDetector.getDeltaY();
				if (dy < 0) {
					dy = Math.max(dy, -mRect.top + FRAME_MARGIN);
				} else if (dy > 0) {
					// For RATIO32 and ROUND, the limit is the line two thirds down the rect rather
					// than its bottom, so the lower third may pass below the screen. For top 600,
					// height 300 and screen height 1000, vMin is 800 and dy is capped at 170.
					if (mWipeType == WipeType.RATIO32 || mWipeType == WipeType.ROUND) {
    					int top = mRect.centerY() - mRect.height() / 2;
    					int bottom = mRect.centerY() + mRect.height() / 2;
    					int vMin = (int) (top + (bottom - top) * 2 / 3f);
    					dy = Math.min(dy, mScreenHeight - vMin - FRAME_MARGIN);
					} else {
						dy = Math.min(dy, mScreenHeight - mRect.bottom - FRAME_MARGIN);
					}
				}
			} else {
				// 長押しでない場合はリスナーに移動量を通知する
				if (mDecorationViewListener != null) {
    				mDecorationViewListener.onWipeFling(this, translationDetector.getDeltaX() / 10
                        , translationDetector.getDeltaY() / 10, screenSize);
				}
				dy = 0;
			}
            mRect.offset(dx, dy);
            invalidate();
		}
	}

	/**
	 * Height-to-width ratio used by showWipe and editScale: 2/3 for ROUND and RATIO32, and 1 for
	 * every other type.
	 */
	float getRatio() {
		switch (mWipeType) {
		case ROUND:
		case RATIO32:
			return 2 / 3f;
		default:
		    return 1;
		}
	}

	/**
	 * Resets the bounds to the display metrics, overriding any view size stored by onSizeChanged.
	 */
	public void screenSizeChanged() {
		Resources r = getResources();
		mScreenWidth = r.getDisplayMetrics().widthPixels;
		mScreenHeight = r.getDisplayMetrics().heightPixels;
	}

	/**
	 * Implemented by the owner of the view. Most calls check for null first, but onDraw calls
	 * onChangeWipeRect directly, so a listener must be set before the view draws while editable
	 * and visible.
	 */
	public interface DecorationViewListener {
        void onWipeScale(VideoDecorationView wipe, float scale);
		void onWipeFling(VideoDecorationView wipeView, float velocityX, float velocityY, float scale);
    	void onChangeWipeMoving (VideoDecorationView wipeView, boolean isMoving);
    	void onChangeWipeRect(VideoDecorationView wipeView, RectF rect);
	}
}
