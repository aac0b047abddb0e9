/*
 * Tests an SVImageView with an SVBlur attached on Robolectric. One helper writes a solid-colour
 * JPEG of a given size to a temp folder. Another drives the renderer through surface creation, a
 * 200x100 resize and one frame. A 256x128 image is accepted and leaves a BlurSphereModel in place
 * for drawing and erasing blur. A 200x150 image is refused and leaves no sphere model.
 */
package api.ricoh.sv_glcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import api.ricoh.sv_image_editor.SVBlur;
import api.ricoh.sv_image_editor.blur.BlurSphereModel;
import api.ricoh.sv_viewer.SVImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The blur editor as BlurActivity sets it up; GL calls do nothing on the host, the renderer runs through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class SVBlurTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the JPEG at quality 90 into the TemporaryFolder, which the rule deletes after each
     * test, and names it after its size, such as "256x128.jpg".
     */
    private File jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = tmp.newFile(width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Calls the renderer directly with null GL arguments, in the order created, changed, draw.
     */
    private static void frame(SVImageRenderer renderer) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 200, 100);
        renderer.onDrawFrame(null);
    }

    @Test
    public void blurEditorLoadsASphereImageAndDraws() throws Exception {
        SVImageView view = new SVImageView(RuntimeEnvironment.getApplication());
        SVBlur blur = new SVBlur(view);
        view.initView();
        blur.setupTrackBall(new Rect(0, 0, 50, 50));
        SVImageRenderer renderer = view.getImageRenderer();

        // 256x128 is exactly 2:1 width to height, and setImage returns 0 for it.
        assertEquals(0, renderer.setImage(jpeg(256, 128).getPath()));
        frame(renderer);

        // the view now draws the blur editor's model
        assertTrue(renderer.sphereModel instanceof BlurSphereModel);
        // Blurs and then erases at point (10,10); the test passes as long as neither call nor the
        // following frame throws.
        blur.drawBlur(10, 10);
        blur.eraseBlur(10, 10);
        renderer.onDrawFrame(null);
    }

    @Test
    public void imageThatIsNotTwoToOneIsRefused() throws Exception {
        SVImageView view = new SVImageView(RuntimeEnvironment.getApplication());
        new SVBlur(view);
        view.initView();
        SVImageRenderer renderer = view.getImageRenderer();

        // 200x150 is 4:3 rather than 2:1, so setImage returns 1, and even after a full frame no
        // sphere model has been made.
        assertEquals(1, renderer.setImage(jpeg(200, 150).getPath()));
        frame(renderer);

        assertNull(renderer.sphereModel);
    }
}
