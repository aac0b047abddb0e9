package com.calnotor.edit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.calnotor.R;

import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.EditMainActivity2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Opens the photo editor as the app does: a small 2:1 JPEG through EditMainActivity, then its EditMainActivity2. */
final class EditScreen {
    /** The photo's colours: its left half and its right half. */
    static final int LEFT = Color.rgb(90, 140, 30);
    static final int RIGHT = Color.rgb(40, 80, 200);

    static EditMainActivity2 open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sphere.jpg");
        Bitmap bitmap = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LEFT);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(128, 0, 256, 128);
        canvas.drawColor(RIGHT);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditMainActivity first = Robolectric.buildActivity(EditMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditMainActivity.class).setData(Uri.fromFile(photo)))
                .create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        EditMainActivity2 activity = Robolectric.buildActivity(EditMainActivity2.class, next).setup().get();
        waitFor(() -> activity.getState() != null && !activity.isShowProgressDialog());
        // the first-run hints cover the screen until their OK is tapped
        while (activity.findViewById(R.id.hint_view).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.hint_ok_button_top).performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /** Whether a picture made from the photo keeps its colours, left and right (JPEG's rounding aside). */
    static boolean showsThePhoto(Bitmap picture) {
        return near(picture.getPixel(picture.getWidth() / 4, picture.getHeight() / 2), LEFT)
                && near(picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 2), RIGHT);
    }

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }

    /** Draws the window once, as the next screen frame would (the views hand their objects to the renderer as they draw). */
    static void frame(EditMainActivity2 activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Waits for the next question the screen asks (not a progress dialog) and answers OK. */
    static void answerOk() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock beside the wall clock, until the condition holds: the GL thread and the app's tasks work beside it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    private EditScreen() {
    }
}
