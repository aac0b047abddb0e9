/*
 * Horizontal time ruler that scrolls to follow a playback time. Adapter positions alternate: even
 * positions are spacers, and odd ones are markers, with a text label at positions 1, 5, 9… and a
 * dot at 3, 7, 11…. So labels fall on even seconds and dots on odd seconds. Spacer width is chosen
 * so marker centres sit cellWidth pixels apart, making one second equal cellWidth pixels.
 * setCurrentTime turns a time into that pixel offset.
 */
package com.pelvilia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.util.Logger;
import com.calnotor.R;

public class VideoJoinTimelineScaleView extends RecyclerView {
    private static final Logger LOG = new Logger(VideoJoinTimelineScaleView.class.getSimpleName());

    private final int ITEM_VIEW_TYPE_TEXT = 0;
    private final int ITEM_VIEW_TYPE_DOT = 1;
    private final int ITEM_VIEW_TYPE_MARGIN = 2;

    private int duration = 0;
    private int cellWidth;
    /**
     * The initial 100 is overwritten by calcMargin in initView.
     */
    private int margin = 100;
    private int dotSize = 0;
    private int textWidth = 0;
    private int textHeight = 0;
    private int textSize = 0;

    LinearLayoutManager mLinearLayoutManager;
    TimeScaleAdapter adapter;

