/*
 * Full-screen playback control bar. It forwards play and shrink taps and seek bar movement to one
 * optional listener, and reports the seek position as a ratio of the bar's maximum. setProgress
 * and getProgress convert between that ratio and the bar's integer progress. Events that arrive
 * before a listener is set are dropped.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calnotor.R;

public class VideoJoinFullScreenView extends FrameLayout {
    private VideoJoinFullScreenViewListener listener;
    private ImageView playIconView;
    private SeekBar seekBar;

    public VideoJoinFullScreenView(Context context) {
        super(context);
        initView(context);
    }

    public VideoJoinFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_join_fullscreen, this);

        playIconView = (ImageView) findViewById(R.id.fullscreen_icon_play_button);
        findViewById(R.id.fullscreen_play_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickPlay();
            }
        });
        findViewById(R.id.shrink_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onClickShrink();
            }
        });

        seekBar = (SeekBar) findViewById(R.id.fullscreen_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Both values are doubles, so progress 250 of max 1000 gives 0.25. A max of
                    // zero yields NaN or infinity rather than an exception. fromUser passes
                    // through unchanged, so the listener can tell a drag from a programmatic
                    // setProgress call, which also lands here when the value changes.
                    double progressRatio = (double)progress / (double)seekBar.getMax();
                    listener.onSeekProgress(progressRatio, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setListener(VideoJoinFullScreenViewListener listener) {
        this.listener = listener;
    }

    public void setProgress(double progressRatio) {
        // The cast truncates toward zero: a ratio of 0.3337 with max 1000 gives 333.7, which
        // becomes 333. Reading it back with getProgress then returns 0.333, not the exact ratio
        // that was passed in.
        seekBar.setProgress((int)(seekBar.getMax() * progressRatio));
    }

    public double getProgress() {
        return (double)seekBar.getProgress() / (double)seekBar.getMax();
    }

    public void setPlayMode(boolean playMode) {
        // true shows the video_join_pose image and false shows icon_mv_cont_play; this method
        // changes only the icon and has no effect on playback.
        playIconView.setImageResource(playMode ? R.mipmap.video_join_pose : R.mipmap.icon_mv_cont_play);
    }

    public interface VideoJoinFullScreenViewListener {
        void onClickPlay();
        void onClickShrink();
        void onSeekProgress(double progressRatio, boolean fromUser);
    }
}
