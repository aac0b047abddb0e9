/*
 * Each test opens a fresh editor through EditScreen.open, enters one image menu by clicking its
 * button, and checks that the choice reaches the Editor singleton and, where relevant, the OpenGL
 * renderer. Projection is the state the editor opens in. The filter test also waits for the
 * renderer to build its shader and checks that the saved sphere loses the photo's colours.
 * Background colour is set with simulated finger drags on the colour bars through drag. Crop picks
 * a size entry and checks that its square rectangle is carried into the Editor on write.
 * Correction drives the exposure slider's listener directly.
 */
package com.calnotor.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.calnotor.view.ColorSeekBar;
import com.calnotor.view.TrimmingFrameView;
import com.jalnevo.opengl.OpenGLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The photo editor's image menus: projection, filter, background colour, crop and correction. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditStatesTest {

    @Test
    public void projectionChoiceReachesEditorAndRenderer() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        // The editor opens in the projection state, so no menu button is clicked before choosing
        // little planet.
        assertSame(ProjectionEditState.getInstance(), activity.getState());

        activity.findViewById(R.id.little_button).performClick();

        assertEquals(Projection.ProjectionType.LITTLE_PLANET, Editor.getEditor().getProjectionType());
        assertEquals(Projection.ProjectionType.LITTLE_PLANET, activity.getOpenGLRenderer().getProjection());
        // A projection change counts as an edit, and the chosen button is shown as selected.
        assertTrue(Editor.getEditor().isEdited());
        assertTrue(activity.findViewById(R.id.little_button).isSelected());
    }

    @Test
    public void filterPickedGoesToTheRendererWithItsProgram() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        // The filter button moves the editor from the projection state to the filter state.
        activity.findViewById(R.id.filter_button).performClick();
        assertSame(FilterEditState.getInstance(), activity.getState());

        // THETA3 must reach both the Editor's record and the renderer, which are read separately
        // below.
        activity.findViewById(R.id.filter_theta3).performClick();
        OpenGLRenderer renderer = activity.getOpenGLRenderer();
        assertEquals(ImageFilter.FilterType.THETA3, Editor.getEditor().getFilterType());
        assertEquals(ImageFilter.FilterType.THETA3, renderer.getFilter());
        // the next frame builds the tone-curve filter's shader program
        EditScreen.waitFor(() -> ReflectionHelpers.getField(renderer, "shaderProgram") != null);
        // the saved 360° image is filtered on the CPU: the photo's colours change
        assertFalse(EditScreen.showsThePhoto(PreviewShareStatesTest.saveSphere(activity)));
    }

    @Test
    public void backgroundBarsColourTheSphere() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        activity.findViewById(R.id.filter_button).performClick();
        // Within the filter menu, the background switch opens the hue state.
        activity.findViewById(R.id.background_switch_button).performClick();
        assertSame(HueEditState.getInstance(), activity.getState());
        // Posted work runs first, so the bars have their laid-out widths before drag uses them.
        ShadowLooper.idleMainLooper();

        // brightness/saturation bar at its middle: the hue at full strength (red from black)
        drag(activity.findViewById(R.id.bs_seek_bar), 0.5f);
        // Touching a colour bar switches the sphere background from any other type to a plain
        // colour.
        assertEquals(Projection.BackgroundType.COLOR, activity.getSphereBackgroundType());
        assertEquals(Color.RED, activity.getSphereBackgroundColor());
        // the hue bar keeps that brightness and saturation
        drag(activity.findViewById(R.id.hue_seek_bar), 0.4f);
        float[] hsv = new float[3];
        Color.colorToHSV(activity.getSphereBackgroundColor(), hsv);
        // The hue bar at 0.4 moves the hue from red's 0° to above 45° while saturation and value
        // stay at 1, as the first bar set them.
        assertTrue(hsv[0] > 45 && hsv[1] > 0.99f && hsv[2] > 0.99f);
    }

    /** A finger drawn to a fraction of the bar; the bar reports the colour of its last drawn frame. */
    private static void drag(ColorSeekBar bar, float at) {
        // The touch stays 30 px inside each end of the bar: for a 660-px bar at 0.4, x = 30 + 600
        // × 0.4 = 270.
        float x = 30 + (bar.getWidth() - 60) * at;
        Canvas frame = new Canvas(Bitmap.createBitmap(bar.getWidth(), 100, Bitmap.Config.ARGB_8888));
        bar.draw(frame);   // as shown before the touch
        // Every event uses the same x and y = 20, so the finger does not move along the bar; only
        // event times change.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 20, 0));
        // A frame drawn after the first move means the events that follow report the colour under
        // the new thumb position.
        bar.draw(frame);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, 20, 0));
    }

    @Test
    public void cropSizeFramesTheImageAndGoesOnToPreview() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        activity.findViewById(R.id.crop_button).performClick();
        assertSame(TypeCropEditState.getInstance(), activity.getState());
        RecyclerView sizes = activity.findViewById(R.id.edit_image_sub_menu);
        // A RecyclerView binds its view holders only after layout, so the looper runs before one
        // is fetched by adapter position.
        ShadowLooper.idleMainLooper();
        // Entry 2 of the size list is expected to be the square crop, as the equal sides and the
        // SQUARE type below confirm.
        sizes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.trimming_image).performClick();
        ShadowLooper.idleMainLooper();

        TrimmingFrameView frame = activity.findViewById(R.id.sphere_main_trim);
        assertEquals(View.VISIBLE, frame.getVisibility());
        Rect rect = frame.getTrimmingRect();
        // The frame must be square before writing, and the same rectangle must then be stored in
        // the Editor.
        assertEquals(rect.width(), rect.height());
        // Writing the crop moves the editor on to the preview state and commits the trimming type
        // and rectangle.
        activity.findViewById(R.id.write_btn).performClick();
        assertSame(PreviewEditState.getInstance(), activity.getState());
        assertEquals(Trimming.TrimmingType.SQUARE, Editor.getEditor().getTrimmingType());
        assertEquals(rect, Editor.getEditor().getTrimmingRect());
    }

    @Test
    public void correctionSliderAppliesToTheRenderer() throws Exception {
        EditMainActivity2 activity = EditScreen.open();
        activity.findViewById(R.id.image_correct_button).performClick();
        assertSame(ImageCorrectionEditState.getInstance(), activity.getState());
        SeekBar seekBar = activity.findViewById(R.id.edit_effect_main_menu_exposure).findViewById(R.id.image_correction_slider);
        // Both listener callbacks are called as a real drag would, ending with the stop; the
        // assertions expect progress 150 to give exposure 0.6.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 150, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0.6f, Editor.getEditor().getImageCorrectionItems().getExposure(), 0.001f);
        // The value must match in both the Editor and the renderer, within 0.001.
        assertEquals(0.6f, activity.getOpenGLRenderer().getImageCorrectionItems().getExposure(), 0.001f);
        assertTrue(Editor.getEditor().isEdited());
    }
}
