/*
 * Shows one image-correction control: an icon, a label, a SeekBar and a value label that follows
 * the thumb. Setup stores the value range, default and current value, and calcSliderValue and
 * calcCorrectionValue convert between SeekBar progress and that value. The conversion is linear
 * over the whole bar when the default sits at one end, and split into two linear halves around the
 * bar's midpoint otherwise. Drags snap to the default when near it, report each value and the
 * touch release to the SliderChangeListener, and refresh the value label and the changed-mark.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calnotor.R;

public class ImageCorrectionSliderView extends ConstraintLayout {

    /**
     * Half-width, in SeekBar progress units, of the zone around the default position that snaps
     * onto it.
     */
    private static final int SLIDER_NOTCH_RANGE = 25;
    /**
     * Value spans wider than this show the label as a whole number.
     */
    private static final int LABEL_INT_RANGE = 100;

    public ImageCorrectionSliderView(Context context) {
        this(context, null);
    }

    public ImageCorrectionSliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCorrectionSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_image_correction_slider, this);
    }

    /**
     * Must run before any drag, because it sets the fields and installs the SeekBar listener; the
     * listener passed in is called without a null check.
     */
    public void Setup(final int image, int sliderLabel, float maxValue, float minValue, float defaultValue, float currentValue, final SliderChangeListener sliderChangeListener) {

        final SeekBar sliderSeekBar = (SeekBar) findViewById(R.id.image_correction_slider);

        // スライダー幅が100を超える場合は整数で表示
        float a = maxValue - minValue;
        float x = Math.abs(a);

        this.sliderMax = maxValue;
        this.sliderMin = minValue;
        this.defaultValue = defaultValue;
        this.currentValue = currentValue;
        this.changeIntegerFlag = (x > LABEL_INT_RANGE);
        this.sliderChangeListener = sliderChangeListener;

        // set slider image
        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(image);
        // set slider label
        TextView textView = (TextView) findViewById(R.id.item_label);
        textView.setText(sliderLabel);

        // 中央以外アイテムは最小マークのみ表示
        if (defaultValue == minValue || defaultValue == maxValue){
            findViewById(R.id.image_correction_slider_mark_min).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.image_correction_slider_mark_center).setVisibility(View.VISIBLE);
        }

        updateImageCorrectionMark();

        sliderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    changeSliderValue(seekBar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateImageCorrectionMark();
                sliderChangeListener.onStopTrackingTouch();
            }
        });

        // Seekbarの値を指定
        final SeekBar seekBar = sliderSeekBar;
        // The progress is computed now but applied inside post, so it runs on the UI thread after
        // Setup returns; the label then shows currentValue itself rather than the truncated
        // progress.
        int progress = calcSliderValue(minValue, maxValue, defaultValue, currentValue, sliderSeekBar);
        post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
                updateCurrentValue(ImageCorrectionSliderView.this.currentValue, seekBar, changeIntegerFlag);
            }
        });
    }

    /**
     * スライダーの値からラベルの値を算出
     */
    private float calcCorrectionValue(float min, float max, float center, int progress, SeekBar sliderSeekBar) {
        // Example with getMax() 100: min 0, max 2, center 0 gives progress 50 → 1.0; min -1, max
        // 0, center 0 reverses the bar, so progress 25 → -1 + 1 × 0.75 = -0.25; min -1, center 0,
        // max 1 gives 75 → 0.5 and 25 → -0.5.
        int seekBarMax = sliderSeekBar.getMax();
        int seekBarCenter = seekBarMax / 2;

        double returnVal;

        // 下限が中央の場合
        if (center == min) {
            returnVal = min + ((max - min) * (double) (progress) / (double) (seekBarMax));
        }
        // 上限が中央の場合
        else if (center == max) {
            returnVal = min + ((max - min) * (1 - (double) (progress) / (double) (seekBarMax)));
        }
        // 中央が中央の場合
        else {
            // progress値が中央より大きければ、中央-上限までの動きにする
            if (progress >= seekBarCenter) {
                returnVal = center + (max - center) * ((double) (progress - seekBarCenter) / (double) (seekBarCenter));
            } else {
                returnVal = center + (center - min) * ((double) (progress - seekBarCenter) / (double) (seekBarCenter));
            }
        }

        return (float) returnVal;
    }

    /**
     * ラベルの値からスライダーの値を算出
     */
    private int calcSliderValue(float min, float max, float center, float current, SeekBar sliderSeekBar) {
        // Inverse of calcCorrectionValue, truncated to int. With getMax() 100, min -1, center 0,
        // max 1, current 0.5 gives 50 + 0.5 / 1 × 50 = 75; when the default equals max, current ==
        // max maps to progress 0, the bar's left end.
        int seekBarMax = sliderSeekBar.getMax();
        int seekBarCenter = seekBarMax / 2;

        double progress;

        // 下限が中央の場合
        if (center == min) {
            progress = seekBarMax * ((double) (current - min) / (max - min));
        }
        // 上限が中央の場合
        else if (center == max) {
            progress = seekBarMax * (1 - (double) (current - min) / (max - min));
        }
        // 中央が中央の場合
        else {
            // current値が中央より大きければ、中央-上限までの動きにする
            if (current >= center) {
                progress = seekBarCenter + (double) (current - center) / (max - center) * seekBarCenter;
            } else {
                progress = seekBarCenter * ((double) (current - min) / (center - min));
            }
        }

        return (int) progress;
    }

    /**
     * 画像補正アイテムのマークの選択状態を更新する
     */
    private void updateImageCorrectionMark() {
        // Selected whenever currentValue differs from defaultValue; it is refreshed at setup and
        // on touch release, not during a drag.
        View mark = (View) findViewById(R.id.image_correction_mark);

        // マークが存在しない場合は何もしない
        if (mark == null) {
            return;
        }

        // スライダーの位置に合わせてマークの表示を更新する
        mark.setSelected((currentValue != defaultValue));
    }

    /**
     * ラベル更新処理
     */
    private void updateCurrentValue(float correctionValue, SeekBar slider, boolean changeInteger) {

        TextView current = (TextView) findViewById(R.id.current_label);

        // Both branches truncate toward zero: the integer form shows 150.7 as " 150", and the
        // decimal form turns 1.239 into 123 hundredths and shows " 1.23".
        if (changeInteger) {
            //Integerに変換してラベル表示
            current.setText(String.format(" %d", ((int) correctionValue)));
        } else {
            //小数点下3桁以下切り捨て
            double correctionVal = (((int) (correctionValue * 100.0f))/100.0);

            //小数点下2桁で表示
            current.setText(String.format(" %.2f", correctionVal));
        }

        //スライダーの位置からラベルの位置を決定する
        Drawable thumb = slider.getThumb();    //Drawableはつまみの画像
        // Centres the label on the thumb; if the label is not yet measured, getWidth is 0 and its
        // left edge sits at the thumb centre.
        current.setX(thumb.getBounds().centerX() - (current.getWidth() / 2));
    }

    /**
     * スライダー値更新
     */
    private void changeSliderValue(SeekBar seekBar, int progress) {
        // Recomputes the default's progress on each call; a progress strictly within 25 units of
        // it is forced onto it, e.g. with the default at 50, 74 becomes 50 while 75 stays. The
        // programmatic setProgress reports fromUser false, so the listener does not re-enter this
        // method.
        int pos = progress;
        int defaultPos = calcSliderValue(sliderMin, sliderMax, defaultValue, defaultValue, seekBar);
        if (progress > defaultPos - SLIDER_NOTCH_RANGE && progress < defaultPos + SLIDER_NOTCH_RANGE) {
            pos = defaultPos;
            seekBar.setProgress(defaultPos);
        }

        // 現在の値を算出
        currentValue = calcCorrectionValue(sliderMin, sliderMax, defaultValue, pos, seekBar);

        sliderChangeListener.onProgressChanged(currentValue);

        //ラベル更新処理
        updateCurrentValue(currentValue, seekBar, changeIntegerFlag);
    }

    /**
     * Written by Setup and read by the conversion, snap and label code; only currentValue changes
     * afterwards, on each drag step.
     */
    float sliderMax;
    float sliderMin;
    float defaultValue;
    float currentValue;
    boolean changeIntegerFlag;
    SliderChangeListener sliderChangeListener;

    /**
     * Receives each snapped value during a drag and a separate call when the touch ends.
     */
    public interface SliderChangeListener {
        void onProgressChanged(float value);
        void onStopTrackingTouch();

    }
}
