/*
 * Color picker panel with a text-color row and a background-color row, each a ColorItemView given
 * its own palette when the view is built. Taps in either row go to the one
 * VideoTelopColorViewListener as a text change or a background change. setSelectedTelopColor goes
 * the other way: it pushes a Telop's current colors into both rows and hides the background row
 * for styles where it is not offered. Every tap checks for a null listener, so setListener may be
 * called at any time after construction.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calnotor.R;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;

import java.util.Arrays;

/**
 * テロップの色選択メニュー
 *
 */
public class VideoTelopColorView extends LinearLayout {

    public interface VideoTelopColorViewListener {
        void onTelopColorChanged(int color);
        void onTelopBackgroundColorChanged(int color);
    }

    /**
     * The one receiver for both rows; it stays null until setListener is called, and taps made
     * before then are dropped.
     */
    VideoTelopColorViewListener listener;

    /**
     * Palette of 45 packed int colors for the text row. It holds the same values as
     * backgroundColorTable but is a separate array, so either palette can be edited without
     * changing the other.
     */
    private int[] colorTable = {
            -1, -2302756, -5592406, -10329502, -13553359,
            -16777216, -769226, -1092784, -1074534, -1499549,
            -1294214, -749647, -6543440, -5552196, -3238952,
            -12627531, -10720320, -6313766, -14575885, -12409355,
            -7288071, -16728876, -14235942, -8331542, -16738680,
            -14244198, -8336444, -11751600, -10044566, -5908825,
            -7617718, -6501275, -3808859, -3285959, -2825897,
            -1642852, -5317, -4520, -2659, -16121,
            -13784, -8062, -26624, -22746, -13184
    };
    private int[] backgroundColorTable = {
            -1, -2302756, -5592406, -10329502, -13553359,
            -16777216, -769226, -1092784, -1074534, -1499549,
            -1294214, -749647, -6543440, -5552196, -3238952,
            -12627531, -10720320, -6313766, -14575885, -12409355,
            -7288071, -16728876, -14235942, -8331542, -16738680,
            -14244198, -8336444, -11751600, -10044566, -5908825,
            -7617718, -6501275, -3808859, -3285959, -2825897,
            -1642852, -5317, -4520, -2659, -16121,
            -13784, -8062, -26624, -22746, -13184
    };

    ColorItemView videoTelopColorItemView;
    ColorItemView videoTelopBackGroundColorItemView;

    public VideoTelopColorView(Context context) {
        super(context);
        initView();
    }

    public VideoTelopColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoTelopColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // 文字の選択肢を設定
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as the root must come first, because the findViewById calls
        // below look up the children this inflation adds.
        inflater.inflate(R.layout.video_telop_color, this);

        videoTelopColorItemView = findViewById(R.id.text_color);
        videoTelopColorItemView.setOnColorClickListener(new ColorItemView.OnColorClickListener() {
            @Override
            public void onColorChanged(int color) {
                if(listener != null)
                    listener.onTelopColorChanged(color);
            }
        });

        videoTelopBackGroundColorItemView = findViewById(R.id.background_color);
        videoTelopBackGroundColorItemView.setOnColorClickListener(new ColorItemView.OnColorClickListener() {
            @Override
            public void onColorChanged(int color) {
                if(listener != null)
                    listener.onTelopBackgroundColorChanged(color);
            }
        });

        // Each row receives its own palette, so the text and background rows can offer different
        // choices.
        videoTelopColorItemView.setColotTable(colorTable);
        videoTelopBackGroundColorItemView.setColotTable(backgroundColorTable);
    }

    public void setListener(VideoTelopColorViewListener listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the hidden row and its icon, so the panel
     * keeps the same height when the style changes.
     */
    public void setVisibilityBackgroundColor(boolean visibility){
        videoTelopBackGroundColorItemView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.background_color_icon).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }


    // 選択状態を外部から設定する
    public void setSelectedTelopColor(Telop telop){
        // Both selections are applied before visibility is decided, so the background row already
        // shows the right color if a later style makes it visible again.
        setSelectedColor(telop.getTextColor());
        setSelectedBackgroundColor(telop.getTextBackgroundColor());

        // The background row is shown for every style except NORMAL and NEON. For example, BOX is
        // not in the list, so the result is true and the row is shown; a null style is not in the
        // list either, so it also shows the row.
        boolean backgroundEnabled = !Arrays.asList(
                new TextStamp.TextStyle[]{
                        TextStamp.TextStyle.NORMAL, TextStamp.TextStyle.NEON
                }).contains(telop.getTextStyle());

        setVisibilityBackgroundColor(backgroundEnabled);
    }

    public void setSelectedColor(int color){
        // This class does not forward a selection set here to listener; only taps in the row are
        // forwarded.
        videoTelopColorItemView.setSelectedColor(color);
    }

    public void setSelectedBackgroundColor(int color){
        videoTelopBackGroundColorItemView.setSelectedColor(color);
    }

}
