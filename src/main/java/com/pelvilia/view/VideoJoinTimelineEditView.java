/*
 * Shows a horizontal, scrollable timeline of joined video clips. Each clip is a list row whose
 * width is proportional to its play duration, and blank spacer rows at both ends let the first and
 * last instants reach the middle of the view, which marks the current time. Each scroll recomputes
 * the time at the middle, then repositions the transition buttons, view-point markers and time
 * scale through the shared pixel/time conversion, and reports to the listener. Taps select clips,
 * buttons or markers, a long press enters move mode to reorder clips by dragging, and a pinch
 * changes the pixels per second.
 */
package com.pelvilia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.gestureexclusion.FrameLayoutExcludedBack;
import com.pelvilia.model.videojoin.VideoJoinInfo;
import com.pelvilia.model.videojoin.VideoJoinItem;

import java.util.ArrayList;
import java.util.Objects;

public class VideoJoinTimelineEditView extends FrameLayoutExcludedBack {
    private static final Logger LOG = new Logger(VideoJoinTimelineEditView.class.getSimpleName());
    /**
     * Duration of the animated scroll started by setCurrentTime(time, true).
     */
    private static final int SCROLL_ANIMATION_TIME = 300;//ms

    /**
     * View types of the adapter: position 0 is the header spacer, positions past the last clip are
     * the footer spacer, and every position in between is a clip. This is why clip index i is
     * always at adapter position i + 1.
     */
    private final int ITEM_VIEW_TYPE_HEADER = -1;
    private final int ITEM_VIEW_TYPE_FOOTER = -2;
    private final int ITEM_VIEW_TYPE_ITEM = 0;
    /**
     * Bounds for the pinch zoom factor applied to cellWidthOrg. A pinch that would leave this
     * range is ignored rather than clamped.
     */
    private final double ITEM_WIDTH_SCALE_MIN = 0.4;
    private final double ITEM_WIDTH_SCALE_MAX = 3.0;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Time ruler kept in step with the list's scroll position and cell width.
     */
    private VideoJoinTimelineScaleView scaleView;
    /**
     * Starts as an empty model so the view can be inflated and measured before setVideoJoinInfo
     * supplies real data.
     */
    private VideoJoinInfo videoJoinInfo = new VideoJoinInfo();
    /**
     * The clip (or the transition before it, see isSelectedTransition) currently selected; null
     * when nothing is selected. Compared by identity throughout.
     */
    private VideoJoinItem selectedItem;
    /**
     * Base width in pixels of one second of video, read from resources. Multiplied by
     * cellWidthScale, it gives the pixels per 1000 ms used by every time/pixel conversion here.
     */
    private int cellWidthOrg;
    /**
     * True while a clip is being reordered. All cells then take the fixed base width, the header
     * spans the full view width, and the overlays are hidden.
     */
    private boolean isMoveMode = false;
    /**
     * Set between onScaleBegin and onScaleEnd so that thumbnail refreshes are skipped while the
     * zoom is changing.
     */
    private boolean isScaling = false;
    private double cellWidthScale = 1;
    private VideoJoinTimelineEditViewListener listener;
    /**
     * When true, the selection refers to the transition button at the head of selectedItem rather
     * than to the clip itself.
     */
    private boolean isSelectedTransition = false;
    /**
     * True from the first non-idle scroll state until the list returns to idle, so it also covers
     * fling settling, not only finger drags.
     */
    private boolean mIsDraggingTimeline = false;
    /**
     * Set by setEnabled(false). Touch handlers then consume events so the timeline cannot be
     * scrolled by hand.
     */
    private boolean isDisableDragScroll = false;
    private boolean disableLongPress = false;

    public interface VideoJoinTimelineEditViewListener {
        void onAddVideoJoin(VideoJoinTimelineEditView view);

        void onTapItem(VideoJoinTimelineEditView view, VideoJoinItem item, boolean isTransitionButton);

        void onClickViewPoint(VideoJoinTimelineEditView view, int viewPointTime, VideoJoinItem item, int timeFromItemHead, boolean isSelected);

        void onMoveStart(VideoJoinTimelineEditView view, VideoJoinItem item);

        void onMoveEnd(VideoJoinTimelineEditView view, VideoJoinItem item, int insertPosition);

        void onBeginTimelineDragging(VideoJoinTimelineEditView view);

        void onEndTimelineDragging(VideoJoinTimelineEditView view);

        void onScrollTimeline(VideoJoinTimelineEditView view, int time, boolean isDragging);
    }

    public VideoJoinTimelineEditView(@NonNull Context context) {
        super(context);
        this.initView(context);
    }

    public void setListener(VideoJoinTimelineEditViewListener listener) {
        this.listener = listener;
    }

    /**
     * Clears any scale or move state and rebinds only the rows of the previous and new selection,
     * so their selected borders update without a full refresh. Either item may be null.
     */
    public void setSelectedItem(VideoJoinItem item, boolean isSelectedTransition) {
        this.isScaling = false;
        this.isMoveMode = false;
        VideoJoinItem prevItem = this.selectedItem;
        this.selectedItem = item;
        this.isSelectedTransition = isSelectedTransition;
        TimelineAdapter adapter = (TimelineAdapter) mRecyclerView.getAdapter();
        for (int i = 0; i < videoJoinInfo.getVideoJoinItemCount(); i++) {
            VideoJoinItem targetItem = videoJoinInfo.getVideoJoinItem(i);
            if (targetItem == this.selectedItem || targetItem == prevItem) {
                // Adapter position is model index + 1 because of the header spacer.
                adapter.notifyItemChanged(i + 1);
            }
        }
        this.updateTransitionButtons();
    }

