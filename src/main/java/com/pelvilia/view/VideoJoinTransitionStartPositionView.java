/*
 * Offers two mutually exclusive choices for where a join transition starts, one button for the
 * last frame and one for an overlap, and reports the choice through the listener as a boolean that
 * is true for the last frame. The layout is inflated into this view on construction with the
 * last-frame choice selected. Each button tap first updates both buttons' selected state through
 * setStartLastFrame and then notifies the listener.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calnotor.R;

public class VideoJoinTransitionStartPositionView extends ConstraintLayout {

    private static final float DISABLE_BUTTON_ALPHA = 0.6f;

    public interface VideoJoinTransitionStartPositionViewListener {
        void onSelectedStartLastFrame(VideoJoinTransitionStartPositionView view, boolean startLastFrame);
    }

    VideoJoinTransitionStartPositionViewListener listener;


    public VideoJoinTransitionStartPositionView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinTransitionStartPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Child views are looked up by id after inflation, so every method here relies on this layout
     * having been inflated into the view first.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_video_join_transition_start_position_menu, this);

        View lastFrameButton = findViewById(R.id.transition_last_frame_switch_button);
        View overlapButton = findViewById(R.id.transition_0_5_frame_switch_button);
        // Preselects the last-frame pair without calling the listener, which cannot be set yet
        // during construction.
        setStartLastFrame(true);
        lastFrameButton.setOnClickListener(v -> {
            setStartLastFrame(true);
            if (listener != null) {
                listener.onSelectedStartLastFrame(this, true);
            }
        });

        overlapButton.setOnClickListener(v -> {
            setStartLastFrame(false);
            if (listener != null) {
                listener.onSelectedStartLastFrame(this, false);
            }
        });
    }

    public void setListener(
            VideoJoinTransitionStartPositionViewListener listener) {
        this.listener = listener;
    }

    /**
     * Exactly one button-and-text pair ends up selected: true selects the last-frame pair and
     * clears the overlap pair, and false does the reverse. Calling this from code does not notify
     * the listener.
     */
    public void setStartLastFrame(boolean startLastFrame) {
        View lastFrameButton = findViewById(R.id.transition_last_frame_switch_button);
        View lastFrameText = findViewById(R.id.transition_last_frame_text);
        View overlapButton = findViewById(R.id.transition_0_5_frame_switch_button);
        View overlapText = findViewById(R.id.transition_0_5_text);
        if (startLastFrame) {
            lastFrameButton.setSelected(true);
            lastFrameText.setSelected(true);
            overlapButton.setSelected(false);
            overlapText.setSelected(false);
        } else {
            lastFrameButton.setSelected(false);
            lastFrameText.setSelected(false);
            overlapButton.setSelected(true);
            overlapText.setSelected(true);
        }
    }

    /**
     * Besides the view's own flag, enables or disables both buttons and shows disabled ones at
     * DISABLE_BUTTON_ALPHA (0.6) opacity instead of full 1.0.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        View lastFrameButton = findViewById(R.id.transition_last_frame_switch_button);
        View overlapButton = findViewById(R.id.transition_0_5_frame_switch_button);
        lastFrameButton.setEnabled(enabled);
        overlapButton.setEnabled(enabled);
        if (enabled) {
            lastFrameButton.setAlpha(1.0f);
            overlapButton.setAlpha(1.0f);
        } else {
            lastFrameButton.setAlpha(DISABLE_BUTTON_ALPHA);
            overlapButton.setAlpha(DISABLE_BUTTON_ALPHA);
        }
    }

}
