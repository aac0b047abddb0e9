/*
 * Shows the five video-join transition types as a horizontal strip of icon-and-label rows and
 * reports which one the user taps. Three parallel lists (types, label strings and icons) are read
 * by the same position. The adapter draws the row whose position equals the shared
 * selectedItemPosition as selected. setSelectedTransition changes that position from code without
 * notifying the listener, while a tap on a row changes it from the adapter and then calls the
 * listener with the matching type.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinItem;

import java.util.Arrays;
import java.util.List;

public class VideoJoinTransitionListView extends RecyclerView {

    /**
     * Index into the three parallel lists of the highlighted row; written both by
     * setSelectedTransition and by row taps, and read by every bind.
     */
    private int selectedItemPosition;
    VideoJoinTransitionListViewListener listener;

    public interface VideoJoinTransitionListViewListener {
        void onSelected(VideoJoinTransitionListView view, VideoJoinItem.TransitionType type);
    }


    /**
     * The order here must match transitionName and iconArray, since a tapped position is turned
     * back into a type by get on this list.
     */
    private final List<VideoJoinItem.TransitionType> sTransitionType =
            Arrays.asList(VideoJoinItem.TransitionType.NONE,
                    VideoJoinItem.TransitionType.FADE_IN,
                    VideoJoinItem.TransitionType.FADE_OUT,
                    VideoJoinItem.TransitionType.SLIDE_IN,
                    VideoJoinItem.TransitionType.SLIDE_OUT);

    private final int[] transitionName = {
            R.string.transition_none,
            R.string.transition_fade_in,
            R.string.transition_fade_out,
            R.string.transition_slide_in,
            R.string.transition_slide_out,
    };

    private final int[] iconArray = {
            R.drawable.selector_btn_transition_none,
            R.drawable.selector_btn_transition_fade_in,
            R.drawable.selector_btn_transition_fade_out,
            R.drawable.selector_btn_transition_slide_in,
            R.drawable.selector_btn_transition_slide_out,
    };

    private LayoutInflater mInflater;
    LinearLayoutManager mLinearLayoutManager;

    public VideoJoinTransitionListView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinTransitionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoJoinTransitionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Runs before setAdapter below, so getAdapter is still null and only the position is set
        // and scrolled to; the first bind then draws NONE, position 0, as selected.
        setSelectedTransition(VideoJoinItem.TransitionType.NONE);

        mInflater = LayoutInflater.from(context);

        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLinearLayoutManager);
        setAdapter(new VideoJoinTransitionAdapter());
    }

    public void setListener(VideoJoinTransitionListViewListener listener) {
        this.listener = listener;
    }

    public void setSelectedTransition(VideoJoinItem.TransitionType type) {
        Adapter adapter = getAdapter();

        // indexOf gives -1 for a type not in the list, and then no row position matches, so no row
        // is drawn as selected.
        selectedItemPosition = sTransitionType.indexOf(type);
        scrollToPosition(selectedItemPosition);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected class VideoJoinTransitionAdapter
            extends Adapter<VideoJoinTransitionListView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The row count comes from the label array, so all three lists need the same length,
            // five here.
            return transitionName.length;
        }

        @Override
        public void onBindViewHolder(
                VideoJoinTransitionListView.ViewHolder holder, int position) {
            int nameResId = transitionName[position];
            holder.textLabel.setText(nameResId);
            holder.imageIcon.setImageResource(iconArray[position]);

            // This is the only place a row's selected state is set, so rebinding after
            // notifyDataSetChanged is what moves the highlight.
            holder.setSelected((selectedItemPosition == position));

            // The lambda captures the position this row was bound at; tapping the SLIDE_IN row
            // (position 3) sets the selection to 3, redraws every row, then sends
            // sTransitionType.get(3).
            holder.itemView.setOnClickListener(
                    view -> {
                        selectedItemPosition = position;
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onSelected(
                                    VideoJoinTransitionListView.this,
                                    sTransitionType.get(selectedItemPosition));
                        }
                    });
        }

        @Override
        public VideoJoinTransitionListView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            View view =
                    mInflater.inflate(R.layout.viewholder_transition_item, parent, false);
            return new VideoJoinTransitionListView.ViewHolder(view);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textLabel;
        public ViewHolder(View itemView) {
            super(itemView);

            imageIcon = itemView.findViewById(R.id.transition_icon);
            textLabel = itemView.findViewById(R.id.transition_name);
        }

        /**
         * The selected state goes to both child views so their selector drawables show the
         * highlight.
         */
        public void setSelected(boolean selected) {
            textLabel.setSelected(selected);
            imageIcon.setSelected(selected);
        }
    }
}
