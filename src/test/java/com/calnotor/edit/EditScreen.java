package com.calnotor.edit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.EditMainActivity2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Opens the photo editor as the app does: a small 2:1 JPEG through EditMainActivity, then its EditMainActivity2. */
final class EditScreen {

    static EditMainActivity2 open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sphere.jpg");
        Bitmap bitmap = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 30));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditMainActivity first = Robolectric.buildActivity(EditMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditMainActivity.class).setData(Uri.fromFile(photo)))
                .create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        EditMainActivity2 activity = Robolectric.buildActivity(EditMainActivity2.class, next).setup().get();
        waitFor(() -> activity.getState() != null && !activity.isShowProgressDialog());
        return activity;
    }

    /** Runs the main looper until the condition holds: the GL thread and the app's tasks work beside it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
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
