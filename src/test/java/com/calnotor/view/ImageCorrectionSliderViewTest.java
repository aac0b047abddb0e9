package com.calnotor.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

/** Image correction: the slider maps the thumb onto the value range and snaps to the default. */
@RunWith(RobolectricTestRunner.class)
public class ImageCorrectionSliderViewTest {

    @Test
    public void sliderGivesValuesAndSnapsNearTheDefault() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageCorrectionSliderView slider = new ImageCorrectionSliderView(activity);
        final List<Float> values = new ArrayList<>();
        // exposure as the correction menu sets it up: -1.2 .. 1.2, default 0
        slider.Setup(R.drawable.selector_btn_image_correction_exposure, R.string.image_exposure,
                1.2f, -1.2f, 0f, 0f, new ImageCorrectionSliderView.SliderChangeListener() {
                    @Override
                    public void onProgressChanged(float value) {
                        values.add(value);
                    }

                    @Override
                    public void onStopTrackingTouch() {
                    }
                });
        SeekBar seekBar = slider.findViewById(R.id.image_correction_slider);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        listener.onProgressChanged(seekBar, 150, true);
        assertEquals(0.6f, values.get(0), 0.001f);
        listener.onProgressChanged(seekBar, 25, true);
        assertEquals(-0.9f, values.get(1), 0.001f);
        // within the notch around the middle the thumb jumps back to the default
        listener.onProgressChanged(seekBar, 110, true);
        assertEquals(0f, values.get(2), 0.001f);
        assertEquals(100, seekBar.getProgress());
    }
}
