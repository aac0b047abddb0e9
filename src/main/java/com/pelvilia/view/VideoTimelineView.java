/*
 * Shows a video as a horizontal strip of thumbnails under a fixed centre playhead, where one cell
 * width of scrolling equals 500 ms. setVideoUri starts a VideoFrameCreator whose callbacks swap in
 * new thumbnail arrays on the UI thread and refresh the adapter. The adapter pads the strip with
 * blank header and footer cells half the view wide, so time 0 and the end can both reach the
 * centre. getTime and setTime convert between milliseconds and scroll pixels through getScrollPos
 * and setScrollPos. Scroll callbacks keep mIsDragging and mCurrentTime up to date, notify the
 * Listener and move the marker overlay views, whose touches are passed on to the RecyclerView.
 */
package com.pelvilia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.pelvilia.view.utils.VideoFrameCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoTimelineView extends FrameLayout {

    private static final Logger LOG = new Logger(VideoTimelineView.class.getSimpleName());

    /**
     * The scroll-state path calls onBeginDragging, onEndDragging and onScrollStateChanged without
     * a null check, so mListener is expected to be set before the user can scroll the strip.
     */
    public static interface Listener {

        // 再生ヘッドの位置が変化した時
        // state RecyclerView.SCROLL_STATE_IDLE / RecyclerView.SCROLL_STATE_DRAGGING / RecyclerView.SCROLL_STATE_SETTLING
        void onScrollStateChanged(VideoTimelineView videoTimelineView, int time, int state);
        // ドラッグの開始
        void onBeginDragging(VideoTimelineView videoTimelineView);
        // ドラッグの終了
        void onEndDragging(VideoTimelineView videoTimelineView);

        /**
         * Called when a marker is pressed and released within the system touch slop; a longer
         * movement is treated as a drag of the strip instead.
         */
        void onMarkerClicked( VideoTimelineView videoTimelineView,  Marker marker);

    }

    /**
     * Each thumbnail cell stands for this many milliseconds, so one cell width of scroll equals
     * 500 ms everywhere times and pixels are converted.
     */
    static final int INTERVAL_MILLISECOND = 500;
    /**
     * Length in milliseconds of the animation used by setTime(time, true).
     */
    static final int SCROLL_ANIMATION_TIME = 400;

    public Listener mListener;
    private int mDurationMillisecond = 0;
    /**
     * One bitmap per full or partial 500 ms cell; its length fixes the adapter count at length +
     * 2, and creator callbacks replace the whole array.
     */
    private Bitmap[] mThumbnailList = new Bitmap[]{};
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * True while the RecyclerView scroll state is anything but idle, so a settling fling still
     * counts as dragging; only onScrollStateChanged changes it.
     */
    private boolean mIsDragging = false;
    /**
     * Last laid-out width, compared in onLayout so that the adapter rebind and time restore run
     * only when the width really changes.
     */
    private int mWidth = 0;
    /**
     * Time saved by setTime and during drags, and restored after a width change.
     */
    private int mCurrentTime = 0;
    /**
     * Markers in insertion order; several markers may share the same time.
     */
    private List<Marker> mMarkerList = new ArrayList<Marker>();

    /**
     * Adapter position 0 is the header, positions 1 to length-1 are full cells, position length is
     * the last cell, and length+1 is the footer.
     */
    final int ITEM_VIEW_TYPE_HEADER = 0;
    final int ITEM_VIEW_TYPE_ITEM = 1;
    final int ITEM_VIEW_TYPE_ITEM_LAST = 2;
    final int ITEM_VIEW_TYPE_FOOTER = 3;

    public VideoTimelineView(Context context) {
        super(context);
        initView(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_timeline, this);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(new Adapter());
        mRecyclerView.setClickable(false);

        // Runs on every change in scroll offset and reports the live time; SETTLING is reported as
        // DRAGGING here because mIsDragging stays true for any non-idle state.
        mRecyclerView.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (mListener != null) {
                    mListener.onScrollStateChanged(VideoTimelineView.this, getTime(), mIsDragging ? RecyclerView.SCROLL_STATE_DRAGGING : RecyclerView.SCROLL_STATE_IDLE);
                }
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                int time = getTime();
                boolean isDragging = (newState != RecyclerView.SCROLL_STATE_IDLE);
                // A drag begins when the state leaves idle and ends only when it returns to idle,
                // so a fling that goes from dragging to settling raises no extra begin or end
                // event.
                if (isDragging && !mIsDragging) {
                    mCurrentTime = time;
                    mListener.onBeginDragging(VideoTimelineView.this);
                    LOG.d(String.format("mRecyclerView onScrollStateChanged begin newState:%d", newState));
                } else if (!isDragging && mIsDragging) {
                    mListener.onEndDragging(VideoTimelineView.this);
                    LOG.d(String.format("mRecyclerView onScrollStateChanged end newState:%d", newState));
                }
                // Tested before mIsDragging is updated, so the event that ends a drag still saves
                // the final time.
                if (mIsDragging) {
                    // ドラッグ処理中の場合、現在の時刻を保存
                    mCurrentTime = time;
                }
                mIsDragging = isDragging;
                mListener.onScrollStateChanged(VideoTimelineView.this, time, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LOG.d(String.format("mRecyclerView onScrolled dx:%d dy:%d", dx, dy));
                super.onScrolled(recyclerView, dx, dy);
                // Moves the markers after every scroll step so that they stay in line with the
                // thumbnails.
                relocateMarkerPosition();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The header and footer widths are half the view width, so a width change needs a rebind.
        // The saved time is captured now and reapplied after 200 ms, once the RecyclerView has
        // laid out the new margins.
        if (mWidth != getWidth()) {
            LOG.d(String.format("onLayout currentTime:%d scrollPosTime:%d", mCurrentTime, getTime()));

            mWidth = getWidth();

            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }

            final int time = mCurrentTime;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTime(time);
                }
            }, 200);
        }
    }

    /**
     * The current thumbnail job. Posted callbacks compare their own creator with this field and
     * drop their results once it has been replaced or cleared.
     */
    VideoFrameCreator mVideoFrameCreator = null;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the field makes any callbacks already posted see a mismatch and return without
        // touching the adapter.
        if (mVideoFrameCreator != null) {
            mVideoFrameCreator.cancel();
            mVideoFrameCreator = null;
        }
    }

    public void setVideoTimelineBackgroundColor(final int color) {
        if (mRecyclerView != null) {
            mRecyclerView.setBackgroundColor(color);
        }
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    public int getDuration() {
        return mDurationMillisecond;
    }

    /**
     * Cancels any earlier job, then builds a new creator on its own single-thread executor.
     * Duration and the first thumbnail array are read synchronously, so getTime and the adapter
     * work before any frame arrives; the final notify shows that first array at once.
     */
    public void setVideoUri(Uri videoUri, boolean waitFinish, int baseWidth, int baseHeight) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        if (mVideoFrameCreator != null) {
            mVideoFrameCreator.cancel();
            mVideoFrameCreator = null;
        }
        mVideoFrameCreator = new VideoFrameCreator(getContext(), executorService, videoUri, INTERVAL_MILLISECOND, waitFinish, baseWidth, baseHeight);
        mDurationMillisecond = mVideoFrameCreator.getDuration();
        mThumbnailList = mVideoFrameCreator.getThumbnailList();
        // Captured so that each posted update can check whether it still belongs to the current
        // job.
        final VideoFrameCreator creator = mVideoFrameCreator;

        mVideoFrameCreator.makeBitmapListFromVideo(new VideoFrameCreator.VideoFrameCreatorCallback() {
            @Override
            public void onSuccessComplete(Bitmap[] bitmaps, int targetNumber) {
                // Callbacks may arrive off the main thread, so the array swap and the adapter
                // notify are posted to the view's thread.
                post(() -> {
                    if (mVideoFrameCreator != creator) {
                        return;
                    }
                    mThumbnailList = bitmaps;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                });
            }

            @Override
            public void onUpdate(Bitmap[] bitmaps, int bitmapNumber, int targetNumber) {
                post(() -> {
                    if (mVideoFrameCreator != creator) {
                        return;
                    }
                    mThumbnailList = bitmaps;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                });
            }

            @Override
            public void onErrorEnd() {
                LOG.e("The movie is not valid.");
            }
        });

        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns how far the strip has scrolled in pixels, measured from the header's left edge. The
     * header is taken to be middlePos wide and each cell cellWidth wide. Example: width 1000, cell
     * 100, first visible position 3 with left -40 gives 500 + 200 + 40 = 740.
     */
    private int getScrollPos() {
        final int middlePos = mRecyclerView.getWidth() / 2;
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);

        int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            // 表示中のアイテムがない場合
            return 0;
        }
        int leftOffset = mLinearLayoutManager.findViewByPosition(firstVisibleItemPosition).getLeft();
        // At position 0 the header is still partly visible, so its negative left edge alone is the
        // scroll amount.
        if (firstVisibleItemPosition > 0) {
            return middlePos + cellWidth * (firstVisibleItemPosition - 1) + leftOffset * -1;
        } else {
            return leftOffset * -1;
        }

    }

    /**
     * Inverse of getScrollPos. Example: width 1000, cell 100, scrollValue 740 gives rest 240,
     * index 2, offset -40 and position 3, so cell 3 is placed at left -40. Values below middlePos
     * only shift the header.
     */
    private void setScrollPos(int scrollValue) {
        final int middlePos = mRecyclerView.getWidth() / 2;
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);

        int position;
        int offset;
        if (scrollValue < middlePos) {
            position = 0;
            offset = -scrollValue;
        } else {
            int rest = (scrollValue - middlePos);
            position = rest / cellWidth;
            offset = -(rest - cellWidth * position);
            position += 1;
        }
        mLinearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    public void setTime(int time) {
        setTime(time, false);
    }

    /**
     * Converts milliseconds to scroll pixels as cellWidth × time / 500; with a 100 px cell, 3700
     * ms becomes 740 px. The animated branch runs from the current time to the target over 400 ms
     * and calls the plain branch on each frame, so mCurrentTime reaches the target on the last
     * frame.
     */
    public void setTime(int timeValue, boolean animate) {
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
        int position = (int) (((double) cellWidth) * ((double) timeValue) / INTERVAL_MILLISECOND); // 時間をスクロール量(px)に変換

        if (animate) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(getTime(), timeValue).setDuration(SCROLL_ANIMATION_TIME);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int value = (int) animation.getAnimatedValue();
                    setTime(value, false);
                }
            });
            valueAnimator.start();
        } else {
            setScrollPos(position);
            mCurrentTime = timeValue;
            // Markers are placed using the time read back from the scroll position, which is
            // clamped and rounded and can differ slightly from timeValue.
            relocateMarkerPosition(getTime());
        }
    }

    /**
     * Scales scroll pixels against the full strip length (duration / 500 × cellWidth) and clamps
     * the result to 0..duration. Example: duration 10000 and cell 100 give a length of 2000 px, so
     * 740 px gives 3700 ms.
     */
    public int getTime() {
        int time = getScrollPos();
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
        int maxCellWidth = (int) ((mDurationMillisecond / (double) INTERVAL_MILLISECOND) * cellWidth);
        return Math.min(mDurationMillisecond, Math.max(0, (int) (mDurationMillisecond * ((double) time / (double) maxCellWidth))));
    }

    /**
     * Tolerance is half a marker width expressed in milliseconds: a 40 px marker on 100 px cells
     * gives 0.2 × 500 = 100 ms either side. The loop runs backwards, so the newest markers come
     * first.
     */
    public List<Marker> getNearlyMarker(int time) {
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
        final int markerWidth = (int) getContext().getResources().getDimension(R.dimen.video_sight_marker_width);
        final int tolerance = (int) Math.ceil(((double) markerWidth / cellWidth / 2.0) * INTERVAL_MILLISECOND);
        List<Marker> ret = new ArrayList<Marker>();
        for (int i = mMarkerList.size() - 1; i >= 0; --i) {
            Marker m = mMarkerList.get(i);
            if (time >= m.getTime() - tolerance
                    && time <= m.getTime() + tolerance) {
                ret.add(m);
            }
        }
        return ret;
    }

    public List<Marker> getMarkerList() {
        // Returns a new list, so callers can add or remove entries without changing mMarkerList;
        // the Marker objects themselves are shared.
        return new ArrayList<Marker>(mMarkerList);
    }

    /**
     * Adds a marker view to the marker_layout overlay and does not check for an existing marker at
     * the same time. The view is pinned to the overlay's top, bottom and start, and its horizontal
     * place comes only from translationX set by relocateMarkerPosition.
     */
    public void addMarker(int time) {
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.marker_layout);

        int markerWidth = (int) getContext().getResources().getDimension(R.dimen.video_sight_marker_width);

        ImageView imageButton = new ImageView(getContext());
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setSelected(false);
        imageButton.setId(View.generateViewId());

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
        lp.width = markerWidth;
        lp.height =markerWidth;
        // Constraint value 0 is ConstraintLayout's PARENT_ID, so the marker is centred vertically
        // and starts at the overlay's left edge.
        lp.topToTop = 0;
        lp.bottomToBottom = 0;
        lp.startToStart = 0;
        imageButton.setLayoutParams(lp);

        imageButton.setImageResource(R.drawable.ic_video_timeline_marker);
        imageButton.setScaleType( ImageView.ScaleType.FIT_CENTER);
        imageButton.setPadding(0, 0, 0, 0);

        Marker m = new Marker( time, imageButton);

        // The marker sits above the strip, so its touches would otherwise never reach the
        // RecyclerView. Each event is copied and shifted by the marker's offset from the
        // RecyclerView, which turns marker-local coordinates into RecyclerView-local ones before
        // the copy is dispatched.
        imageButton.setOnTouchListener(new OnTouchListener() {
            // Raw screen coordinates of the down event, kept per marker to measure movement up to
            // the release.
            float x, y;
            boolean isDown = false;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {

                float x1 = event.getRawX();
                float y1 = event.getRawY();

                final int[] recyclerLocation = new int[2];
                final int[] markerLocation = new int[2];

                MotionEvent ev = MotionEvent.obtain(event);

                mRecyclerView.getLocationOnScreen(recyclerLocation);
                imageButton.getLocationOnScreen(markerLocation);

                ev.offsetLocation(markerLocation[0] - recyclerLocation[0], markerLocation[1] - recyclerLocation[1]);

                switch (event.getAction()) {
                    // Returning true makes this view receive the move and up events of the same
                    // gesture.
                    case MotionEvent.ACTION_DOWN: {
                        isDown = true;
                        x = x1;
                        y = y1;
                        mRecyclerView.dispatchTouchEvent(ev);
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (isDown) {
                            mRecyclerView.dispatchTouchEvent(ev);
                        }
                        break;
                    }

                    // Compares squared distance with squared slop to avoid a square root. Example:
                    // slop 8 and movement (3, 4) give 25 < 64, which is a tap. A tap fires
                    // onMarkerClicked; a longer movement forwards the up event so the RecyclerView
                    // can end its drag or start a fling.
                    case MotionEvent.ACTION_UP: {
                        boolean ret = false;
                        if (isDown) {
                            int deltaX = (int) (x1 - x);
                            int deltaY = (int) (y1 - y);
                            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                            if ((float) (deltaX * deltaX + deltaY * deltaY) < (float) (touchSlop * touchSlop)) {
                                isDown = false;
                                ret = true;
                                if (mListener != null) {
                                    mListener.onMarkerClicked(VideoTimelineView.this, m);
                                }
                            } else {
                                mRecyclerView.dispatchTouchEvent(ev);
                            }
                            isDown = false;
                        }
                        return ret;
                    }

                    // A cancelled gesture is forwarded so the RecyclerView also resets its drag
                    // state.
                    case MotionEvent.ACTION_CANCEL: {
                        if (isDown) {
                            mRecyclerView.dispatchTouchEvent(ev);
                        }
                        isDown = false;
                        break;
                    }
                }
                return false;
            }
        });

        layout.addView(imageButton);

        mMarkerList.add( m);

        relocateMarkerPosition(time);
    }

    private void relocateMarkerPosition() {
        relocateMarkerPosition(getTime());
    }

    /**
     * The visible window spans the RecyclerView width in milliseconds and is centred on
     * currentTime. Example: width 1000 and cell 100 give 5000 ms; with current 3700 and a marker
     * at 4000 the gap is 2800, which becomes 560 px, then 540 after moving left by half a 40 px
     * marker so its centre sits on the time.
     */
    private void relocateMarkerPosition(int currentTime) {
        final int cellWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
        final int markerWidth = (int) getContext().getResources().getDimension(R.dimen.video_sight_marker_width);
        final int halfMarkerWidth = (int) Math.ceil((markerWidth / 2));
        for (Marker m : mMarkerList) {
            int t = m.getTime();
            View markerView = m.button;
            int rangeInClock = (int) Math.ceil((mRecyclerView.getWidth() / (double) cellWidth) * INTERVAL_MILLISECOND);
            int timeGap = t - (currentTime - rangeInClock / 2);
            int w = (int) Math.ceil((timeGap / (double) rangeInClock) * mRecyclerView.getWidth());
            // Markers more than half their width off either edge are made INVISIBLE rather than
            // GONE, so they keep their layout.
            if (w + halfMarkerWidth >= 0 && w - halfMarkerWidth <= mRecyclerView.getWidth()) {
                w -= halfMarkerWidth;
                markerView.setTranslationX(w);
                markerView.setVisibility(View.VISIBLE );
            } else {
                markerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Removes every marker with exactly this time. Matches are collected first because removing
     * from mMarkerList inside the for-each loop would throw ConcurrentModificationException.
     */
    public void removeMarker( int time) {
        List<Marker> removeList = new ArrayList<Marker>();
        for (Marker m : mMarkerList) {
            if (m.getTime() == time) {
                ViewGroup v = (ViewGroup) m.button.getParent();
                if (v != null) {
                    v.removeView(m.button);
                }
                removeList.add(m);
            }
        }
        for (Marker m : removeList) {
            mMarkerList.remove(m);
        }
    }

    /**
     * Marker does not override equals, so only this exact instance is removed from the list.
     */
    public void removeMarker( Marker marker) {
        ViewGroup v = (ViewGroup) marker.button.getParent();
        if (v != null) {
            v.removeView(marker.button);
        }
        mMarkerList.remove(marker);
    }

    /**
     * The item count is the thumbnail count plus header and footer. With an empty array, position
     * 0 is the header and position 1 is the footer.
     */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Adapter() {

        }

        @Override
        public int getItemViewType(final int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_HEADER;
            } else if (position >= mThumbnailList.length + 1) {
                return ITEM_VIEW_TYPE_FOOTER;
            } else if (position == mThumbnailList.length) {
                return ITEM_VIEW_TYPE_ITEM_LAST;
            } else {
                return ITEM_VIEW_TYPE_ITEM;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == ITEM_VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_video_timeline_holder, parent, false);
                final int baseWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
                view.setLayoutParams(new FrameLayout.LayoutParams(baseWidth, FrameLayout.LayoutParams.MATCH_PARENT)); // 500msごとに1サムネイル
                return new ItemViewHolder(view);
            } else if (viewType == ITEM_VIEW_TYPE_ITEM_LAST) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_video_timeline_holder, parent, false);
                final int baseWidth = (int) getContext().getResources().getDimension(R.dimen.video_timeline_view_cell_width);
                int modWidth = (mDurationMillisecond % INTERVAL_MILLISECOND);
                int lastWidth = (modWidth == 0) ? baseWidth : (int) Math.floor(((double) modWidth / INTERVAL_MILLISECOND) * baseWidth);
                LOG.d(String.format("lastWidth:%d mDurationMillisecond:%d baseWidth:%d", lastWidth, mDurationMillisecond, baseWidth));
                view.setLayoutParams(new FrameLayout.LayoutParams(lastWidth, getHeight())); // 最後のセルは残り時間分の幅
                return new ItemViewHolder(view);
            } else {
                return new MarginViewHolder(); // Header / Footer
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                ViewGroup.LayoutParams params = itemViewHolder.itemView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                itemViewHolder.itemView.setLayoutParams(params);
                // The header holds position 0, so thumbnail i is shown at position i + 1.
                itemViewHolder.imageView.setImageBitmap(mThumbnailList[position - 1]);
            } else if (holder instanceof MarginViewHolder) {
                MarginViewHolder marginViewHolder = (MarginViewHolder) holder;
                // Half the current view width lets the first cell's left edge and the last cell's
                // right edge reach the centre playhead.
                marginViewHolder.setMargin(getWidth() / 2);
            }
        }

        @Override
        public int getItemCount() {
            return mThumbnailList.length + 2;
        }


    }

    /**
     * A blank 1 px high spacer whose width is set on every bind, so it follows width changes after
     * notifyDataSetChanged.
     */
    class MarginViewHolder extends RecyclerView.ViewHolder {

        public MarginViewHolder() {
            super(new View(getContext()));
        }

        public void setMargin(int width) {
            itemView.setLayoutParams(new FrameLayout.LayoutParams(width, 1));
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Holds a marker's time in milliseconds and its overlay view; the selected state is kept on
     * the view itself, so a selected-state drawable can show it.
     */
    public static class Marker {
        int time;
        View button;

        public Marker(int time, View button) {
            this.time = time;
            this.button = button;
        }
        public int getTime() { return time; }

        public void setSelected(boolean isSelected) {
            button.setSelected(isSelected);
        }
        public boolean isSelected() {
            return button.isSelected();
        }

    }
}
