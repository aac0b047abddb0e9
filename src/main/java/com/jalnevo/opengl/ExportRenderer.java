/*
 * Renders an equirectangular image file off-screen, tilted by the view's horizontal and elevation
 * angles, and reads the result back as a Bitmap. changeTexture records the file and raises
 * isTextureChange. The next onDrawFrame on the GL thread clears the flag, runs drawBitmap and
 * hands the result, possibly null, to onTiltedImageListener. drawBitmap decodes the image into one
 * texture, or into two halves when it is wider than the GL maximum texture size. It draws the
 * image with a tilt-sphere renderer, captures the pixels and tears the renderer down. Two-texture
 * output is captured once per half and joined side by side.
 */
package com.jalnevo.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;

import api.ricoh.sv_glcore.util.Tilt3D;
import api.ricoh.sv_glcore.util.TiltSphereRenderer;
import api.ricoh.sv_glcore.util.TiltSphereRendererTwoTextures;

import com.jalnevo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ExportRenderer extends SphareImageRenderer {

    private static final Logger LOG = new Logger(
            ExportRenderer.class.getSimpleName());

    private static final int EXPORT_MAX_TEXTURE_HEIGHT = 2048;

    private static final int EXPORT_MAX_TEXTURE_WIDTH = 4096;

    public ExportRenderer(Context context) {
        super(context);
    }

    /**
     * Starts at the export maxima, 4096 × 2048, until changeTexture stores the requested output
     * size.
     */
    private int imageWidth = EXPORT_MAX_TEXTURE_WIDTH;

    private int imageHeight = EXPORT_MAX_TEXTURE_HEIGHT;

    private Tilt3D mTilt3D;

    private api.ricoh.sv_glcore.Texture texture0;
    private api.ricoh.sv_glcore.Texture texture1;

    private int mTextureBitmapWidth;
    private int mTextureBitmapHeight;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Source-over alpha blending, so translucent pixels mix with the black that clearView
        // fills in each frame.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void onSurfaceChanged(GL10 arg0, int width, int height) {
        GLESutil.changeViewPort(width, height);
    }

    @Override
    public void onDrawFrame(GL10 arg0) {

        GLESutil.clearView();
        // Clearing the flag before drawing makes each changeTexture produce one export; later
        // frames only clear the view. When decoding fails the listener still gets called, with
        // null.
        if (isTextureChange) {
            isTextureChange = false;
            Bitmap bitmap = drawBitmap();
            isExport = false;

            onTiltedImageListener.onCreate(bitmap);
        }
    }

    /**
     * Must run with the GL context current, because it creates textures and reads pixels. It
     * returns null when decoding fails or a half is missing. The output size follows the decoded
     * bitmaps: W × H for one texture, 2W × H for two.
     */
    public Bitmap drawBitmap() {
        // ------------- create texture -------------
        Bitmap[] textureBitmapList = getTextureBitmapList(
                currentTextureFile.getPath(), viewOriginalWidth);

        if (null == textureBitmapList) {
            return null;
        }

        // ------------- draw image -------------
        if (textureBitmapList.length == 1) {
            if (textureBitmapList[0] == null) {
                return null;
            }

            mTextureBitmapWidth = textureBitmapList[0].getWidth();
            mTextureBitmapHeight = textureBitmapList[0].getHeight();

            if (texture0 != null) {
                texture0.release();
            }

            texture0 = new api.ricoh.sv_glcore.Texture(textureBitmapList[0],
                    GLES20.GL_TEXTURE0);
            // The bitmap is recycled right after the texture is built from it, and its slot is
            // nulled so nothing touches it again.
            textureBitmapList[0].recycle();
            textureBitmapList[0] = null;

            // Tilt's first component is zero; the others are the view angles converted from
            // degrees to radians (90° becomes about 1.571).
            final TiltSphereRenderer tiltSphereRenderer =
                    new TiltSphereRenderer(mContext, mTextureBitmapWidth,
                            mTextureBitmapHeight,
                            Tilt3D.Tilt3DMake(0.0f,
                                    (float)Math.toRadians(viewHorizontalAngle),
                                    (float)Math.toRadians(
                                            viewElevationAngle)));

            tiltSphereRenderer.setTextureUnit(GLES20.GL_TEXTURE0);
            tiltSphereRenderer.setTextureName(texture0.getTextureId());

            float[] tempMatrix = new float[16];
            tiltSphereRenderer.enterToDrawWithMatrix(tempMatrix);
            tiltSphereRenderer.bindBuffers();
            tiltSphereRenderer.drawElements();

            GLES20.glFlush();

            if (texture0 != null) {
                texture0.release();
                texture0 = null;
            }

            // capture reads from whichever framebuffer is bound at that moment. It must therefore
            // come before the offscreen target is detached and framebuffer 0 is rebound.
            Bitmap bitmap =
                    capture(mTextureBitmapWidth, mTextureBitmapHeight);
            tiltSphereRenderer._offscreen.detachTexture();
            tiltSphereRenderer.tearDown();
            // Rebinding framebuffer 0 returns later GL drawing to the window surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return bitmap;
        } else {
            if (textureBitmapList[0] == null || textureBitmapList[1] == null) {
                return null;
            }

            mTextureBitmapWidth = textureBitmapList[0].getWidth();
            mTextureBitmapHeight = textureBitmapList[0].getHeight();

            if (texture0 != null) {
                texture0.release();
                texture1.release();
            }

            texture0 = new api.ricoh.sv_glcore.Texture(textureBitmapList[0],
                    GLES20.GL_TEXTURE0);
            textureBitmapList[0].recycle();
            textureBitmapList[0] = null;
            texture1 = new api.ricoh.sv_glcore.Texture(textureBitmapList[1],
                    GLES20.GL_TEXTURE1);
            textureBitmapList[1].recycle();
            textureBitmapList[1] = null;

            mTilt3D = Tilt3D.Tilt3DMake(0.0f,
                    (float)Math.toRadians(viewHorizontalAngle),
                    (float)Math.toRadians(viewElevationAngle));

            final TiltSphereRendererTwoTextures tiltSphereRenderer2Textures =
                    new TiltSphereRendererTwoTextures(mContext,
                            mTextureBitmapWidth, mTextureBitmapHeight,
                            mTilt3D);

            tiltSphereRenderer2Textures.setTextureUnit(GLES20.GL_TEXTURE0);
            tiltSphereRenderer2Textures.setTextureUnit1(GLES20.GL_TEXTURE1);
            tiltSphereRenderer2Textures.setTextureName(texture0.getTextureId());
            tiltSphereRenderer2Textures.setTextureName1(texture1.getTextureId());

            float[] tempMatrix = new float[16];
            tiltSphereRenderer2Textures.enterToDrawWithMatrix(tempMatrix);
            tiltSphereRenderer2Textures.bindBuffers();
            tiltSphereRenderer2Textures.drawElements();

            // The capture after the first draw becomes the left half of the combined output.
            Bitmap texture0Bitmap = capture(
                    mTextureBitmapWidth,
                    mTextureBitmapHeight);

            // The second pass is drawn after setFirstTexVal(-1f), and its capture becomes the
            // right half.
            tiltSphereRenderer2Textures.setFirstTexVal(-1f);
            tiltSphereRenderer2Textures.enterToDrawWithMatrix(tempMatrix);
            tiltSphereRenderer2Textures.bindBuffers();
            tiltSphereRenderer2Textures.drawElements();

            if (texture0 != null) {
                texture0.release();
                texture0 = null;
            }

            if (texture1 != null) {
                texture1.release();
                texture1 = null;
            }

            Bitmap texture1Bitmap = capture(
                    mTextureBitmapWidth,
                    mTextureBitmapHeight);

            tiltSphereRenderer2Textures._offscreen.detachTexture();
            tiltSphereRenderer2Textures.tearDown();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            return combineBitmap(texture0Bitmap, texture1Bitmap);
        }
    }

    /**
     * Splits into two textures only when the width is strictly between the GL maximum and twice
     * it. For example, with a maximum of 4096, a 6000-wide image gives two 3000 × 3000 regions, x
     * 0–3000 and 3000–6000. The region height is width / 2, matching a 2:1 image. Widths at or
     * below the maximum, or at least twice it, go to getTextureBitmap as one bitmap. Any decoding
     * exception is logged and returns null, and the decoder is recycled either way.
     */
    private Bitmap[] getTextureBitmapList(String path, int originalWidth) {
        Bitmap[] bitmaps = null;

        int[] maxTextureSize = new int[1];
        // Needs a current GL context; the limit lands in maxTextureSize[0].
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        if (originalWidth > maxTextureSize[0]
                && originalWidth < maxTextureSize[0] * 2) { // twice
            BitmapRegionDecoder bitmapRegionDecoder = null;
            try {
                bitmaps = new Bitmap[2];

                bitmapRegionDecoder =
                        BitmapRegionDecoder.newInstance(path, true);
                BitmapFactory.Options options =
                        new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Rect texture0Rect = new Rect(0, 0, originalWidth / 2,
                        originalWidth / 2);
                Bitmap bitmap0 = bitmapRegionDecoder.decodeRegion(
                        texture0Rect, options);

                Rect texture1Rect = new Rect(originalWidth / 2, 0,
                        originalWidth, originalWidth / 2);
                Bitmap bitmap1 = bitmapRegionDecoder.decodeRegion(
                        texture1Rect, options);

                bitmaps[0] = bitmap0;
                bitmaps[1] = bitmap1;
            } catch (Exception ex) {
                String msg = ex.getMessage();
                ex.printStackTrace();
                LOG.e("Error. Can not read file. " + ((msg != null) ? msg : ""));
                return null;
            } finally {
                if (bitmapRegionDecoder != null) {
                    bitmapRegionDecoder.recycle();
                }
            }
        } else {
            bitmaps = new Bitmap[1];

            bitmaps[0] = getTextureBitmap(path, originalWidth);
        }

        return bitmaps;
    }

    private Bitmap combineBitmap(Bitmap texture0Bitmap,
            Bitmap texture1Bitmap) {
        // Two 3000 × 3000 captures give a 6000 × 3000 bitmap, with the second half drawn at x =
        // 3000.
        Bitmap outputBitmap = Bitmap.createBitmap(
                texture0Bitmap.getWidth() * 2,
                texture0Bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(texture0Bitmap, 0, 0, null);
        canvas.drawBitmap(texture1Bitmap, texture0Bitmap.getWidth(), 0,
                null);

        return outputBitmap;
    }

    /**
     * Reads an RGBA region of the source bitmap's size into width × height × 4 bytes, so 3000 ×
     * 3000 needs 36,000,000 bytes. Each row is width × 4 bytes, always a multiple of the pack
     * alignment 4, so rows carry no padding.
     */
    private Bitmap capture(int width, int height) {

        // create temp buffer
        final byte[] b = new byte[width * height * 4];
        final ByteBuffer buf = ByteBuffer.wrap(b);
        buf.position(0);
        // set alignment
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);

        // glFinish blocks until the queued draws are complete, so the pixels read are the finished
        // frame.
        GLES20.glFlush();
        GLES20.glFinish();

        // read pixels data and store buf
        GLES20.glReadPixels(0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        // write bitmap data
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // glReadPixels fills rows starting at the framebuffer's lower-left corner, and they are
        // copied into the bitmap in that same order.
        bmp.copyPixelsFromBuffer(buf);

        return bmp;
    }

    /**
     * change the export texture
     */
    public void changeTexture(File texture, int outputImageWidth,
            int outputImageHeight)
            throws IOException, DataFormatException {
        // リソースのReleaseは行わない
        this.imageWidth = outputImageWidth;
        this.imageHeight = outputImageHeight;
        currentTextureFile = texture;

        // If checkSphereImage throws, the flag stays false and no export runs, though the size and
        // file fields were already replaced.
        checkSphereImage(currentTextureFile, true);

        // Raising the flag last means the GL thread starts an export only after the file passed
        // the check.
        isTextureChange = true;
    }

}
