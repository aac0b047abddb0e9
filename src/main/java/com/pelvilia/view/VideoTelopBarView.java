/*
 * Draws one subtitle entry as a bar on a timeline and lets the user change its times by touch. The
 * bar's left margin and width are its start time and duration, scaled by one dimension per 1000
 * ms. The left and right handles each resize the bar from one edge, while a long press on a handle
 * or on the bar itself moves the whole bar. All three share TelopBarDragListener, which turns
 * horizontal finger movement into millisecond deltas. Each callback computes a new start and
 * duration, asks VideoTelopBarViewListener.onChangeDragging to accept them, and only then applies
 * them through setTime.
 */
package com.pelvilia.view;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.Logger;
import com.calnotor.R;

/**
 * 動画編集の字幕編集のアイテムViewクラス
 */
public class VideoTelopBarView extends FrameLayout {
    private static final Logger LOG = new Logger(VideoTelopBarView.class.getSimpleName());

    /**
     * Milliseconds covered by one timeline scale cell of width video_telop_timeline_scale_width;
     * used both for converting pixels to time and time to pixels.
     */
    private static final int CELL_MILLISECOND = 1000;
    private static final float BAR_MOVE_ALPHA = 0.5f;

    /**
     * Current start and length of the bar in milliseconds; written only through setTime, and read
     * by every drag computation as the base for the next step.
     */
    private int mStartTime;
    private int mDuration;

    private VideoTelopBarViewListener mVideoTelopBarViewListener;
    /**
     * Kept so a long press on the bar body can turn that listener's parent-interception flag on
     * and off.
     */
    private TelopBarDragListener mTelopBarDragListener;

    public VideoTelopBarView(Context context) {
        super(context);
        initView();
    }

