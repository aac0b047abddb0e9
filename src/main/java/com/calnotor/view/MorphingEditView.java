/*
 * Shows a draggable, resizable circular marker inside a parent view. Dragging the center image
 * moves the whole view, and dragging the scaling handle changes the circle's diameter around a
 * fixed center. Both touch listeners ask the Listener through onDrag before applying a step, so a
 * false return vetoes that step; they also share the isDragging flag. setPosition lays the view
 * out directly with layout(), and onLayout then places the inner circle and the handle from
 * mScale. The frame never shrinks below VIEW_MIN_SIZE, even when the circle does.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.jalnevo.util.Vector2;
import com.calnotor.R;

public class MorphingEditView extends FrameLayout {
    private static final String TAG = "MorphingEditView";

    public interface Listener {
        boolean onDrag(int x, int y, int scale);
        void onSingleTapUp();
    }

    /**
     * Smallest frame side in pixels. A smaller scale still sets mScale, which sizes the inner
     * circle, but the frame stays at this size.
     */
    private static int VIEW_MIN_SIZE = 100;


    private boolean isDragging = false;

    /**
     * Stays -1 until the first layout, when onLayout takes the laid-out width as the starting
     * diameter.
     */
    private int mScale = -1;
    private Listener mListener;

    public void setListener(Listener listener) { mListener = listener;}
    public int getScale() {return mScale; }

    /**
     * Moves the center while keeping the current diameter.
     */
    public void setPosition(int x, int y) {
        setPosition(x, y, mScale);
    }

    /**
     * Centers a square frame on (x, y). Scale 240 gives a frame from x-120 to x+120. Scale 60
     * gives the 100 px minimum frame, or 98 px when the frame is already 100 px wide.
     */
    public void setPosition(int x, int y, int scale) {
        mScale = scale;
        int viewScale = (mScale >= VIEW_MIN_SIZE) ? scale: VIEW_MIN_SIZE;
        if (mScale < VIEW_MIN_SIZE && getWidth() == viewScale) viewScale -= 2; //再描画のためサイズにわずかに変化を加える
        float  scaledMorphingPointSize = viewScale / 2.0f;

        layout((int)(x - scaledMorphingPointSize),(int)(y - scaledMorphingPointSize),(int)(x + scaledMorphingPointSize),(int)(y + scaledMorphingPointSize));
    }

    public MorphingEditView(Context context) {
        super(context);
        init(context);
    }

    public MorphingEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MorphingEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.fragment_morphing_edit_point, this);
        // Lets the scaling handle draw outside this frame, since it sits on the circle edge and
        // can stick out.
        setClipChildren(false);
        View circleView = rootView.findViewById(R.id.morphing_point);
        circleView.setOnTouchListener(mMoveTouchListener);
        View scalingImage = rootView.findViewById(R.id.imgScaling);
        scalingImage.setOnTouchListener(mScaleTouchListener);
    }

    /**
     * スケール用画像のタッチリスナ(ドラッグを自作)
     */
    View.OnTouchListener mScaleTouchListener = new View.OnTouchListener() {
        // Center of this view in parent coordinates. It is captured on ACTION_DOWN and kept for
        // the whole gesture, so the circle grows and shrinks about a fixed point.
        private Vector2 center;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = MorphingEditView.this.getX();
                    float y = MorphingEditView.this.getY();
                    // Uses half the width for both axes, so the center is only right while the
                    // frame is square, which setPosition keeps.
                    float halfWidth = ((float) MorphingEditView.this.getWidth()) / 2;
                    center = new Vector2(x + halfWidth, y + halfWidth);
                    isDragging = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) {
                        isDragging = true;
                    }

                    // Raw screen coordinates are shifted by the parent's screen position so they
                    // match the parent-relative center.
                    float touchX = event.getRawX();
                    float touchY = event.getRawY();
                    int[] xy = new int[2];
                    View stageView = (View)getParent();
                    stageView.getLocationOnScreen(xy);
                    // 中心から距離を求める
                    double dist = center.distance(new Vector2(touchX - xy[0], touchY - xy[1]));

                    // The touch point marks the circle edge, so the diameter is twice its distance
                    // from the center; a touch 50 px away gives size 100.
                    int size = (int) (dist * 2);

                    // A false return from onDrag consumes the event but leaves size and position
                    // unchanged.
                    if (mListener != null && !mListener.onDrag((int)center.x, (int)center.y, size)) {
                        return true;
                    }
                    setPosition((int)center.x, (int)center.y, size);
                    break;
                // Cancel and up both end the gesture the same way. Other actions also clear the
                // flag but are not consumed.
                case MotionEvent.ACTION_CANCEL: /* FALL THROUGH */
                case MotionEvent.ACTION_UP:
                    isDragging = false;
                    break;
                default:
                    isDragging = false;
                    return false;
            }

            return true;
        }
    };

    /**
     * 中心画像のタッチリスナ(ドラッグを自作)
     */
    View.OnTouchListener mMoveTouchListener = new View.OnTouchListener()
    {
        // Raw screen position of ACTION_DOWN, used only for the touch slop test.
        private float downX;
        private float downY;
        // Raw screen position of the previous handled event. Each move adds the difference since
        // then to the view's left and top.
        private int preDx;
        private int preDy;

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            final int pointerX = (int) motionEvent.getRawX();
            final int pointerY = (int) motionEvent.getRawY();
            // Only the morphing_point view is handled; any other view gets false.
            switch (v.getId()) {
                //touch object
                case R.id.morphing_point:
                    View view = MorphingEditView.this;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = pointerX;
                            downY = pointerY;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (!isDragging) {
                                // While the finger stays within the system touch slop, the event
                                // is consumed without moving. preDx and preDy are not updated on
                                // that return, so the first real drag step moves the view by the
                                // whole distance from the down point.
                                final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                                Vector2 downPos = new Vector2(pointerX, pointerY);
                                Vector2 down = new Vector2(downX, downY);
                                if (downPos.distance(down) < slop) {
                                    return true;
                                }
                                isDragging = true;
                            }

                            final int l = view.getLeft()+(pointerX - preDx);
                            final int t = view.getTop()+(pointerY - preDy);
                            final int w = view.getWidth();
                            final int h = view.getHeight();
                            final int r = l + w;
                            final int b = t + h;

                            // Reports the would-be center with the current diameter. A false
                            // return skips the move but still consumes the event.
                            if (mListener != null && !mListener.onDrag(l + w/2, t + h/2, mScale)) {
                                return true;
                            }
                            view.layout(l, t, r, b);
                            break;
                        // A touch that never passed the slop counts as a tap and reaches
                        // onSingleTapUp.
                        case MotionEvent.ACTION_UP:
                            if (!isDragging) {
                                if (mListener != null) {
                                    mListener.onSingleTapUp();
                                }
                            }
                            isDragging = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            isDragging = false;
                            break;

                        // Unhandled actions clear the drag flag, record the pointer and return
                        // false.
                        default:
                            isDragging = false;
                            preDx = pointerX;
                            preDy = pointerY;
                            return false;
                    }
                    // Records this event's pointer as the base for the next move delta.
                    preDx = pointerX;
                    preDy = pointerY;
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View parent = findViewById(R.id.morphing_point_root);
        if (parent != null) {
            // While this view is visible but laid out at the parent's origin, the inner root is
            // hidden; at any other position it is shown.
            if (left == 0 && top == 0 && getVisibility() == View.VISIBLE) {
                parent.setVisibility(View.INVISIBLE);
            } else {
                parent.setVisibility(View.VISIBLE);
            }
        }

        super.onLayout(changed, left, top, right, bottom);

        // The first layout fixes the starting diameter from the frame width.
        if (mScale < 0) {
            mScale = right - left;
        }
        ViewParent parentView = getParent();
        // Also turns off clipping in the parent, so the handle is drawn past this frame's bounds.
        if (parentView instanceof ViewGroup) {
            ((ViewGroup)parentView).setClipChildren(false);
        }
        layoutImageScaling(right - left, bottom - top);
    }

    /**
     * 子ビューおよび孫ビューの座標をセットする
     * @param width
     * @param height
     */
    private void layoutImageScaling(int width, int height) {
        // The inner root may be missing, in which case nothing is placed.
        View parent = findViewById(R.id.morphing_point_root);
        if (parent == null) return;
        parent.layout(0, 0, width, height);

        float widthHalf = (float)width / 2;
        // The circle uses mScale, not the frame size, so below the 100 px minimum it is drawn
        // smaller than the frame and centered in it.
        int diameter = mScale;
        // 中心点を置く
        View morphingCircleView = findViewById(R.id.morphing_point);
        float size = diameter / 2.0f;
        // widthHalf is used for both axes, again relying on a square frame.
        morphingCircleView.layout((int)(widthHalf - size), (int)(widthHalf - size), (int)(widthHalf + size), (int)(widthHalf + size));


        // スケール画像の位置を取得して配置
        double theta = -0.7853981633974483;
        // The handle's center goes on the circle edge, at radius diameter/2 along this angle. The
        // handle's own half width is subtracted so the image is centered on that point. With
        // diameter 200, the handle center is 100 px from the circle center.
        double x_ = Math.cos(theta);
        double y_ = Math.sin(theta);

        double l = (double)diameter /2;

        View imageScaling = findViewById(R.id.imgScaling);
        // Uses the handle's laid-out width for both sides, treating the handle as square.
        float w = (float)imageScaling.getWidth();
        float halfWidth = w /2;
        float imageScalingX = (float)(l * x_) + widthHalf - halfWidth;
        float imageScalingY = (float)(l * y_) + widthHalf - halfWidth;

        imageScaling.layout((int)(imageScalingX), (int)(imageScalingY),
                (int)(imageScalingX + w), (int)(imageScalingY + w));
    }

    /**
     * True from a scale-handle down, or from a move past the slop, until up or cancel.
     */
    public boolean isDragging() { return isDragging;}
}