    public VideoJoinTimelineScaleView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinTimelineScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        adapter.notifyDataSetChanged();
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
        calcMargin();
        adapter.notifyDataSetChanged();
    }

    public void setCurrentTime(int msec) {
        // With cellWidth 200 and msec 2500, this gives 500 px. The whole list is shifted by
        // placing item 0 at a negative offset, so the result depends on item 0 being the leading
        // spacer.
        int scroll = (int)(cellWidth * msec / 1000.0);
        mLinearLayoutManager.scrollToPositionWithOffset(0, -scroll);
    }

    private void calcMargin() {
        // Centre-to-centre distance is textWidth/2 + margin + dotSize/2 = cellWidth. For example,
        // cell 200, text 60 and dot 10 give a margin of 165. The value is clamped at 0 when the
        // markers are wider than a cell.
        margin = Math.max(0, cellWidth - (textWidth / 2) - (dotSize / 2));
    }

    private void initView(Context context) {
        LOG.d("initView()");
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLinearLayoutManager);
        adapter = new TimeScaleAdapter();
        setAdapter(adapter);

        // prevent overscroll
        setOverScrollMode(OVER_SCROLL_NEVER);

        Resources res = getContext().getResources();
        cellWidth = (int)res.getDimension(R.dimen.video_join_timeline_item_width);
        dotSize = (int)res.getDimension(R.dimen.video_join_timeline_time_scale_dot_size);
        // Sizes are rounded up to even so the halving in calcMargin and in the first spacer
        // divides exactly.
        if (dotSize % 2 != 0) {
            dotSize++;
        }
        textWidth = (int)res.getDimension(R.dimen.video_join_timeline_time_scale_text_width);
        if (textWidth % 2 != 0) {
            textWidth++;
        }
        textHeight = (int)res.getDimension(R.dimen.video_join_timeline_time_scale_height);
        textSize = (int)res.getDimension(R.dimen.video_join_timeline_time_scale_text_size);
        // This must run after cellWidth, dotSize and textWidth are loaded, because it reads all
        // three.
        calcMargin();

    }

    private class TimeScaleAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // position == 0 is already covered by the even test; every even position, first and
            // last included, is a spacer.
            if (position == 0 || position % 2 == 0) {
                return ITEM_VIEW_TYPE_MARGIN;
            }
            if ((position - 1) % 4 == 0) {
                // time scale
                return ITEM_VIEW_TYPE_TEXT;
            }
            return ITEM_VIEW_TYPE_DOT;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            switch (itemType) {
                case ITEM_VIEW_TYPE_TEXT:
                    return new ViewHolderTime(getContext());
                case ITEM_VIEW_TYPE_DOT:
                    return new ViewHolderDot(getContext());
                default:
                    return new ViewHolderMargin(getContext());
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (viewHolder instanceof VideoJoinTimelineScaleView.ViewHolderTime) {
                ((VideoJoinTimelineScaleView.ViewHolderTime)viewHolder).setTime(position / 2 * 1000);
            } else if (viewHolder instanceof VideoJoinTimelineScaleView.ViewHolderMargin) {
                VideoJoinTimelineScaleView.ViewHolderMargin marginHolder = (VideoJoinTimelineScaleView.ViewHolderMargin)viewHolder;
                // The right edge is in parent coordinates, hence the getLeft() corrections below.
                int parentRight = VideoJoinTimelineScaleView.this.getLeft() + VideoJoinTimelineScaleView.this.getWidth();
                if (position == 0) {
                    // With getLeft() 0 and width 1080, this is 540 minus textWidth/2, which puts
                    // the centre of the 00:00 label at the view's middle.
                    int firstMargine = parentRight / 2 - VideoJoinTimelineScaleView.this.getLeft() - (textWidth / 2);
                    marginHolder.setMargin(firstMargine);
                } else if (position == getItemCount() - 1) {
                    // Half the parent's right edge of trailing space lets the final marker scroll
                    // to the middle.
                    int lastMargin = parentRight / 2;
                    marginHolder.setMargin(lastMargin);
                } else {
                    marginHolder.setMargin(margin);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Duration is rounded up to whole seconds; each second adds a marker and a spacer,
            // plus the 00:00 label and both end spacers. For 4500 ms: 5 seconds × 2 + 1 + 2 = 13
            // items, with markers for 0 to 5 s. A duration of 0 gives 3 items: spacer, 00:00,
            // spacer.
            return ((duration / 1000) + (duration % 1000 == 0 ? 0 : 1)) * 2 + 1 + 2;
        }
    }

    private class ViewHolderTime extends RecyclerView.ViewHolder {
        TextView timeText;

        public ViewHolderTime(Context context) {
            // The TextView is itself the item view; its fixed textWidth × textHeight size is what
            // calcMargin assumes.
            this(new TextView(context));
        }

        private ViewHolderTime(View itemView) {
            super(itemView);
            timeText = (TextView) itemView;
            timeText.setTextColor(Color.WHITE);
            timeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            // Pixels, matching the pixel value from getDimension.
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(textWidth, textHeight);
            timeText.setLayoutParams(params);
        }

        public void setTime(int msec) {
            timeText.setText(makeTimeScaleString(msec));
        }

        private String makeTimeScaleString(int msec) {
            int sec = msec / 1000;
            int min = sec / 60;
            int remain = sec - (min * 60);
            // Minutes are not wrapped into hours, so 3725 s shows as "62:05".
            String timeString = String.format("%02d:%02d", min, remain);
            return timeString;
        }
    }

    private class ViewHolderDot extends RecyclerView.ViewHolder {
        ImageView dotView;

        public ViewHolderDot(Context context) {
            // A FrameLayout wrapper sized dotSize × textHeight centres the dot, so it lines up
            // vertically with the labels and has the width calcMargin expects.
            this(new FrameLayout(context));
        }

        private ViewHolderDot(View itemView) {
            super(itemView);
            dotView = new ImageView(itemView.getContext());
            dotView.setImageResource(R.drawable.circle_white_10);
            FrameLayout.LayoutParams dotImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            dotImageParams.gravity = Gravity.CENTER;
            ((FrameLayout)itemView).addView(dotView, dotImageParams);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dotSize, textHeight);
            ((FrameLayout)itemView).setLayoutParams(params);
        }
    }

    static class ViewHolderMargin extends RecyclerView.ViewHolder {

        public ViewHolderMargin(Context context) {
            this(new View(context));
        }

        private ViewHolderMargin(View itemView) {
            super(itemView);
        }

        public void setMargin(int size) {
            // Only the width matters; the height of 1 keeps the spacer from adding visible height.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, 1);
            itemView.setLayoutParams(params);
        }
    }
}
