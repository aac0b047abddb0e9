/*
 * Wraps an inflated seek bar that edits text spacing, keeps a label showing its value over the
 * thumb, and reports changes to an optional listener. While the bar is dragged, each progress
 * change is reported with isUp false, paired with the value stored at touch start. On release the
 * same pair is reported with isUp true. setTextSpace moves the bar in code, and that change also
 * passes through onProgressChanged, so the listener hears it too.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotor.R;

public class VideoTelopTextSpacingView extends LinearLayout {

    public interface VideoTelopTextSpacingViewListener {
        void onTextSpaceChanged(int startValue, int endValue, boolean isUp);
    }

    /**
     * Progress captured when a touch begins and sent as startValue, so the listener can compare
     * start and current values; it is 0 until the first touch.
     */
    private int startProgress;

    /**
     * May stay null; each callback checks for null first, so changes are then only shown on the
     * label.
     */
    VideoTelopTextSpacingViewListener listener;
    public void setListener(VideoTelopTextSpacingViewListener listener) {
        this.listener = listener;
    }

    public VideoTelopTextSpacingView(Context context) {
        super(context);

        initView();
    }

    public VideoTelopTextSpacingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public VideoTelopTextSpacingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_telop_text_spacing, this);

        final SeekBar seekBar = (SeekBar)findViewById(R.id.text_space_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgressLabel(seekBar);
                if (listener != null) {
                    // fromUser is ignored, so programmatic progress changes are reported the same
                    // way, paired with whatever startProgress was last stored.
                    listener.onTextSpaceChanged(startProgress, seekBar.getProgress(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateProgressLabel(seekBar);
                if (listener != null) {
                    // isUp true marks the end of a drag; startValue is still the progress from
                    // touch start, e.g. 3 when a drag went from 3 to 7.
                    listener.onTextSpaceChanged(startProgress, seekBar.getProgress(), true);
                }
            }
        });
    }

    public void setTextSpace(int spaceValue) {
        final SeekBar seekBar = (SeekBar)findViewById(R.id.text_space_seek_bar);
        // Setting a new value here runs onProgressChanged above, which updates the label and may
        // notify the listener before the posted update below.
        seekBar.setProgress(spaceValue);

        // The label is placed again on a later pass of the message queue, so it is read from the
        // thumb bounds after this change has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                updateProgressLabel(seekBar);
            }
        });
    }

    /**
     * Shows the bar's progress as text and moves the label horizontally to the thumb's centre,
     * taken from the thumb drawable's bounds.
     */
    private void updateProgressLabel(SeekBar seekBar) {
        TextView current = (TextView)findViewById(R.id.current_label);
        current.setText(String.valueOf(seekBar.getProgress()));
        current.setX(seekBar.getThumb().getBounds().centerX());
    }

}
