/*
 * Holds the state a GL renderer needs to show one 360-degree image, leaving the
 * GLSurfaceView.Renderer callbacks to subclasses. checkSphereImage records the image file, its
 * pixel width and, optionally, pitch and roll read from its XMP. getTextureBitmap decodes that
 * file at a size that fits the GL texture limit. export writes a bitmap to app-private storage as
 * a JPEG carrying the source's Exif, with the maker note cleared, plus a display copy, and reports
 * both files to a listener. The static exportForXMP resets pitch and roll in a file's XMP and adds
 * the app version name.
 */
package com.jalnevo.opengl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.bellatra.theta.eventlistener.OnTiltedImageListener;
import com.jalnevo.util.Logger;
import com.jalnevo.util.XMPUtil;
import com.galvitro.exiflibrary.utils.Xmp;
import com.galvitro.exiflibrary.utils.XmpUtil;
import com.galvitro.thetaexiflibrary.ExifReadException;
import com.galvitro.thetaexiflibrary.RawExifOperator;
import com.calnotor.utils.AndroidBmpUtil;
import com.calnotor.utils.LocalImageFileNameUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;

public abstract class SphareImageRenderer implements GLSurfaceView.Renderer {
    /**
     * Default clear colour is opaque black.
     */
    static protected final float DEFAULT_COLOR_RED = 0;
    static protected final float DEFAULT_COLOR_GREEN = 0;
    static protected final float DEFAULT_COLOR_BLUE = 0;
    static protected final float DEFAULT_COLOR_ALPHA = 1f;

    /**
     * Passed to Bitmap.compress, where 100 is the highest JPEG quality.
     */
    private static final int EXPORT_QUALITY = 100;

    private static final Logger LOG = new Logger(SphareImageRenderer.class.getSimpleName());

    protected final Context mContext;
    protected File currentTextureFile;

    //360度画像の初期時のピッチ角
    protected double viewElevationAngle = 0;
    //360度画像の初期時のロール角
    protected double viewHorizontalAngle = 0;

    //オリジナル画像の横幅。
    protected int viewOriginalWidth;

    //書き込みかどうかの判定。
    protected boolean isExport = false;

    //テクスチャが変更されたことを表す
    protected boolean isTextureChange = false;

    //傾き補正完了のリスナー
    protected OnTiltedImageListener onTiltedImageListener = null;

    public SphareImageRenderer(Context context) {
        mContext = context;
    }

