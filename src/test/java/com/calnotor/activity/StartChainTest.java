/*
 * Runs the launch chain from SplashActivity, with storage permissions granted in setUp. When an
 * expansion file has been delivered, the splash screen is expected to mount it, start
 * LaunchActivity and finish. LaunchActivity then starts HomeActivity for a result, and the first
 * music file in the mounted contents must exist. Without a delivered file, the splash shows a
 * download check dialog and then a refusal dialog, and finishes without starting anything.
 */
package com.calnotor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.calnotor.CalnoTorApplication;
import com.calnotor.R;
import com.calnotor.host.ExpansionFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front so neither test stops at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Advances the main looper in 250 ms steps, sleeping 20 ms of real time between them so work
     * on other threads can post back to the main thread; run(6000) makes 24 steps.
     */
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    @Test
    public void launcherMountsTheExpansionFileAndOpensHomeThroughLaunchActivity() throws Exception {
        ExpansionFile.deliver(app, new File("stubs/obb-media"));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        run(6000);

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertTrue(((CalnoTorApplication) app).getObbInstaller().getMusicFileList().get(0).exists());

        LaunchActivity launchActivity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent home = shadowOf(launchActivity).getNextStartedActivityForResult().intent;
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void missingExpansionFileIsRefusedAndTheAppCloses() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        run(2500);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.check_download), shadowOf(ask).getMessage().toString());

        // With no file delivered, accepting the check is expected to lead to the refusal dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_obb_incompleted), shadowOf(refused).getMessage().toString());

        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(250);
        assertTrue(splash.get().isFinishing());
        // Null means no activity at all was started, so the refused path opens neither
        // LaunchActivity nor any other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
