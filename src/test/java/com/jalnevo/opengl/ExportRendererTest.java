/*
 * Builds a 2:1 JPEG carrying EXIF and an XMP packet with pitch 10 and roll 5. It then drives
 * ExportRenderer through the same steps as on its GL thread: surface setup, texture load, a
 * tilted-image capture on the next frame, export, and the XMP rewrite. The result must keep the
 * EXIF make and model with a zeroed maker note. Its XMP must report zero pitch and roll and the
 * full width. A second test exports a photo that has no maker note, without any surface calls.
 */
package com.jalnevo.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.bellatra.theta.eventlistener.OnTiltedImageListener;
import com.calnotor.utils.AssetFileUtil;

import org.apache.commons.imaging.Imaging;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The editor's tilt-corrected copy of a photo: drawn level, saved with the camera's EXIF and a levelled XMP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox for every test that loads the native libraries
@Config(application = android.app.Application.class)
public class ExportRendererTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2:1 camera photo: EXIF with a maker note (an empty IFD after its 8-byte name), then an XMP packet with its tilt. */
    private File cameraPhoto() throws Exception {
        File photo = tmp.newFile("R0010001.JPG");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "RICOH");
        exif.setAttribute(ExifInterface.TAG_MODEL, "THETA V");
        exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, "RICOH\0\0\0\0\0\0\0\0\0");
        exif.saveAttributes();

        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // Takes the EXIF APP1 to be the first segment after SOI. Bytes 4 and 5 hold its big-endian
        // length, which counts from byte 4, so a length of 300 ends the segment at byte 304, where
        // the XMP segment is spliced in.
        int afterExif = 4 + ((jpeg[4] & 0xff) << 8 | (jpeg[5] & 0xff));
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
                + "<GPano:PosePitchDegrees>10.0</GPano:PosePitchDegrees><GPano:PoseRollDegrees>5.0</GPano:PoseRollDegrees>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream withXmp = new ByteArrayOutputStream();
        withXmp.write(jpeg, 0, afterExif);
        // The length field counts its own 2 bytes, hence +2. The byte casts keep only the high and
        // low 8 bits, so the packet must fit a 16-bit length.
        withXmp.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        withXmp.write(xmp);
        withXmp.write(jpeg, afterExif, jpeg.length - afterExif);
        Files.write(photo.toPath(), withXmp.toByteArray());
        return photo;
    }

    @Test
    public void levelledCopyKeepsTheCameraExifWithoutMakerNoteAndGetsALevelXmp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The "shader" assets are moved into local storage before any renderer is built, and both
        // tests do this first.
        AssetFileUtil.moveAssetFilesToLocal(context, "shader");
        File photo = cameraPhoto();

        // as TiltCorrectedImage.export drives it on the GL thread
        ExportRenderer renderer = new ExportRenderer(context);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 256, 128);
        renderer.changeTexture(photo, 400, 200);
        // changeTexture read the tilt from the XMP: pitch 10 became the elevation angle and roll 5
        // the horizontal angle.
        assertEquals(10.0, renderer.viewElevationAngle, 0);
        assertEquals(5.0, renderer.viewHorizontalAngle, 0);
        final Bitmap[] tilted = new Bitmap[1];
        // The capture arrives with the next onDrawFrame at the photo's 400x200 size, not the
        // 256x128 surface size.
        renderer.startCpatureTiltedImage(new OnTiltedImageListener() {
            @Override public void onCreate(Bitmap bitmap) {
                tilted[0] = bitmap;
            }
        });
        renderer.onDrawFrame(null);
        assertEquals(400, tilted[0].getWidth());
        assertEquals(200, tilted[0].getHeight());

        final File[] written = new File[2];
        // export hands back two files through its callback: one that decodes as a 400-wide display
        // image, and one carrying the EXIF, which exportForXMP then rewrites with the levelled
        // XMP.
        renderer.export(context, photo, tilted[0], (display, exifImage) -> {
            written[0] = display;
            written[1] = exifImage;
        });
        assertEquals(400, BitmapFactory.decodeFile(written[0].getPath()).getWidth());
        ExportRenderer.exportForXMP(context, written[1]);

        File out = written[1];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals(400, bounds.outWidth);
        ExifInterface exif = new ExifInterface(out.getAbsolutePath());
        assertEquals("RICOH", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("THETA V", exif.getAttribute(ExifInterface.TAG_MODEL));
        // The maker note tag is still there, but every one of its bytes is zero.
        assertArrayEquals(new byte[15], exif.getAttributeBytes(ExifInterface.TAG_MAKER_NOTE));
        String xml = Imaging.getXmpXml(out);
        assertNotNull(xml);
        // The copy is level, so both pitch and roll read 0.0, and the full pano width is the
        // photo's 400 pixels.
        assertTrue(xml, xml.contains("<GPano:PosePitchDegrees>0.0</GPano:PosePitchDegrees>"));
        assertTrue(xml, xml.contains("<GPano:PoseRollDegrees>0.0</GPano:PoseRollDegrees>"));
        assertTrue(xml, xml.contains("<GPano:FullPanoWidthPixels>400</GPano:FullPanoWidthPixels>"));
    }

    @Test
    public void photoWithoutMakerNoteIsStillLevelledAndSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileUtil.moveAssetFilesToLocal(context, "shader");
        File photo = tmp.newFile("PANO_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Phone");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        exif.saveAttributes();

        ExportRenderer renderer = new ExportRenderer(context);
        // No surface calls come before changeTexture here; drawBitmap supplies the image that
        // export saves.
        renderer.changeTexture(photo, 400, 200);
        final File[] written = new File[2];
        renderer.export(context, photo, renderer.drawBitmap(), (display, exifImage) -> {
            written[0] = display;
            written[1] = exifImage;
        });
        // Only the Make tag is checked: the EXIF is carried over even though there is no maker
        // note to clear.
        assertEquals("Phone", new ExifInterface(written[1].getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));
    }
}