    public VideoTelopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoTelopBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.video_telop_bar, this);

        // The handles are created with parent interception blocked from the first touch, so a
        // scrolling parent cannot take over a resize gesture.
        findViewById(R.id.left_handle).setOnTouchListener(
                new TelopBarDragListener(new OnTelopBarDragListener() {
                    @Override
                    public void onDragStart() {
                        LOG.d("Left onDragStart");
                    }

                    @Override
                    public void onDragging(int deltaTime, boolean isLongPress) {
                        if (isLongPress) {
                            onTelopBarDragging(deltaTime);
                            return;
                        }

                        // Moves only the left edge and keeps the right edge fixed, clamping the
                        // start to between 0 and 500 ms before the end. With start 2000 and
                        // duration 3000 the end is 5000: a delta of -2500 clamps the start to 0,
                        // giving duration 5000, and a delta of +2800 clamps it to 4500, giving
                        // duration 500.
                        int startTime = mStartTime + deltaTime;
                        int endTime = mStartTime + mDuration - 500;

                        if (startTime < 0) {
                            startTime = 0;
                        } else if (startTime > endTime) {
                            startTime = endTime;
                        }
                        int duration = mStartTime + mDuration - startTime;

                        // A listener returning false rejects the new times and the bar keeps its
                        // old ones; with no listener the change always applies.
                        if (mVideoTelopBarViewListener != null) {
                            if (mVideoTelopBarViewListener.onChangeDragging(
                                    VideoTelopBarView.this,
                                    startTime,
                                    duration,
                                    false)) {
                                setTime(startTime, duration);
                            }
                        } else {
                            setTime(startTime, duration);
                        }
                    }

                    @Override
                    public void onDragEnd() {
                        LOG.d("Left onDragEnd");
                        if (mVideoTelopBarViewListener != null) {
                            mVideoTelopBarViewListener.onChangeDragEnd(
                                    VideoTelopBarView.this, mStartTime, mDuration);
                        }
                    }

                    @Override
                    public void onLongPress() {
                        onBarMoveStart();
                    }

                    @Override
                    public void onActionUp() {
                        onBarMoveEnd();
                    }
                }, true));

        findViewById(R.id.right_handle).setOnTouchListener(
                    new TelopBarDragListener(new OnTelopBarDragListener() {
                        @Override
                        public void onDragStart() {
                            LOG.d("Right onDragStart");
                        }

                        @Override
                        public void onDragging(int deltaTime, boolean isLongPress) {
                            if (isLongPress) {
                                onTelopBarDragging(deltaTime);
                                return;
                            }

                            // Moves only the right edge. The new end is the old end plus the
                            // delta, held at least half a cell (500 ms) after the start, then
                            // turned back into a duration. With start 2000 and duration 3000, a
                            // delta of -2800 gives end 2200, which is raised to 2500, so the
                            // duration is 500; there is no upper bound here.
                            int startTime = mStartTime;
                            int endTime = mStartTime + CELL_MILLISECOND / 2;
                            int duration = mStartTime + mDuration + deltaTime;

                            if (duration < endTime) {
                                duration = endTime;
                            }

                            duration = duration - startTime;

                            if (mVideoTelopBarViewListener != null) {
                                if (mVideoTelopBarViewListener.onChangeDragging(VideoTelopBarView.this, startTime, duration, false)) {
                                    setTime(startTime, duration);
                                }
                            } else {
                                setTime(startTime, duration);
                            }
                        }

                        @Override
                        public void onDragEnd() {
                            LOG.d("Right onDragEnd");
                            if (mVideoTelopBarViewListener != null) {
                                mVideoTelopBarViewListener.onChangeDragEnd(VideoTelopBarView.this, mStartTime, mDuration);
                            }
                        }

                        @Override
                        public void onLongPress() {
                            onBarMoveStart();
                        }

                        @Override
                        public void onActionUp() {
                            onBarMoveEnd();
                        }
                    }, true));

        setMoveGesture();
    }

    /**
     * Dims the bar while it is being moved and, as long-press feedback, vibrates for 50 ms when
     * the device has a vibrator.
     */
    private void onBarMoveStart() {
        setAlpha(BAR_MOVE_ALPHA);
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            // バイブを使用出来るなし振動させる
            vibrator.vibrate(50);
        }
    }

    private void onBarMoveEnd() {
        setAlpha(1.0f);
    }

    /**
     * Shifts both edges by the same delta so the duration stays the same; when the start would
     * drop below 0, the bar is pinned at 0 with its duration kept. For example, start 300,
     * duration 1000 and delta -500 give start 0 and end 1000. The listener gets isLongPress true,
     * so it can tell a move from a resize.
     */
    private void onTelopBarDragging(int deltaTime) {
        int startTime = mStartTime + deltaTime;
        int endTime = mStartTime + mDuration + deltaTime;
        if (startTime < 0) {
            startTime = 0;
            endTime = mDuration;
        }

        int duration = endTime - startTime;
        if (mVideoTelopBarViewListener != null) {
            if (mVideoTelopBarViewListener.onChangeDragging(VideoTelopBarView.this, startTime, duration, true)) {
                setTime(startTime, duration);
            }
        } else {
            setTime(startTime, duration);
        }
    }

    public void setVideoTelopBarViewListener(VideoTelopBarViewListener videoTelopBarViewListener) {
        mVideoTelopBarViewListener = videoTelopBarViewListener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        View leftHandle = findViewById(R.id.left_handle);
        View rightHandle = findViewById(R.id.right_handle);

        // The handles are on screen only for the selected bar, so only that bar can be resized;
        // the body move gesture stays active either way.
        leftHandle.setVisibility(selected ? VISIBLE : GONE);
        rightHandle.setVisibility(selected ? VISIBLE : GONE);
    }

    public void setTelopTitle(String title) {
        TextView telopTitle = findViewById(R.id.telop_title);
        telopTitle.setText(title);
    }

    /**
     * The return value of onChangeDragging decides whether the view applies the proposed times.
     */
    public interface VideoTelopBarViewListener {
        void onChangeDragStart(VideoTelopBarView view, int startTime, int duration);
        boolean onChangeDragging(VideoTelopBarView view, int startTime, int duration, boolean isLongPress);
        void onChangeDragEnd(VideoTelopBarView view, int startTime, int duration);
    }

    /**
     * The body listener starts without blocking the parent, so ordinary swipes still reach it.
     * Only after a long press does it block interception, and it releases it again on finger up or
     * cancel. Drags without a long press change no times here.
     */
    private void setMoveGesture() {
        mTelopBarDragListener = new TelopBarDragListener(
                new OnTelopBarDragListener() {

                    @Override
                    public void onDragStart() {
                        LOG.d("TelopBar onDragStart");
                    }

                    @Override
                    public void onDragging(int deltaTime, boolean isLongPress) {
                        LOG.d(String.format("TelopBar onDragging deltaTime:%d isLongPress:%b", deltaTime, isLongPress));
                        if (isLongPress) {
                            onTelopBarDragging(deltaTime);
                        }
                    }

                    @Override
                    public void onDragEnd() {
                        LOG.d("TelopBar onDragEnd");
                        if (mVideoTelopBarViewListener != null) {
                            mVideoTelopBarViewListener.onChangeDragEnd(
                                    VideoTelopBarView.this, mStartTime, mDuration);
                        }
                    }

                    @Override
                    public void onLongPress() {
                        setCancelParentEvent(true);
                        onBarMoveStart();
                    }

                    @Override
                    public void onActionUp() {
                        onBarMoveEnd();
                        setCancelParentEvent(false);
                    }
                },
                false);
        setOnTouchListener(mTelopBarDragListener);
    }


    private void setCancelParentEvent(boolean isCancelParentEvent) {
        if (mTelopBarDragListener == null) {
            return;
        }
        mTelopBarDragListener.isCancelParentEvent = isCancelParentEvent;
    }

    public void setTime(int startTime, int duration) {
        mStartTime = startTime;
        mDuration = duration;

        updateLayout(mStartTime, mDuration);
    }

    /**
     * A new params object is built from the current one, and its width and left margin are set
     * from the times. With CELL_WIDTH 100 px, a start of 2500 and a duration of 1500 give a margin
     * of 250 px and a width of 150 px.
     */
    private void updateLayout(int startTime, int duration) {
        final int CELL_WIDTH = (int) getResources().getDimension(R.dimen.video_telop_timeline_scale_width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getLayoutParams());

        double layoutWidth = duration * CELL_WIDTH / (double) CELL_MILLISECOND;
        double layoutMarginLeft = CELL_WIDTH * startTime / (double) CELL_MILLISECOND;

        params.width = (int) layoutWidth;
        params.leftMargin = (int) layoutMarginLeft;
        setLayoutParams(params);
    }

    private interface OnTelopBarDragListener {
        void onDragStart();
        void onDragging(int deltaTime, boolean isLongPress);
        void onDragEnd();
        void onLongPress();
        void onActionUp();
    }

    /**
     * Shared touch handler that tracks the finger in screen coordinates and starts a drag once the
     * finger moves past the system touch slop. It then reports each move as a millisecond delta,
     * together with whether a long press came first.
     */
    private class TelopBarDragListener implements OnTouchListener {

        /**
         * beforeX is the x of the previous event and startX the x at touch down; remainderTime
         * keeps the fractional milliseconds lost when a delta is truncated.
         */
        float beforeX;
        float startX;
        boolean isDragging = false;
        boolean isLongPress = false;
        /**
         * Read on every touch event and passed to the parent as the disallow-intercept request, so
         * a change takes effect from the next event.
         */
        boolean isCancelParentEvent = false;
        GestureDetector tapGestureDetector;
        OnTelopBarDragListener listener;
        int touchSlop;
        double remainderTime = 0;

        public TelopBarDragListener(OnTelopBarDragListener listener, boolean isCancelParentEvent) {
            this.isCancelParentEvent = isCancelParentEvent;
            this.listener = listener;

            ViewConfiguration configuration = ViewConfiguration.get(VideoTelopBarView.this.getContext());
            touchSlop = configuration.getScaledTouchSlop();

            // Tap and long-press detection run alongside the drag tracking; a single tap calls
            // performClick on the bar, since onTouch consumes every event.
            tapGestureDetector = new GestureDetector(
                    VideoTelopBarView.this.getContext(),
                    new GestureDetector.SimpleOnGestureListener(){
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            VideoTelopBarView.this.performClick();
                            return super.onSingleTapUp(e);
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            super.onLongPress(e);
                            LOG.d("onLongPress");
                            // Set before the callback so later move events report isLongPress
                            // true; it is reset on down, up and cancel.
                            isLongPress = true;
                            listener.onLongPress();
                        }
                    });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] location = new int[2];
            float x;
            int deltaTime = 0;
            // Adding the view's screen position gives an absolute x, which stays steady while the
            // bar itself moves under the finger as setTime changes its margin.
            view.getLocationOnScreen(location);
            view.getParent().requestDisallowInterceptTouchEvent(isCancelParentEvent);

            tapGestureDetector.onTouchEvent(event);

            int action = event.getAction();
            x = event.getX() + location[0];
            float differentX = x - beforeX;
            // The step is measured against the previous event's x; on down it is unused, since
            // beforeX is reset there.
            beforeX = x;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isLongPress = false;
                    isDragging = false;
                    beforeX = x;
                    startX = x;
                    remainderTime = 0;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // onDragEnd follows only a drag that passed the slop, while onActionUp always
                    // runs, so the dimming and the parent interception are reset even after a long
                    // press without movement.
                    if (isDragging) {
                        listener.onDragEnd();
                    }
                    isLongPress = false;
                    isDragging = false;
                    listener.onActionUp();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) {
                        float diff = Math.abs(startX - x);

                        // Movement inside the slop is not turned into time; the first drag step
                        // uses only the distance since the previous event.
                        if (diff > touchSlop){
                            isDragging = true;
                            listener.onDragStart();
                            if (mVideoTelopBarViewListener != null) {
                                mVideoTelopBarViewListener.onChangeDragStart(
                                        VideoTelopBarView.this, mStartTime, mDuration);
                            }
                        }
                    }

                    if (isDragging) {
                        final int CELL_WIDTH = (int) getResources().getDimension(R.dimen.video_telop_timeline_scale_width);
                        // E.g. 25 px with CELL_WIDTH 100 gives 250 ms. The fraction left by the int
                        // cast is carried into the next step.
                        double exactTime = (double) differentX / CELL_WIDTH * CELL_MILLISECOND + remainderTime;
                        deltaTime = (int) exactTime;
                        remainderTime = exactTime - deltaTime;
                        listener.onDragging(deltaTime, isLongPress);
                    }
                    break;
            }
            // Consumes every event so this view keeps receiving the whole gesture.
            return true;
        }
    }
}
