/*
 * Writes an edited sphere bitmap to a destination JPEG in the background and carries over the
 * source image's metadata. doInBackground compresses the bitmap into a temporary cache file,
 * copies the source EXIF there and rewrites the XMP orientation and size fields. It then writes
 * the final file from the temp file with a refreshed EXIF date and dimensions using Apache Commons
 * Imaging. The temporary file is deleted afterwards, and the result 0 or -1 reaches the listener
 * through onPostExecute on the UI thread.
 */
package api.ricoh.sv_glcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import api.ricoh.sv_glcore.entity.Xmp;
import api.ricoh.sv_glcore.util.XMPUtil;

import com.galvitro.thetaexiflibrary.RawExifOperator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Save sphere image and update XMP information
 */
public class SaveSphereFileTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = "SaveSphereFileTask";
    private Context mContext = null;
    private String mFilePath = null;
    private Bitmap mData = null;
    private File mOriginalFile = null;
    /**
     * Quality on the 0-100 scale for the temporary JPEG; the final file keeps these pixels because
     * the EXIF rewrite is lossless.
     */
    private static final int JPEG_QUALITY = 70;
    private SVSaveSphereListener mCallback = null;
    /**
     * Written into the XMP as pitch and roll; both are 0 when the caller passed an edited image.
     */
    double elevationAngle;
    double horizontalAngle;

    public SaveSphereFileTask(Context context, String filepath, Bitmap bmp, File originalFile, double elevationAngle, double horizontalAngle) {
        mContext = context;
        mFilePath = filepath;
        mData = bmp;
        mOriginalFile = originalFile;
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // The name is new within the cache directory, so the save does not overwrite an
            // existing file there.
            String tempPath = getNewTempFilepath(mContext);

            FileOutputStream fos = new FileOutputStream(tempPath, false);

            mData.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
            fos.close();
            // The XMP step must run first, because updateExif writes the destination from the temp
            // file as it stands.
            boolean xmpUpdated = updateXmp(mOriginalFile.getPath(), tempPath);
            boolean exifUpdated = updateExif(mOriginalFile.getPath(), tempPath, mFilePath);
            File tempFile = new File(tempPath);
            // Deleted once both updates have run, whatever their results.
            tempFile.delete();
            // Either failure gives -1, and so does any exception above.
            if (!xmpUpdated || !exifUpdated) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallback != null) {
            mCallback.onPreExecute(mFilePath);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mCallback != null) {
            // Only values[0] is forwarded; doInBackground publishes no progress itself.
            mCallback.onProgressUpdate(values[0], mFilePath);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mCallback != null) {
            mCallback.onPostExecute(result, mFilePath);
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        if (mCallback != null) {
            mCallback.cancel(result, mFilePath);
        }
    }

    public void setListner(SVSaveSphereListener listener) {
        mCallback = listener;
    }

    /**
     * Copies the source EXIF into the temp file, reads its size with inJustDecodeBounds (no pixel
     * allocation), then stores heading 0, roll from horizontalAngle, pitch from elevationAngle,
     * and the width and height as both image and full size; returns false on any exception.
     */
    boolean updateXmp(String originalFileFilepath, String tempFilepath) {
        try {
            File srcFile = new File(originalFileFilepath);
            RawExifOperator exifOperator = new RawExifOperator(srcFile);
            File tempFile = new File(tempFilepath);
            exifOperator.copyExifTo(tempFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempFilepath, options);

            XMPUtil xmpUtil = new XMPUtil(tempFile);
            Xmp xmp = xmpUtil.getXmp();
            // A source without XMP still gets one built from scratch.
            if (xmp == null) {
                Log.d(TAG, "Error. Xmp is not found. create new xmp information.");
                xmp = new Xmp();
            }

            xmp.setHeadingDegrees(0.0);
            xmp.setRollDegrees(horizontalAngle);
            xmp.setPitchDegrees(elevationAngle);
            xmp.setImageWidthPixcels(options.outWidth);
            xmp.setImageHeightPixcels(options.outHeight);
            xmp.setFullWidthPixcels(options.outWidth);
            xmp.setFullHeightPixcels(options.outHeight);
            xmpUtil.writeXMP(mContext, tempFile, xmp);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Starts from the original file's EXIF, replaces DateTime with the current time in the EXIF
     * format yyyy:MM:dd HH:mm:ss, and updates the width and length tags only when the source had
     * them. Returns false when the original is not a JPEG, has no EXIF, or anything throws.
     */
    boolean updateExif(String originalFileFilepath, String tempFilepath, String dstFilepath) {
        File originalFile = new File(originalFileFilepath);
        File tempFile = new File(tempFilepath);

        try {
            final ImageMetadata metadata = Imaging.getMetadata(originalFile);
            if (null != metadata && metadata instanceof JpegImageMetadata) {
                final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                final TiffImageMetadata exif = jpegMetadata.getExif();

                if (null != exif) {
                    TiffOutputSet exifOutputSet = exif.getOutputSet();
                    TiffOutputDirectory tod = exifOutputSet.getOrCreateRootDirectory();
                    tod.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
                    Date now = new Date();
                    tod.add(TiffTagConstants.TIFF_TAG_DATE_TIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(now));

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);

                    if (tod.findField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH) != null) {
                        tod.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
                        tod.add(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH, options.outWidth);
                    }
                    if (tod.findField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH) != null) {
                        tod.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
                        tod.add(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH, options.outHeight);
                    }

                    // Writes the temp file's image data with the new EXIF set to dstFilepath.
                    new ExifRewriter().updateExifMetadataLossless(tempFile, new BufferedOutputStream(new FileOutputStream(dstFilepath)),
                            exifOutputSet);

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks random UUID names in the cache directory, as cacheDir/uuid.tmp, and loops until one
     * does not exist yet.
     */
    String getNewTempFilepath(Context context) {
        File tmpDir = context.getCacheDir();
        while (true) {
            UUID uuid = UUID.randomUUID();
            String filepath = tmpDir.toString() + "/" + uuid.toString() + ".tmp";
            File file = new File(filepath);
            if (!file.exists())
                return filepath;
        }
    }
}
