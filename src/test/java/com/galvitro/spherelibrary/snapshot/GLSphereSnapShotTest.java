/*
 * Renders 256 x 256 thumbnails through ThetaImageReader.sphereSnapShot and checks their size. The
 * snapshot helper turns the callback into a blocking call using a latch and an AtomicReference. A
 * 2:1 JPEG is written with ImageIO and rendered, then an empty file is rendered, then the photo
 * again.
 */
package com.galvitro.spherelibrary.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.calnotor.utils.ThetaImageReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** The home list's thumbnail of a 360° photo: a 256 x 256 snapshot of the sphere, as ThumbViewAdapter asks for it. */
@RunWith(RobolectricTestRunner.class)
public class GLSphereSnapShotTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static ThetaImageReader.ImageInfo snapshot(Context context, Uri uri) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<ThetaImageReader.ImageInfo> result = new AtomicReference<>();
        // The result arrives in the callback, which may run on another thread; the latch lets the
        // test wait for it, up to 20 s.
        ThetaImageReader.sphereSnapShot(context, uri, 0.0f, 89.0f, 220.0f, 256, 256, info -> {
            result.set(info);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void photoBecomesASquareSphereThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = tmp.newFile("R0010001.JPG");
        // A new 1024 x 512 RGB image is all black and has the 2:1 shape of an equirectangular
        // photo.
        ImageIO.write(new BufferedImage(1024, 512, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        // The returned bitmap has the requested 256 x 256 size, not the photo's 2:1 shape.
        ThetaImageReader.ImageInfo thumb = snapshot(context, Uri.fromFile(photo));
        assertNotNull(thumb.bitmap);
        assertEquals(256, thumb.bitmap.getWidth());
        assertEquals(256, thumb.bitmap.getHeight());

        // an unreadable file gives the list nothing to show, and the next request is still served
        assertNull(snapshot(context, Uri.fromFile(tmp.newFile("broken.JPG"))).bitmap);
        assertNotNull(snapshot(context, Uri.fromFile(photo)).bitmap);
    }
}
