/*
 * Runs an Animation whose image Uri names a file that was never created, and checks that the
 * listener's onComplete reports ConvertResult.ERROR. The result arrives through a callback, so an
 * AtomicReference carries it to the test thread and a one-count latch marks its arrival. Progress
 * calls are ignored.
 */
package com.galvitro.convertlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galvitro.convertlibrary.values.ConvertResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The view-point animation movie: the listener hears how the work ended. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unreadableImageIsReportedAsError() throws Exception {
        // newFile is never called for this name, so no such file exists in the temporary folder.
        Uri missing = Uri.fromFile(new File(tmp.getRoot(), "missing.jpg"));
        AtomicReference<ConvertResult> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        new Animation(RuntimeEnvironment.getApplication(), missing, tmp.newFile("movie.mp4"), missing,
                new Animation.OnListener() {
                    @Override public void onProgress(int progress) { }

                    @Override public void onComplete(ConvertResult r) {
                        result.set(r);
                        done.countDown();
                    }
                });
        // await returns false after ten seconds, so a listener that never fires fails the test
        // here instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(ConvertResult.ERROR, result.get());
    }
}
