/*
 * Panel for editing one VideoJoinItem's transition: a transition type list and a start-position
 * toggle. Picking a type writes it into the item, sends an event and calls onChanged. It also
 * enables the toggle only for types other than NONE, and on NONE clears a set start-last-frame
 * flag in the toggle and reports it. setVideoJoinItem must be called with a non-null item before
 * child events have any effect.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calnotor.R;
import com.calnotor.utils.FAUtil;
import com.pelvilia.model.videojoin.VideoJoinItem;

public class VideoJoinTransitionEditView extends FrameLayout {
    public interface VideoJoinTransitionEditViewListener {
        void onCompleted(VideoJoinTransitionEditView view);
        void onChanged(VideoJoinTransitionEditView view, VideoJoinItem item);
        void onSelectedStartLastFrame(VideoJoinTransitionEditView view, VideoJoinItem item, boolean startLastFrame);
    }

    private VideoJoinTransitionEditViewListener listener;
    private VideoJoinItem videoJoinItem;

    public VideoJoinTransitionEditView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinTransitionEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_join_transition, this);

        findViewById(R.id.transition_confirm).setOnClickListener(v -> {
            if (listener != null) {
                listener.onCompleted(this);
            }
        });

        ((VideoJoinTransitionListView)findViewById(R.id.transition_list)).setListener((view, type) -> {
            // Selections made before setVideoJoinItem are ignored.
            if (videoJoinItem == null) {
                return;
            }

            // The shared item is changed in place, so the owner's object already holds the new
            // type when onChanged fires.
            videoJoinItem.setTransitionType(type);

            FAUtil.sendEvent(FAUtil.getVideoJoinTransition(type));

            if (listener != null) {
                listener.onChanged(this, videoJoinItem);
            }

            VideoJoinTransitionStartPositionView startPositionView = findViewById(R.id.transition_start_position);
            // The toggle is meaningful only when a transition exists, so NONE disables it.
            startPositionView.setEnabled(videoJoinItem.getTransitionType() != VideoJoinItem.TransitionType.NONE);

            // reset the start position when the transition is removed
            if (type == VideoJoinItem.TransitionType.NONE && videoJoinItem.isStartLastFrame()) {
                // Only the toggle is reset here; the item's flag is not written by this view, so
                // the owner must act on the false passed to onSelectedStartLastFrame.
                startPositionView.setStartLastFrame(false);
                if (listener != null) {
                    listener.onSelectedStartLastFrame(this, videoJoinItem, false);
                }
            }
        });

        ((VideoJoinTransitionStartPositionView)findViewById(R.id.transition_start_position)).setListener((view, startLastFrame) -> {
            if (videoJoinItem == null) {
                return;
            }

            // The toggle's two states map to two fixed event names.
            FAUtil.sendEvent(startLastFrame ? "video_join_transition_lastframe" : "video_join_transition_0_5_frame");

            if (listener != null) {
                // The item is not modified here; the owner receives the choice and applies it.
                listener.onSelectedStartLastFrame(this, videoJoinItem, startLastFrame);
            }
        });
    }

    public void setVideoJoinItem(VideoJoinItem videoJoinItem) {
        this.videoJoinItem = videoJoinItem;
        ((VideoJoinTransitionListView)findViewById(R.id.transition_list)).setSelectedTransition(videoJoinItem.getTransitionType());
        VideoJoinTransitionStartPositionView startPositionView = findViewById(R.id.transition_start_position);
        startPositionView.setStartLastFrame(videoJoinItem.isStartLastFrame());
        // This mirrors the rule in the list callback: the toggle is enabled only when the type is
        // not NONE.
        startPositionView.setEnabled(videoJoinItem.getTransitionType() != VideoJoinItem.TransitionType.NONE);
    }

    public void setListener(VideoJoinTransitionEditViewListener listener) {
        this.listener = listener;
    }

}