    /**
     * Marks as selected only the transition button that belongs to selectedItem, and only when the
     * selection is a transition. Every other button is unselected.
     */
    private void updateTransitionButtons() {
        FrameLayout area = this.findViewById(R.id.transition_menu_button_area);
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinTransitionButtonView) {
                VideoJoinTransitionButtonView button = (VideoJoinTransitionButtonView) v;
                button.setSelected((button.getVideoJoinItem() == this.selectedItem) && isSelectedTransition);
            }
        }
    }

    /**
     * Looks up the index before deleting, because the adapter must be told the position the clip
     * held; an item not in the model is ignored. Afterwards the ruler length and the transition
     * buttons are rebuilt from the shortened model.
     */
    public void deleteItem(VideoJoinItem item) {
        int pos = videoJoinInfo.indexOf(item);
        if (pos < 0) {
            return;
        }
        videoJoinInfo.deleteVideoJoinItem(item);
        // The removed row is one past the model index because of the header.
        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyItemRemoved(pos + 1);
        scaleView.setDuration(videoJoinInfo.getTotalPlayTime());
        this.updateTransitionButtons();
        // Drops the button whose clip is gone and moves the rest to the new clip boundaries.
        this.relocationTransitionButtons();
    }

    public boolean isDraggingTimeline() {
        return mIsDraggingTimeline;
    }

    /**
     * Callback used by checkTapChildView; returns true when the tapped child was handled, which
     * stops the search.
     */
    interface OnTapViewListener {
        boolean onTapView(View view);
    }

    /**
     * Row holder for one clip. It draws a strip of thumbnails, one per second of duration, inside
     * a rounded, clipped container, with a border shown when the clip is selected.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout imageContainer;
        View selectedBorder;
        VideoJoinItem item;
        int cellWidth;
        boolean isMoveMode = false;

        ItemViewHolder(View itemView) {
            super(itemView);
            imageContainer = itemView.findViewById(R.id.image_container);
            selectedBorder = itemView.findViewById(R.id.selected_border);
            // Corner radius captured once per holder; the outline provider reads the view's
            // current size each time the outline is built.
            final float itemRoundRadius = itemView.getResources().getDimension(R.dimen.video_join_timeline_item_round_radius);
            //角丸にする
            ViewOutlineProvider p = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(r, itemRoundRadius);
                }
            };
            imageContainer.setOutlineProvider(p);
            imageContainer.setClipToOutline(true);
        }

        public static ItemViewHolder create(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.viewholder_video_join_timeline_item, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Only toggles the border's visibility; the container's layout parameters are set back
         * unchanged.
         */
        public void setSelected(boolean isSelected) {
            LOG.d("ItemViewHolder setSelected() " + isSelected);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageContainer.getLayoutParams();
            if (isSelected) {
                selectedBorder.setVisibility(View.VISIBLE);
            } else {
                selectedBorder.setVisibility(View.INVISIBLE);
            }
            imageContainer.setLayoutParams(params);
        }

        /**
         * Sizes the row from the clip's duration, or to the fixed base width in move mode, where
         * all clips look alike for dragging. Then it fills the thumbnails. isMoveMode must be
         * assigned before this call.
         */
        public void setItem(VideoJoinItem item, int cellWidth) {
            this.item = item;
            this.cellWidth = cellWidth;
            if (isMoveMode) {
                this.cellWidth = (int) itemView.getResources().getDimension(R.dimen.video_join_timeline_item_width);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.cellWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                itemView.setLayoutParams(params);
            } else {
                int duration = item.getPlayDuration();
                // Whole seconds and the leftover milliseconds are scaled separately. Example: 2500
                // ms at 100 px per second gives 2 * 100 + (int) (0.5 * 100) = 250 px.
                int width = ((duration / 1000) * cellWidth) + (int) (((duration % 1000) / 1000.0d) * cellWidth);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                itemView.setLayoutParams(params);
            }
            this.setImages();
            LOG.d("setItem");
        }

        /**
         * Lays out thumbnailCount images of cellWidth each: one per thumbnail plus one extra, or a
         * single one in move mode. A slot whose thumbnail is missing or null repeats the last
         * image shown, starting from the clip's first thumbnail.
         */
        private void setImages() {
            int height = (int) itemView.getResources().getDimension(R.dimen.video_join_timeline_height);
            Bitmap[] thumbnails = item.getThumbnailList();
            int thumbnailCount = isMoveMode ? 1 : thumbnails.length + 1;
            Bitmap lastImage = item.getFirstThumbnail();
            // When the child count already matches, the existing ImageViews are reused and only
            // resized if needed, which avoids rebuilding views on every rebind during scrolling or
            // zooming.
            if (imageContainer.getChildCount() == thumbnailCount) {//画像個数が同じ場合は新しく追加せずに差し替える
                LOG.d("cells count is same. " + thumbnailCount);
                for (int i = 0; i < thumbnailCount; i++) {
                    if (i < thumbnails.length && thumbnails[i] != null) {
                        lastImage = thumbnails[i];
                    }
                    ImageView img = (ImageView) imageContainer.getChildAt(i);
                    ViewGroup.LayoutParams params = img.getLayoutParams();
                    if (params.width != cellWidth || params.height != height) {
                        params.width = cellWidth;
                        params.height = height;
                        img.setLayoutParams(params);
                    }
                    img.setImageBitmap(lastImage);
                }
            } else {
                // A different count means the strip is rebuilt from scratch.
                imageContainer.removeAllViews();
                for (int i = 0; i < thumbnailCount; i++) {
                    if (i < thumbnails.length && thumbnails[i] != null) {
                        lastImage = thumbnails[i];
                    }
                    ImageView img = createImageView(lastImage);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellWidth, height);
                    imageContainer.addView(img, params);
                }
            }
        }

        private ImageView createImageView(Bitmap bmp) {
            ImageView v = new ImageView(itemView.getContext());
            v.setImageBitmap(bmp);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return v;
        }

    }

    /**
     * Spacer holder for the header and footer rows: a bare View, 1 px tall, whose width is set on
     * each bind.
     */
    static class MarginViewHolder extends RecyclerView.ViewHolder {
        public MarginViewHolder(@NonNull Context context) {
            super(new View(context));
        }

        public void setMargin(int width) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, 1);
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Adapter over videoJoinInfo with one spacer row before and one after the clips. It reads the
     * outer view's state (isMoveMode, cellWidthScale, selection) at bind time, so any change to
     * that state needs a notify call to take effect.
     */
    class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_HEADER;
            } else if (position >= videoJoinInfo.getVideoJoinItemCount() + 1) {
                return ITEM_VIEW_TYPE_FOOTER;
            }
            return ITEM_VIEW_TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LOG.d("onCreateViewHolder()");
            if (viewType == ITEM_VIEW_TYPE_HEADER || viewType == ITEM_VIEW_TYPE_FOOTER) {
                return new MarginViewHolder(getContext());
            }
            return ItemViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LOG.d("onBindViewHolder() " + position);
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = ((ItemViewHolder) holder);
                // Copied before setItem, which reads it to choose between fixed and duration-based
                // width.
                itemHolder.isMoveMode = isMoveMode;
                VideoJoinItem item = videoJoinInfo.getVideoJoinItem(position - 1);
                itemHolder.setItem(item, (int) (cellWidthOrg * cellWidthScale));
                // A clip looks selected only when the selection is the clip itself and not its
                // transition.
                itemHolder.setSelected((selectedItem == item) && !isSelectedTransition);
            } else if (holder instanceof MarginViewHolder) {
                MarginViewHolder headerFooterViewHolder = ((MarginViewHolder) holder);
                // In move mode the header is a full view width wide, which the long-press scroll
                // math relies on. The footer is given the largest int width.
                if (isMoveMode) {
                    if (position == 0) {
                        headerFooterViewHolder.setMargin(getWidth() - 0);
                    } else {
                        headerFooterViewHolder.setMargin(Integer.MAX_VALUE);
                    }
                } else {
                    // Normally each spacer is half the view width, so time 0 and the end of the
                    // last clip can both be scrolled to the middle line. Binding before layout
                    // reads a width of 0.
                    headerFooterViewHolder.setMargin((getWidth() / 2) - 0);
                }
            }
        }

        @Override
        public int getItemCount() {
            return videoJoinInfo.getVideoJoinItemCount() + 2;  //要素数は＋２。先頭と末尾は余白用
        }
    }

    public VideoJoinTimelineEditView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * When set, long presses and taps on transition buttons are ignored.
     */
    public void setDisableLongPress(boolean value) {
        this.disableLongPress = value;
    }

    public boolean isDisablelongPress() {
        return this.disableLongPress;
    }

    /**
     * Ignored while a clip itself (not a transition) is selected, so a tap on a button cannot
     * replace a clip selection; the listener decides what a tap on a button means.
     */
    private void onTapTransitionButton(VideoJoinTransitionButtonView view) {
        if(isDisablelongPress()){
            return;
        }
        if (this.selectedItem != null && !isSelectedTransition) {
            return;
        }
        VideoJoinItem item = view.getVideoJoinItem();
        if (listener != null) {
            listener.onTapItem(this, item, true);
        }
    }

    /**
     * Reports both the absolute timeline time of the marker and its time within the clip, plus
     * whether the marker was selected (under the middle line) when tapped.
     */
    private void onTapViewPointMarker(VideoJoinViewPointMarkerView view) {
        if (listener != null) {
            VideoJoinItem item = view.getVideoJoinItem();
            int time = view.getTime();
            // Converts the clip-relative marker time into a time on the whole joined timeline.
            int videoDuring = videoJoinInfo.getCurrentTime(item, time);
            boolean isSelected = view.isSelected();
            listener.onClickViewPoint(this, videoDuring, item, time, isSelected);
        }
    }

    /**
     * Buttons are vertically centered; their horizontal place is only set later by
     * relocationTransitionButtons through the start margin.
     */
    private VideoJoinTransitionButtonView addTransitionMarker(VideoJoinItem item) {
        FrameLayout area = this.findViewById(R.id.transition_menu_button_area);
        VideoJoinTransitionButtonView button = new VideoJoinTransitionButtonView(getContext());
        button.setVideoJoinItem(item);
        int size = (int) getResources().getDimension(R.dimen.video_join_timeline_transition_button_size);
        area.addView(button, new FrameLayout.LayoutParams(size, size, Gravity.CENTER_VERTICAL));
        return button;
    }

    /**
     * Rebuilds one transition button per clip, in model order. A button needs relocation before it
     * shows at the right place.
     */
    private void makeTransitionButtons() {
        FrameLayout area = this.findViewById(R.id.transition_menu_button_area);
        area.removeAllViews();
        for (int i = 0; i < videoJoinInfo.getVideoJoinItemCount(); i++) {
            VideoJoinItem item = videoJoinInfo.getVideoJoinItem(i);
            addTransitionMarker(item);
        }
    }

    /**
     * Rebuilds all view-point markers from each clip's stored time list. Each value is divided by
     * 1000 before it is passed to addViewPointMarker.
     */
    private void makeViewPointMarker() {
        FrameLayout area = this.findViewById(R.id.point_marker_area);
        area.removeAllViews();
        for (int i = 0; i < videoJoinInfo.getVideoJoinItemCount(); i++) {
            VideoJoinItem item = videoJoinInfo.getVideoJoinItem(i);
            long[] timelist = item.getSightOfTimeSet().getTimeList();
            for (long t : timelist) {
                addViewPointMarker(item, (int) (t / 1000));//mill sec to sec
            }
        }
    }

    /**
     * The marker is placed at the clip's start time plus the given time, but it stores the clip
     * and the time relative to the clip, so it can be repositioned after clips move.
     */
    public void addViewPointMarker(VideoJoinItem item, int time) {
        int pos = videoJoinInfo.getVideoStartTime(item) + time;
        VideoJoinViewPointMarkerView v1 = this.addViewPointMarkerView(pos);
        v1.setVideoJoinItem(item, time);
    }

    /**
     * Removes every marker of this clip at exactly this time, so duplicates go together. Matches
     * are collected first because removing views while indexing the children would skip entries.
     */
    public void deleteViewPointMarker(VideoJoinItem item, int time) {
        FrameLayout area = this.findViewById(R.id.point_marker_area);
        ArrayList<View> targetList = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinViewPointMarkerView) {
                VideoJoinViewPointMarkerView v1 = (VideoJoinViewPointMarkerView) v;
                if (v1.getVideoJoinItem() == item && v1.getTime() == time) {
                    targetList.add(v1);
                }
            }
        }
        for (View v : targetList) {
            area.removeView(v);
        }
    }

    /**
     * Returns true when an existing marker lies within half a marker width, converted to time, of
     * the given timeline time. Returns false if no clip covers that time.
     */
    public boolean existsAddViewPoint(int time) {
        VideoJoinItem item = videoJoinInfo.getVideoJoinItemWithTime(time);
        if (item == null) {
            return false;
        }
        int cellWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
        int margin = (int) getResources().getDimension(R.dimen.video_join_timeline_point_marker_size);
        // Converts the marker's pixel size into milliseconds at the current zoom. Example: a 40 px
        // marker at 100 px per second covers 400 ms, so the window is time ± 200.
        int markerTimeRange = (int) ((float) margin / cellWidth * 1000.0F);
        int start = time - markerTimeRange / 2;
        int end = time + markerTimeRange / 2;

        FrameLayout area = this.findViewById(R.id.point_marker_area);
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinViewPointMarkerView) {
                VideoJoinViewPointMarkerView v1 = (VideoJoinViewPointMarkerView) v;
                VideoJoinItem item1 = v1.getVideoJoinItem();
                int time1 = videoJoinInfo.getCurrentTime(item1, v1.getTime());
                if (time1 >= start && time1 <= end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a marker centered in its area and shifts it by the start margin, so the margin is
     * the offset from the middle of the view. Subtracting half the list width turns an x position
     * into that offset.
     */
    private VideoJoinViewPointMarkerView addViewPointMarkerView(int time) {
        FrameLayout area = this.findViewById(R.id.point_marker_area);
        VideoJoinViewPointMarkerView button = new VideoJoinViewPointMarkerView(getContext());
        int size = (int) getResources().getDimension(R.dimen.video_join_timeline_point_marker_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        // Depends on the current scroll position, so this must run after the list has been laid
        // out.
        int currentTime = this.getPositionFromTime(time);
        params.setMarginStart(currentTime - mRecyclerView.getWidth() / 2);
        button.setLayoutParams(params);
        area.addView(button, params);
        return button;
    }

    /**
     * Puts each transition button's center on the pixel where its clip starts, for the current
     * scroll position, and removes buttons whose clip is no longer in the model. The first clip's
     * button stays hidden because nothing comes before it.
     */
    private void relocationTransitionButtons() {
        FrameLayout area = this.findViewById(R.id.transition_menu_button_area);
        int currentTime = this.getCurrentTime();
        ArrayList<View> removeList = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinTransitionButtonView) {
                VideoJoinTransitionButtonView button = (VideoJoinTransitionButtonView) v;
                VideoJoinItem item = button.getVideoJoinItem();
                int pos = videoJoinInfo.indexOf(item);
                if (pos < 0) {
                    removeList.add(button);
                    continue;
                }
                int itemPos = getPositionFromTime(currentTime, videoJoinInfo.getPlayStartTime(item));
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
                // The area lays buttons out from its left edge, so half the button width is
                // subtracted to center it on the boundary. Before the button is measured its width
                // is 0.
                params.setMarginStart(itemPos - button.getWidth() / 2);
                button.setLayoutParams(params);
                button.update();
                // No transition precedes the first clip, so its button is kept but hidden.
                button.setVisibility((pos == 0) ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // Removal is deferred until after the loop so the child indices stay valid during the
        // scan.
        for (View v : removeList) {
            area.removeView(v);
        }
    }

    /**
     * Moves every marker to its timeline time for the current scroll position and marks as
     * selected those within half a marker width of the middle line. Markers of deleted clips are
     * removed.
     */
    private void relocationViewPointMarkers() {
        int currentTime = this.getCurrentTime();
        // 現在時刻の範囲内にある視点マークを選択状態にする
        int cellWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
        int margin = (int) getResources().getDimension(R.dimen.video_join_timeline_point_marker_size);
        int markerTimeRange = (int) ((float) margin / cellWidth * 1000.0F);
        int start = currentTime - markerTimeRange / 2;
        int end = currentTime + markerTimeRange / 2;
        FrameLayout area = this.findViewById(R.id.point_marker_area);
        ArrayList<View> removeList = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinViewPointMarkerView) {
                VideoJoinViewPointMarkerView v1 = (VideoJoinViewPointMarkerView) v;
                VideoJoinItem item = v1.getVideoJoinItem();
                int pos = videoJoinInfo.indexOf(item);
                if (pos < 0) {
                    removeList.add(v1);
                    continue;
                }
                // Start of the marker's clip on the whole timeline; adding the marker's relative
                // time gives its absolute time.
                int videoDuring = videoJoinInfo.getVideoStartTime(item);

                int time = videoDuring + v1.getTime();
                int posPx = this.getPositionFromTime(currentTime, time);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v1.getLayoutParams();
                params.setMarginStart(posPx - this.mRecyclerView.getWidth() / 2);
                v1.setLayoutParams(params);
                v1.setSelected(time >= start && time <= end);
            }
        }
        for (View v : removeList) {
            area.removeView(v);
        }
    }

    /**
     * Finds the marker of the clip under currentTime that is closest to that time, within half a
     * marker width. The comparison is done in clip-relative time. Returns null when no marker is
     * in range.
     */
    public VideoJoinViewPointMarkerView getNearlyViewPointMarker(int currentTime) {
        VideoJoinViewPointMarkerView viewPoint = null;
        VideoJoinItem item = videoJoinInfo.getVideoJoinItemWithTime(currentTime);
        int videoDuring = videoJoinInfo.getVideoStartTime(item);
        int videoTime = currentTime - videoDuring;
        int cellWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
        int margin = (int) getResources().getDimension(R.dimen.video_join_timeline_point_marker_size);
        int markerTimeRange = (int) ((float) margin / cellWidth * 1000.0F);
        int start = videoTime - markerTimeRange / 2;
        int end = videoTime + markerTimeRange / 2;
        FrameLayout area = this.findViewById(R.id.point_marker_area);
        int minimum = Integer.MAX_VALUE;
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v instanceof VideoJoinViewPointMarkerView) {
                VideoJoinViewPointMarkerView v1 = (VideoJoinViewPointMarkerView) v;
                if (v1.getVideoJoinItem() == item) {
                    if (v1.getTime() >= start && v1.getTime() <= end) {
                        // A strictly smaller difference is required, so on a tie the first marker
                        // found in child order wins.
                        int diff = Math.abs(videoTime - v1.getTime());
                        if (minimum > diff) {
                            minimum = diff;
                            viewPoint = v1;
                        }
                    }
                }
            }
        }
        return viewPoint;
    }

    /**
     * Rebinds every row so they switch between fixed and duration-based widths, and hides the
     * ruler, center line, time text and overlays while reordering.
     */
    private void setMoveMode(boolean isMoveMode) {
        this.isMoveMode = isMoveMode;
        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
        int visible = View.VISIBLE;
        if (isMoveMode) {
            visible = View.INVISIBLE;
        }
        scaleView.setVisibility(visible);
        this.findViewById(R.id.center_line_view).setVisibility(visible);
        this.findViewById(R.id.text_time).setVisibility(visible);
        this.findViewById(R.id.transition_menu_button_area).setVisibility(visible);
        this.findViewById(R.id.point_marker_area).setVisibility(visible);
    }

    /**
     * Replaces the model and refreshes the list at once. The overlays and ruler are rebuilt in a
     * post so they run after the pending layout, because their positions depend on the laid-out
     * width and the visible rows.
     */
    public void setVideoJoinInfo(VideoJoinInfo videoJoinInfo) {
        this.videoJoinInfo = videoJoinInfo;
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mRecyclerView.post(() -> {
            makeTransitionButtons();
            relocationTransitionButtons();
            makeViewPointMarker();
            relocationViewPointMarkers();
            scaleView.setDuration(videoJoinInfo.getTotalPlayTime());
            scaleView.setCellWidth((int) (cellWidthOrg * cellWidthScale));
        });
    }

    /**
     * Full synchronous refresh after the model changed in place: rows, ruler length and zoom,
     * transition buttons and their selection, and markers. Unlike setVideoJoinInfo, it assumes the
     * list is already laid out.
     */
    public void updateViews() {
        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
        scaleView.setDuration(videoJoinInfo.getTotalPlayTime());
        scaleView.setCellWidth((int) (cellWidthOrg * cellWidthScale));
        makeTransitionButtons();
        relocationTransitionButtons();
        updateTransitionButtons();
        makeViewPointMarker();
        relocationViewPointMarkers();
    }

    /**
     * Convenience overload that scrolls to the time without animation.
     */
    public void setCurrentTime(int time) {
        if(isMoveMode){
            //ドラッグ中は再生位置を変えずに終了。終了時にマーカーにスクロールするから。
            return;
        }
        this.setCurrentTime(time, false);
    }

    /**
     * Scrolls so the given time sits under the middle line. The animated form runs a 300 ms
     * ValueAnimator from the current time and calls the non-animated form on each frame.
     */
    public void setCurrentTime(int time, boolean isAnimated) {
        if(isMoveMode){
            //ドラッグ中は再生位置を変えずに終了。終了時にマーカーにスクロールするから。
            return;
        }
        if (isAnimated) {
            ValueAnimator animator = ValueAnimator.ofInt(getCurrentTime(), time).setDuration(SCROLL_ANIMATION_TIME);
            animator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                setCurrentTime(value, false);
            });
            animator.start();
        }else {
            int itemWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
            // Because the header is half the view width, scrolling the header left by the time's
            // pixel length puts that time at the middle. Example: 2500 ms at 100 px per second
            // gives an offset of 250.
            int offset = (int) ((itemWidth * time) / 1000.0);
            mLinearLayoutManager.scrollToPositionWithOffset(0, -offset);
            // Posted so the overlays and ruler are updated after the scroll request has been laid
            // out and getCurrentTime reflects it.
            mRecyclerView.post(() -> {
                this.scrollTimescale(time);
                this.updateTimeText(time);
                if(this.listener != null){
                    listener.onScrollTimeline(this, time, false);
                }
            });
        }
    }

    /**
     * Derives the time under the middle line from the first visible row's left edge. It assumes
     * normal-mode layout (half-width header, duration-based widths). Returns 0 when no row is laid
     * out.
     */
    public int getCurrentTime() {
        int centerPos = mRecyclerView.getWidth() / 2;
        int itemWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
        int pos = mLinearLayoutManager.findFirstVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return 0;
        } else {
            int left = mLinearLayoutManager.findViewByPosition(pos).getLeft();
            int time;
            if (pos > 0) {
                // Row pos is clip pos-1, so the time is that clip's start plus the distance from
                // its left edge to the middle. Example: clip start 4000, left -50, middle 500, 100
                // px per second gives 4000 + 5500 = 9500.
                time = videoJoinInfo.getPlayStartTime(pos-1) + (int) ((double) (-left + centerPos) / (double) itemWidth * 1000.0);
            }else{
                //先頭のアイテムが表示されているからプレイスタートはゼロ
                time = (int) ((double) (-left) / (double) itemWidth * 1000.0);
            }
            return time;
        }
    }

    public double getCellWidthScale() {
        return this.cellWidthScale;
    }

    /**
     * Only stores the factor; rows and ruler pick it up at the next rebind or updateViews.
     */
    public void setCellWidthScale(double v) {
        this.cellWidthScale = v;
    }

    /**
     * Inflates the layout and wires the pieces together: the add button, the ruler, the horizontal
     * list and its scroll callbacks, drag reordering through ItemTouchHelper, and tap, long-press
     * and pinch detection fed from the list's touch listener.
     */
    private void initView(@NonNull Context context) {
        cellWidthOrg = (int) getResources().getDimension(R.dimen.video_join_timeline_item_width);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_video_join_timeline_edit, this);

        FrameLayout f = this.findViewById(R.id.add_video_button);
        f.setOnClickListener(v -> {
            if (this.listener != null) {
                listener.onAddVideoJoin(this);
            }
        });

        scaleView = this.findViewById(R.id.video_timeline_scale_view);
        scaleView.setEnabled(false);
        // Uses the initial empty model until setVideoJoinInfo is called.
        scaleView.setDuration(videoJoinInfo.getTotalPlayTime());
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerView = this.findViewById(R.id.video_timeline_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(new TimelineAdapter());
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        //状態の変化を捕らえる
        mRecyclerView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (this.listener != null) {
                int time = getCurrentTime();
                listener.onScrollTimeline(this, time, mIsDraggingTimeline);
            }
        });

        // Keeps the ruler, time text and overlays in step with every scroll, and turns scroll
        // state changes into begin/end dragging callbacks.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int time = getCurrentTime();
                // State 0 is the idle state, so dragging and settling both count as dragging here.
                boolean dragging = (newState != 0);
                if (dragging && !mIsDraggingTimeline) {
                    //ドラッグ開始
                    if (listener != null) {
                        listener.onBeginTimelineDragging(VideoJoinTimelineEditView.this);
                    }
                    LOG.d(String.format("mRecyclerView onScrollStateChanged begin newState:%d", newState));
                } else if (!dragging && mIsDraggingTimeline) {
                    //ドラッグ終了
                    if (listener != null) {
                        listener.onEndTimelineDragging(VideoJoinTimelineEditView.this);
                    }
                    LOG.d(String.format("mRecyclerView onScrollStateChanged end newState:%d", newState));
                }
                // Updated after the comparisons above, so each begin or end callback fires once
                // per transition.
                mIsDraggingTimeline = dragging;

                if (listener != null) {
                    listener.onScrollTimeline(VideoJoinTimelineEditView.this, time, mIsDraggingTimeline);
                }
            }


            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int time = getCurrentTime();
                scrollTimescale(time);
                updateTimeText(time);
                if (listener != null) {
                    listener.onScrollTimeline(VideoJoinTimelineEditView.this, time, mIsDraggingTimeline);
                }
            }
        });
        mRecyclerView.setPreserveFocusAfterLayout(true);
        // Drag-only reordering (left/right, no swipe). Dragging is started by hand from the
        // long-press handler instead of by the helper's own long press.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return false;
                    }

                    @Override
                    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                        super.onSelectedChanged(viewHolder, actionState);
                        LOG.d("onSelectedChanged " + actionState);
                        // The holder is only cast in the drag state, where it is always a clip row
                        // because only clip rows are handed to startDrag.
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            ((ItemViewHolder) viewHolder).setSelected(true);
                        }
                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        final int fromPos = viewHolder.getAdapterPosition();
                        final int toPos = target.getAdapterPosition();
                        LOG.d(String.format("onMove() from:%d to:%d", fromPos, toPos));
                        // Refuses to move the header or footer; a clip's position runs from 1 to
                        // the clip count.
                        if (fromPos <= 0 || fromPos > videoJoinInfo.getVideoJoinItemCount()) {
                            return false;
                        }
                        int pos = toPos;
                        // The target is clamped into the clip range so a clip dragged over a
                        // spacer stops at the first or last slot instead of swapping with it.
                        if (pos <= 0) {
                            pos = 1;
                        } else if (pos > videoJoinInfo.getVideoJoinItemCount()) {
                            pos = videoJoinInfo.getVideoJoinItemCount();
                        }

                        // The model is updated as remove-then-insert. Example: moving from
                        // position 3 to 1 removes clip index 2 and inserts it at index 0, matching
                        // what notifyItemMoved does to the rows.
                        VideoJoinItem item = videoJoinInfo.getVideoJoinItem(fromPos - 1);
                        videoJoinInfo.deleteVideoJoinItem(fromPos - 1);
                        videoJoinInfo.addVideoJoinItem(pos - 1, item);

                        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyItemMoved(fromPos, pos);
                        return true;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                    }


                    // Runs when the drag ends. It restores the add button, then after two 100 ms
                    // delays leaves move mode (rows regain duration widths) and scrolls to the
                    // moved clip's start, reporting the final index to the listener.
                    @Override
                    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        ((ItemViewHolder) viewHolder).setSelected(false);
                        FrameLayout f = findViewById(R.id.add_video_button);
                        f.setVisibility(View.VISIBLE);
                        // Captured now; the delayed steps use this position to find the clip in
                        // its new slot.
                        final int pos = viewHolder.getAdapterPosition();
                        LOG.d(String.format("clearView pos:%d", pos));
                        if (isMoveMode) {
                            mRecyclerView.postDelayed(() -> {
                                setMoveMode(false);
                                if (pos > 0) {
                                    mRecyclerView.postDelayed(() -> {
                                        // Move mode was already cleared, so setCurrentTime is not
                                        // blocked and the normal-mode layout applies to the
                                        // scroll.
                                        int startTime = videoJoinInfo.getPlayStartTime(pos - 1);
                                        setCurrentTime(startTime);
                                        scrollTimescale(startTime);
                                        if (listener != null) {
                                            listener.onMoveEnd(VideoJoinTimelineEditView.this, videoJoinInfo.getVideoJoinItem(pos - 1), pos - 1);
                                            listener.onScrollTimeline(VideoJoinTimelineEditView.this, startTime, true);
                                        }
                                        updateTransitionButtons();
                                    }, 100);
                                }
                            }, 100);
                        }
                    }
                });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Detects long presses, which start reordering, and single taps, which hit overlays first
        // and then clip rows.
        GestureDetector tapGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent event) {
                super.onLongPress(event);
                if(isDisablelongPress()){
                    return;
                }
                // While a clip or transition is selected, a long press does nothing.
                if (selectedItem != null) {
                    //アイテム選択中はドラッグしない。
                    return;
                }
                FrameLayout f = findViewById(R.id.add_video_button);
                f.setVisibility(View.INVISIBLE);
                final int x = (int) event.getX();
                LOG.d(String.format("long press %d %d", (int) event.getX(), (int) event.getY()));
                View v = mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                if (v != null) {
                    RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                    if (holder instanceof ItemViewHolder) {

                        // Clears any selection before reordering and tells the listener that
                        // nothing is selected.
                        setSelectedItem(null, false);
                        if (listener != null) {
                            listener.onTapItem(VideoJoinTimelineEditView.this, null, false);
                        }

                        final int pos = holder.getAdapterPosition();
                        LOG.d(String.format("    from pos:%d", pos));

                        // Switching to move mode rebinds rows to the fixed width, so the press
                        // position is remapped after a 200 ms wait and the drag starts after
                        // another 200 ms, once the new layout exists.
                        setMoveMode(true);
                        mRecyclerView.postDelayed(() -> {
                            // In move mode the header is one view width wide, so row pos has its
                            // center at width + pos * cw - cw / 2. The offset scrolls that center
                            // under the finger. Example: width 1000, cw 100, pos 2, x 300 gives
                            // startX 850 and a center at 300.
                            int startX = (pos * cellWidthOrg) - cellWidthOrg / 2;
                            startX = startX - (x - mRecyclerView.getWidth());
                            mLinearLayoutManager.scrollToPositionWithOffset(0, -startX);
                            mRecyclerView.postDelayed(() -> {
                                View newV = mLinearLayoutManager.findViewByPosition(pos);
                                // If the row is not laid out after the scroll, the drag is
                                // abandoned and normal mode restored.
                                if (newV == null) {
                                    setMoveMode(false);
                                    return;
                                }
                                RecyclerView.ViewHolder holder1 = mRecyclerView.getChildViewHolder(newV);
                                itemTouchHelper.startDrag(holder1);
                                if (listener != null) {
                                    listener.onMoveStart(VideoJoinTimelineEditView.this, videoJoinInfo.getVideoJoinItem(pos - 1));
                                }
                            }, 200);
                        }, 200);
                    }
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                LOG.d(String.format("onSingleTapUp %d %d", (int) event.getX(), (int) event.getY()));
                boolean isConsumed = false;
                int x = (int) event.getX();

                //トランジションボタンのタップ
                FrameLayout area = findViewById(R.id.transition_menu_button_area);
                if (area.getVisibility() == View.VISIBLE) {
                    // Hidden areas (for example in move mode) are skipped so invisible buttons
                    // cannot be tapped.
                    isConsumed |= checkTapChildView(area, x, view -> {
                        if (view instanceof VideoJoinTransitionButtonView) {
                            onTapTransitionButton((VideoJoinTransitionButtonView) view);
                            return true;
                        }
                        return false;
                    });
                }

                //視点マークのタップ
                area = findViewById(R.id.point_marker_area);
                if (area.getVisibility() == View.VISIBLE) {
                    isConsumed |= checkTapChildView(area, x, view -> {
                        if (view instanceof VideoJoinViewPointMarkerView) {
                            onTapViewPointMarker((VideoJoinViewPointMarkerView) view);
                            return true;
                        }
                        return false;
                    });
                }
                if (isConsumed) {
                    return true;
                }
                if (selectedItem != null && isSelectedTransition) {
                    //トランジション選択中の場合は以降のイベントを無視する。
                    return true;
                }
                View v = mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                if (v != null) {
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(v);
                    if (viewHolder instanceof ItemViewHolder) {
                        ItemViewHolder holder = ((ItemViewHolder) viewHolder);
                        // Adapter position minus 1 gives the clip index, because of the header.
                        VideoJoinItem item = videoJoinInfo.getVideoJoinItem(holder.getAdapterPosition() - 1);
                        if (listener != null) {
                            listener.onTapItem(VideoJoinTimelineEditView.this, item, false);
                        }
                    }
                }
                return super.onSingleTapUp(event);
            }
        });
        // Pinch zoom: the factor accumulates in scale, and the list is rebuilt at most once per
        // 300 ms while pinching. The final value is always applied in onScaleEnd.
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private final int UPDATE_INTERVAL = 300;  //ms
            private double scale = 1;
            private long lastUpdateTime = 0;

            // Reads the current time first, then rebinds at the new cell width and scrolls back,
            // so the same instant stays under the middle line across the zoom.
            private void changeScale(double scale) {
                int time = getCurrentTime();
                cellWidthScale = scale;
                Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
                setCurrentTime(time);
                scrollTimescale(time);
                scaleView.setCellWidth((int) (cellWidthOrg * cellWidthScale));
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                LOG.d(String.format("onScale %f", factor));
                double newScale = scale * factor;
                // A step that would leave 0.4..3.0 is dropped, so the accumulated scale stays
                // inside the range.
                if (newScale < ITEM_WIDTH_SCALE_MIN || newScale > ITEM_WIDTH_SCALE_MAX) {
                    return true;
                }
                scale = newScale;
                int newWidth = (int) (cellWidthOrg * scale);
                int width = (int) (cellWidthOrg * cellWidthScale);
                long now = System.currentTimeMillis();
                // Skips rebuilding when the rounded pixel width would not change, or when the last
                // rebuild was less than the interval ago.
                if (newWidth != width) {
                    if (now - lastUpdateTime > UPDATE_INTERVAL) {
                        changeScale(scale);
                        lastUpdateTime = now;
                    } else {
                        LOG.d(String.format("onScale skip %f", scale));
                    }
                } else {
                    LOG.d(String.format("onScale skip same length %f", scale));
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                LOG.d("onScaleBegin()");
                isScaling = true;
                // Starts from the applied scale so a new pinch continues from the current zoom.
                scale = cellWidthScale;
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                // Applies the last accumulated scale that was throttled away during the gesture.
                if (scale != cellWidthScale) {
                    changeScale(scale);
                }
                isScaling = false;
                LOG.d("onScaleEnd()");
            }
        });

        // Feeds every touch on the list to both detectors. When the tap detector reports the event
        // handled, it is consumed here and the list does not scroll with it. While scrolling is
        // disabled, everything is consumed.
        mRecyclerView.setOnTouchListener((v, event) -> {
            if (isDisableDragScroll) {
                return true;
            }
            //ジェスチャー判定
            boolean ret = tapGestureDetector.onTouchEvent(event);
            scaleGestureDetector.onTouchEvent(event);
            return ret;
        });
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // While disabled, the list's touch events are claimed by this listener, whose
                // onTouchEvent does nothing, so children never receive them.
                return isDisableDragScroll;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Converts an x position in the list into a time offset from the middle line. Example: x 650,
     * width 1000, 100 px per second gives 1500 ms.
     */
    private int getTimeFromPositionX(int posx) {
        int centerX = mRecyclerView.getWidth() / 2;
        int cellWidth = (int) (this.cellWidthOrg * this.cellWidthScale);

        int time = (int) (((double) (posx - centerX) / cellWidth) * 1000);
        return time;
    }

    private int getPositionFromTime(int time) {
        return this.getPositionFromTime(this.getCurrentTime(), time);
    }

    /**
     * Gives the x position in the list of the given time while current is under the middle line.
     * Example: width 1000, 100 px per second, current 2000, time 3500 gives 500 + 350 - 200 = 650.
     */
    private int getPositionFromTime(int current, int time) {
        int cellWidth = (int) (this.cellWidthOrg * this.cellWidthScale);
        // Each time is converted to pixels and truncated separately before subtracting.
        int timeWidth = (int) (cellWidth * (time / 1000.0));
        int currentWidth = (int) (cellWidth * (current / 1000.0));
        int pos = (mRecyclerView.getWidth() / 2) + timeWidth - currentWidth;
        return pos;
    }

    /**
     * Repositions everything drawn over the list for the given time. It is called on each scroll
     * so overlays and ruler follow the clips.
     */
    private void scrollTimescale(int time) {
        this.relocationTransitionButtons();
        this.relocationViewPointMarkers();
        scaleView.setCurrentTime(time);
    }

    /**
     * Adds a dot to a ConstraintLayout parent, pinned to the start and vertically centered, with
     * its x set through the start margin.
     */
    private void addTimescaleDot(ViewGroup parent, int pos) {
        ImageView view = new ImageView(this.getContext());
        view.setImageResource(R.drawable.circle_white_10);

        int size = (int) getResources().getDimension(R.dimen.video_join_timeline_time_scale_dot_size);
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(size, size);
        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        p.setMarginStart(pos);
        parent.addView(view, p);
    }

    /**
     * Adds a fixed-size time label whose text sits at the bottom center, positioned by start
     * margin like addTimescaleDot.
     */
    private void addTimescaleText(ViewGroup parent, int pos, int time) {
        int width = (int) getResources().getDimension(R.dimen.video_join_timeline_time_scale_text_width);
        int height = (int) getResources().getDimension(R.dimen.video_join_timeline_time_scale_height);
        float size = getResources().getDimension(R.dimen.video_join_timeline_time_scale_text_size);
        TextView view = new TextView(this.getContext());
        view.setText(this.makeTimeScaleString(time));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(width, height);
        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        p.setMarginStart(pos);
        parent.addView(view, p);
    }

    private void updateTimeText(int time) {
        TextView view = this.findViewById(R.id.text_time);
        view.setText(this.makeTimeScaleString(time));
    }

    /**
     * Truncates to whole seconds and formats as zero-padded minutes and seconds. Example: 125000
     * ms gives 125 s, that is 2 min 5 s, "02:05". Minutes above 99 simply use more digits.
     */
    private String makeTimeScaleString(int time) {
        time = time / 1000;//秒単位に
        int min = time / 60;
        int sec = time - (min * 60);
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Refreshes one clip's row when its index is valid, otherwise every row. It does nothing
     * during move mode or pinching, where rebinding would disturb the drag or the zoom.
     */
    public void updateThumbnails(int itemNo) {
        if (isMoveMode || isScaling) {
            return;
        }

        if (itemNo >= 0 && itemNo < videoJoinInfo.getVideoJoinItemCount()) {
            // One more than the clip index because of the header row.
            mRecyclerView.getAdapter().notifyItemChanged(itemNo + 1);
        } else {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void setViewPointMarkerVisible(boolean isVisible) {
        FrameLayout f = this.findViewById(R.id.point_marker_area);
        f.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * falseの場合ドラッグなどによるタイムラインスクロールが無効になる。
     * @param enabled falseのときタイムラインスクロールが無効になる
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Scrolling is blocked by the touch listeners through isDisableDragScroll.
        super.setEnabled(enabled);
        this.isDisableDragScroll = !enabled;
    }

    /**
     * x の位置にある表示中の子ビューを listener に渡し、処理された場合は true を返す。
     */
    boolean checkTapChildView(ViewGroup area, int x, OnTapViewListener listener){
        // Children are tested in order and only along x, since the areas are single rows. The
        // first child whose listener accepts the tap stops the search.
        boolean ret = false;
        for (int i = 0; i < area.getChildCount(); i++) {
            View v = area.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            int w = v.getWidth();
            // Hit bounds span the child's laid-out width around its center, from its current x
            // translation and position.
            int centerX = (int) v.getX() + w / 2;
            int left = centerX - w / 2;
            int right = centerX + w / 2;
            LOG.d(String.format("checkTapChildView child left:%d right:%d", left, right));
            if (x >= left && x <= right) {
                //当たり判定内
                ret |= listener.onTapView(v);
                if(ret) {
                    break;
                }
            }
        }
        return ret;
    }

}