    /**
     * xmpを読み込んで、角度を取得します。
     * @param path
     */
    protected void checkSphereImage(File path, boolean isCheckXMPMeta) {
        // When the XMP check is skipped, or an exception is caught, the angles keep whatever
        // values they held before.
        if (isCheckXMPMeta) {
            try {
                String xml = Imaging.getXmpXml(path);
                Xmp xmp;
                // An image without XMP gets a freshly constructed Xmp, so the angles come from its
                // defaults.
                if (xml == null) {
                    xmp = new Xmp();
                } else {
                    xmp = XmpUtil.INSTANCE.parse(xml);

                }
                viewElevationAngle = xmp.getPosePitchDegrees();
                viewHorizontalAngle = xmp.getPoseRollDegrees();
            } catch (IOException e) {
                //noop
            } catch (ImageReadException e) {
                e.printStackTrace();
            }
        }

        android.graphics.BitmapFactory.Options d = new android.graphics.BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated just to learn the width.
        d.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path.getPath(), d);
        viewOriginalWidth = d.outWidth;
        currentTextureFile = path;
    }

    /**
     * 効率的に巨大画像を読み込むBitmapを生成
     * @param filePath
     * @param sourceWidth
     * @return
     */
    protected Bitmap getTextureBitmap(String filePath, int sourceWidth) {
        // This needs a current GL context, so the method must run on the GL thread.
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // テクスチャの最大サイズ以下になるまで半分にする
        int max_texture_size = sourceWidth;
        // Halves until the width fits, e.g. source 5376 with a limit of 4096 gives 2688; if the
        // query yields 0, the loop runs down to 0 and the full-size branch below is taken.
        while (max_texture_size > maxTextureSize[0]) {
            max_texture_size /= 2;
        }

        Bitmap workBitmap;
        int c = 0;
        if (max_texture_size == 0) {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            workBitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        } else {
            // For the example above, c = 5376 / 2688 = 2, so the decoder samples every second
            // pixel on each axis.
            c = sourceWidth / max_texture_size;
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();

            options.inSampleSize = c;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            workBitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        }

        if (workBitmap != null) {
            // c is 1 only when no halving was needed. The full-size branch leaves c at 0, so that
            // bitmap is still rescaled below.
            if (c == 1) {
                return workBitmap;
            }
            int w = workBitmap.getWidth();
            int ts = maxTextureSize[0];
            // Finds the smallest value in the series max, max/2, … that is not below w. For w =
            // 2688 and max 4096, ts goes 4096 → 2048, is doubled back to 4096, and gives a
            // 4096×2048 bitmap (2:1, equirectangular).
            while (w <= ts) {
                ts /= 2;
            }
            ts *= 2;

            workBitmap = Bitmap.createScaledBitmap(workBitmap, ts, ts / 2, true);

            return workBitmap;
        }
        return null;
    }

    /**
     * 書き込み処理を行い、結果をリスナーに返す
     *
     * @param context
     * @param textureFile
     * @param textureBitmap
     * @param callback
     */
    public File export(final Context context, final File textureFile, final Bitmap textureBitmap,
            final ExportListener callback)

    {
        LOG.i("exportFile() start");
        OutputStream outputStream = null;
        final String displayImageFileName;
        final String exifFileName;

        File displayFile = null;
        File exifFile = null;
        try {
            // Both output names come from the source file's name, so repeated exports of one
            // source write to the same files.
            exifFileName = LocalImageFileNameUtil.getFileNameForExif(textureFile.getName());
            displayImageFileName = LocalImageFileNameUtil.getFileNameForDisplay(
                    textureFile.getName());

            //FileNotFoundException
            outputStream =
                    context.openFileOutput(exifFileName, context.MODE_PRIVATE);
            //Exif添付のJPEG書き込み
            //OutOfMemoryError
            if (!textureBitmap.compress(Bitmap.CompressFormat.JPEG, EXPORT_QUALITY,
                    outputStream)) {

                // The stream is nulled here so the finally block does not close it a second time.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
                return null;
            }
            exifFile = new File(context.getFilesDir(), exifFileName);

            //表示用画像の書き込み
            displayFile = new File(context.getFilesDir(), displayImageFileName);

            // The display copy is written from the same bitmap through AndroidBmpUtil.
            new AndroidBmpUtil().save(textureBitmap, displayFile.getAbsolutePath());

            //ExifとMakerNoteを書きかえる
            RawExifOperator operator = new RawExifOperator(textureFile);
            // Exif must be copied from the source first; the operator is then reopened on the new
            // JPEG so the maker note is cleared from the copy, not from the source.
            operator.copyExifTo(exifFile);
            //MakerNoteを削除する
            operator = new RawExifOperator(exifFile);
            operator.clearMakerNote();

        } catch (IOException e) {
            Logger.e("FileExportTask", "File export failed.", e);
            e.printStackTrace();
            if (exifFile != null) {
                exifFile.delete();
                exifFile = null;
            }
            if (displayFile != null) {
                displayFile.delete();
                displayFile = null;
            }
        } catch (ExifReadException e) {
            // Exif or XMP errors are logged only; the written files are kept and still reported.
            Logger.e("FileExportTask", "Exif or XMP error. but go through...", e);
            e.printStackTrace();
        } finally {
            //Streamの解放
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after both the success and the caught-exception paths, on the calling thread.
        if (callback != null) {
            callback.onSphareImageRendererExport(displayFile, exifFile);
        }
        return displayFile;

    }

    public static void exportForXMP(Context context, File file) {
        // Stays empty if the package cannot be looked up.
        String versionName = "";
        try {
            PackageInfo packageInfo = null;

            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        try {

            XMPUtil xmpUtil = new XMPUtil(file);
            //XmpMetaのpitchとrollをリセット
            xmpUtil.resetPitchAndRoll();
            xmpUtil.addXMP(file, versionName);
        } catch (IOException e) {
            LOG.e("File export failed.", e);
        } catch (ExifReadException e) {
            LOG.e("ExifReadException.", e);
        }
    }

    /**
     * Only records the request; the drawing code in subclasses decides when to act on isExport and
     * the listener.
     */
    public void startCpatureTiltedImage(OnTiltedImageListener listener) {
        isExport = true;
        onTiltedImageListener = listener;
    }

    /**
     * Either file may be null when export hit an I/O error.
     */
    public interface ExportListener {
        public void onSphareImageRendererExport(File exportImage, File exifImage);
    }
}
