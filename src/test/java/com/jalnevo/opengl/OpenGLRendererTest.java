package com.jalnevo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Size;

import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Stamp;
import com.calnotor.utils.AssetFileUtil;
import com.jalnevo.opengl.object.StampObject;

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
import java.util.ArrayList;

/** The photo editor's renderer: a stamp is placed, then a snapshot is taken as PhotoViewFragment asks for one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class OpenGLRendererTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void snapshotCarriesTheFrameUprightWithThePlacedStamp() throws Exception {
        AssetFileUtil.moveAssetFilesToLocal(RuntimeEnvironment.getApplication(), "shader");
        File photo = tmp.newFile("sphere.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        OpenGLRenderer renderer = new OpenGLRenderer(RuntimeEnvironment.getApplication());
        renderer.setFilter(ImageFilter.FilterType.NONE);
        renderer.setupForView(photo, 2200f, false);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 200, 100);

        // placed as the stamp editor fixes it on the decoration view
        // its picture is the last one the renderer uploads, which the host's GL shows: its first row, GL's bottom, red
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.setPixels(new int[] {Color.RED, Color.RED, Color.RED}, 0, 3, 4, 0, 3, 1);
        Stamp stamp = new Stamp(0, 0, 0, picture);
        stamp.setPositionInEditView(120, 40, 200, 100);
        stamp.setScaleInEditView(1.0);
        stamp.setBaseAngleRad(0.4886921905584123);
        renderer.prepareStampObject(stamp);
        renderer.addStamp(stamp, false);
        renderer.onDrawFrame(null);
        assertEquals(1, renderer.getStampCount());

        final Bitmap[] shot = new Bitmap[1];
        final ArrayList<ArrayList<StampObject>> shotStamps = new ArrayList<>();
        renderer.runOnDraw(() -> {
            renderer.enableSnapShot();
            renderer.setScreenViewportSize(new Size(64, 32), new RectF(0, 0, 1, 1));
        });
        renderer.setOnRenderInterfaceListener(new OpenGLRenderer.OnRenderInterfaceListener() {
            @Override public void onFinish(Bitmap bitmap, ArrayList<StampObject> stamps) {
                shot[0] = bitmap;
                shotStamps.add(stamps);
            }
            @Override public void onDrawEnd() { }
            @Override public void onChanged(int width, int height) { }
        });
        renderer.onDrawFrame(null);
        assertEquals(null, shot[0]); // the first frame settles
        renderer.onDrawFrame(null);
        assertNotNull(shot[0]);
        assertEquals(64, shot[0].getWidth());
        assertEquals(32, shot[0].getHeight());
        // GL's bottom row ends at the bitmap's bottom, in Bitmap colour order
        assertEquals(Color.RED, shot[0].getPixel(10, 31));
        assertEquals(Color.BLUE, shot[0].getPixel(10, 0));
        assertEquals(stamp, shotStamps.get(0).get(0).getStamp());
        assertTrue(shotStamps.get(0).get(0).getIsEdited());

        renderer.onDrawFrame(null);
        assertEquals(1, shotStamps.size()); // one snapshot per request
    }
}
