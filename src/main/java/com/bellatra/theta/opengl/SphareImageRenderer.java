/*
 * Shared base for the sphere-image renderers: it holds the current texture file, the view angles
 * and original width read from that file, the export and texture-change flags, and the
 * tilted-image listener that subclasses use. checkSphereImage fills that state from a file.
 * getTextureBitmap needs a current GL context and turns the file into a texture bitmap sized to
 * the GL limit. export writes a finished Bitmap to app storage together with the original's
 * metadata.
 */
package com.bellatra.theta.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.RawExifOperator;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.calnotor.utils.ExifReaderFactory;
import com.bellatra.theta.eventlistener.OnTiltedImageListener;
import com.bellatra.theta.util.XMPUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

abstract class SphareImageRenderer implements GLSurfaceView.Renderer {

    private static final int EXPORT_QUALITY = 100;
    protected static final float DEFAULT_COLOR_RED = 0.0f;
    protected static final float DEFAULT_COLOR_BLUE = 0.0f;
    protected static final float DEFAULT_COLOR_GREEN = 0.0f;
    protected static final float DEFAULT_COLOR_ALPHA = 1.0f;

    /**
     * 原画像読み込み時の幅
     */
    protected int viewOriginalWidth;
    /**
     * 仰角
     */
    protected double viewElevationAngle = 0.0;
    /**
     * 方位角
     */
    protected double viewHorizontalAngle = 0.0;

    /**
     * 表示モデルのアクティテックスチャファイル
     */
    protected File currentTextureFile;
    /**
     * 切り出し用のフラグ
     */
    protected boolean isExport = false;
    /**
     * テクスチャが変わったかどうかのフラグ
     */
    protected boolean isTextureChange = false;
    /**
     * 切り出し後のイベントリスナー
     */
    protected OnTiltedImageListener onTiltedImageListener = null;


    protected void checkSphereImage(File sphereImageFile) {
        try {
            OmniInfo sphereImageInfo = ExifReaderFactory.create(sphereImageFile).getOmniInfo();
            if (sphereImageInfo != null) {
                Double elevationAngle = sphereImageInfo.getElevationAngle();
                Double horizontalAngle = sphereImageInfo.getHorizontalAngle();
                // Missing angles keep their previous values, and Exif read failures are ignored,
                // so both angles stay as they were (0.0 at the start).
                if (elevationAngle != null) {
                    viewElevationAngle = elevationAngle.doubleValue();
                }
                if (horizontalAngle != null) {
                    viewHorizontalAngle = horizontalAngle.doubleValue();
                }
            }
        } catch (ExifReadException | IOException e) {
        }

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only decode reads the pixel width without allocating the image.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sphereImageFile.getPath(), opt);
        viewOriginalWidth = opt.outWidth;

        currentTextureFile = sphereImageFile;
    }

    protected Bitmap getTextureBitmap(String filePath, int exportWidth) {
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        int textureSize = exportWidth;
        // Halves the requested width until it fits GL_MAX_TEXTURE_SIZE, and the ratio becomes
        // inSampleSize. Example: width 5376 with a limit of 4096 gives 2688 and a sample size of
        // 2.
        while (textureSize > maxSize[0]) {
            textureSize /= 2;
        }
        int samplingNumber = exportWidth / textureSize;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = samplingNumber;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
        int bitmapWidth = bitmap.getWidth();
        int bitmapSize = maxSize[0];
        // Finds the smallest value of the form limit/2^k that is at least the decoded width. With
        // limit 4096 and width 2688, the loop stops at 2048 and doubling gives 4096. Width 2048
        // ends at 1024 and doubles back to 2048. The bitmap is then scaled to that width and half
        // of it in height, which keeps a 2:1 layout.
        while (bitmapWidth <= bitmapSize) {
            bitmapSize /= 2;
        }
        bitmapSize *= 2;
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize / 2, true);
        return bitmap;
    }

    /**
     * 再生している画像を切り出し、保存
     */
    public File export(Context context, File originalFile, Bitmap bitmap) {

        File extractedFile = null;
        OutputStream os = null;

        try {
            final String filename = originalFile.getName();
            // The JPEG goes into the app's private files directory under the original file name,
            // replacing any earlier export with the same name.
            os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, EXPORT_QUALITY, os)) {
                os.flush();
                os.close();
                return null;
            }

            extractedFile = new File(context.getFilesDir(), filename);
            // Copies the Exif data from the original, adds XMP, and clears the maker note on the
            // copy.
            new RawExifOperator(originalFile).copyExifTo(extractedFile);
            XMPUtil xmpUtil = new XMPUtil(extractedFile);
            xmpUtil.addXMP(extractedFile);
            RawExifOperator re = new RawExifOperator(extractedFile);
            re.clearMakerNote();

        } catch (IOException | ExifReadException e) {
            // An I/O failure deletes the partial copy and returns null. An Exif or XMP failure is
            // only logged, and the file is still returned.
            if (e instanceof IOException) {
                Log.d("FileExportTask", "File export failed.", e);
                if (extractedFile != null) {
                    extractedFile.delete();
                }
                return null;
            } else {
                Log.e("FileExportTask", "Exif or XMP error. but go through...", e);
            }
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return extractedFile;
    }

    /**
     * 切り出し画像の取得を開始し、リスナーを設定する
     */
    public void startCpatureTiltedImage(OnTiltedImageListener onTiltedImageListener) {
        // Only arms the export flag and stores the listener; the capture itself happens in a
        // subclass's onDrawFrame.
        isExport = true;
        this.onTiltedImageListener = onTiltedImageListener;
    }

}
