package com.calnotor.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.calnotor.R;
import com.calnotor.view.SeamlessProgressDialog;
import com.calnotor.view.SelectedImage;
import com.jalnevo.opengl.ShadowHostGl;
import com.jalnevo.opengl.ShadowHostGlSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Morphing: two 360 photos, their start points confirmed, blended by the native morph into preview frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowHostGl.class, ShadowHostGlSurfaceView.class})
public class MorphingEditActivityTest {

    private static SelectedImage photo(String name, int color, long taken) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new SelectedImage(true, 0, taken, 0, 256, 128, file.getAbsolutePath());
    }

    /** Lets the screen's background work run (the photo prepared and drawn) until its progress dialog closes. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 400 && busy(ShadowDialog.getLatestDialog()); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    private static boolean busy(Dialog dialog) {
        return dialog != null && dialog.isShowing() && (dialog instanceof ProgressDialog || dialog instanceof SeamlessProgressDialog);
    }

    private static void next(MorphingEditActivity activity) throws InterruptedException {
        settle();
        Thread.sleep(610);   // the toolbar refuses taps within 600 ms of another
        activity.findViewById(R.id.detail_next_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoPhotosAreMorphedIntoPreviewFrames() throws Exception {
        // as the home screen's selection hands them over
        SelectedImage.SelectImageList list = new SelectedImage.SelectImageList();
        list.add(photo("a.jpg", Color.RED, 1000));
        list.add(photo("b.jpg", Color.BLUE, 2000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MorphingEditActivity.class)
                .putParcelableArrayListExtra(MorphingEditActivity.KEY_MORPHING_LIST, list);
        MorphingEditActivity activity = Robolectric.buildActivity(MorphingEditActivity.class, intent).setup().get();

        next(activity);   // first photo's point confirmed
        next(activity);   // second photo's point confirmed: make the preview?
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 800 && activity.getPreviewImageList() == null; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }

        // there and back: each pair held, morphed and waited on, at the preview width
        List<String> frames = activity.getPreviewImageList();
        assertEquals(2 * (MorphingEditActivity.PREVIEW_HOLD_FRAME + MorphingEditActivity.PREVIEW_MOVE_FRAME
                + MorphingEditActivity.PREVIEW_WAIT_FRAME), frames.size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frames.get(MorphingEditActivity.PREVIEW_HOLD_FRAME + 7), bounds);
        assertEquals(1024, bounds.outWidth);
        assertEquals(512, bounds.outHeight);
    }
}
