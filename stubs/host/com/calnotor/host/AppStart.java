// Host stand-in: starts the app in Robolectric as a user opens it, from the launcher activity that the manifest
// declares: storage permission granted, the expansion file delivered (made from -Dstart.media, by default
// stubs/obb-media), the photos, videos and music of -Dstart.gallery (by default stubs/gallery) on the device's
// storage and in its media store, the main looper run so delayed handlers fire. It follows each activity the app
// starts and prints its name and the texts it shows, and writes a screenshot of it to target/start/.
// Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.media=DIR] [-Dstart.gallery=DIR]
package com.calnotor.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File media = new File(System.getProperty("start.media", "stubs/obb-media"));
        System.out.println("expansion file delivered: " + ExpansionFile.deliver(app, media) + " from " + media);
        File gallery = new File(System.getProperty("start.gallery", "stubs/gallery"));
        System.out.println("gallery: " + fillGallery(app, gallery) + " files from " + gallery);
        File out = new File("target/start");
        out.mkdirs();

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Dialog lastDialog = null;
        for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
            String name = next.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + screen + " " + name + ": not in the build yet, the chain stops here");
                return;
            }
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            run();
            System.out.println("== " + screen + " " + name + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), out, screen + "-" + type.getSimpleName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                System.out.println("   dialog:");
                print(dialog.getWindow().getDecorView(), out, screen + "-" + type.getSimpleName() + "-dialog");
                lastDialog = dialog;
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("== no further screen started");
    }

    /** Copies DIR's files to the device's camera folder (music to its music folder) and puts them into its media store. */
    private static int fillGallery(Application app, File dir) throws IOException {
        int added = 0;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            boolean music = file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(m4a|mp3)");
            File copy = new File(Environment.getExternalStoragePublicDirectory(
                    music ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DCIM), file.getName());
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (HostMediaStore.add(app, copy) != null) {
                added++;
            }
        }
        return added;
    }

    /** Runs the main looper for eight seconds of app time, letting background threads post back to it. */
    private static void run() throws InterruptedException {
        for (int i = 0; i < 32; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    private static void print(View root, File dir, String name) throws IOException {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) {
            System.out.println("   text: " + text);
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, name + ".png");
            try (FileOutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("   screenshot: " + png);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
