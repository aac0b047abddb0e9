package com.galvitro.convertlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The trim/stitch pipeline's hand-over: Trimmer's codec callbacks raise isVideoEncoderDone (also on
 * cancel) and isAudioEncoderDone under the lock, and awaitEncode returns only when both are up.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCoroutineTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void awaitEncodeWaitsForBothEncoders() throws Exception {
        File out = tmp.newFile("trimmed.mp4");
        BaseCoroutine pipeline = new BaseCoroutine(RuntimeEnvironment.getApplication(), Uri.fromFile(tmp.newFile("in.mp4")), out);
        // an earlier output is removed before muxing starts
        assertFalse(out.exists());

        Thread waiter = new Thread(pipeline::awaitEncode);
        waiter.start();
        signal(pipeline, () -> pipeline.setAudioEncoderDone(true));
        waiter.join(300);
        assertTrue("audio alone must not end the wait", waiter.isAlive());

        signal(pipeline, () -> pipeline.setVideoEncoderDone(true));
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    private static void signal(BaseCoroutine pipeline, Runnable flag) {
        Object lock = pipeline.getLock();
        synchronized (lock) {
            flag.run();
            lock.notifyAll();
        }
    }
}
