/*
 * Wrapper that shows one VideoJoinItem's transition state on an inner button. update copies this
 * view's selected state to the button and marks it activated when the item's transition type is
 * not NONE. It runs from setSelected and setVideoJoinItem only, so a caller who changes the item's
 * transition type directly must call update.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinItem;

public class VideoJoinTransitionButtonView extends FrameLayout {
    private VideoJoinItem videoJoinItem;

    public VideoJoinTransitionButtonView(Context context) {
        super(context);
        initView();
    }

    public VideoJoinTransitionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_join_transition_button, this);
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so that isSelected() inside update returns the new value.
        super.setSelected(selected);
        update();
    }

    public VideoJoinItem getVideoJoinItem() {
        return videoJoinItem;
    }

    public void setVideoJoinItem(VideoJoinItem videoJoinItem) {
        this.videoJoinItem = videoJoinItem;
        update();
    }

    public void update() {
        // With no item yet, selection changes are not pushed to the inner button; setVideoJoinItem
        // applies them later.
        if (videoJoinItem == null) {
            return;
        }

        View view = findViewById(R.id.transition_button);
        view.setSelected(isSelected());
        view.setActivated(videoJoinItem.getTransitionType() != VideoJoinItem.TransitionType.NONE);
    }
}
