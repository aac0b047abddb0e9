/*
 * Holds one Bitmap and changes it step by step: trimming, filtering and stamping each replace the
 * held bitmap with their result. toFile then writes whatever bitmap is held at that moment as a
 * JPEG, so the earlier steps must run before it. toFile either copies the source image's EXIF with
 * RawExifOperator, or rewrites it with Commons Imaging, setting the date and pixel size and
 * removing the Make tag. copyFile is a separate static helper that copies a file to a new
 * timestamped name.
 */
package com.calnotor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.opengl.object.BaseObject;
import com.jalnevo.opengl.object.StampObject;
import com.jalnevo.util.Vector3;
import com.galvitro.thetaexiflibrary.RawExifOperator;
import com.calnotor.filter.AbstractFilter;
import com.calnotor.filter.ImageFilter;
import com.calnotor.utils.stamp.StampExpander;
import com.bellatra.theta.opengl.util.stamp.StampInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class BitmapFileBuilder {
    public static final String FILE_EXTENSION = ".jpg";
    public static final String FILE_PREFIX = "calnotor";
    /**
     * The underscore is a literal, and the pattern letters give 17 digits down to milliseconds.
     */
    public static final String FILE_POSTFIX_FORMAT = "_yyyyMMddHHmmssSSS";
    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private static final int EXPORT_QUALITY = 96;

    private Bitmap mBitmap;
    private File mExportDirectory;

    public BitmapFileBuilder(File exportDirectory, Bitmap bitmap) {
        mExportDirectory = exportDirectory;
        mBitmap = bitmap;
    }

    /**
     * The rect must lie inside the current bitmap with a width and height above zero, or
     * createBitmap throws IllegalArgumentException.
     */
    public void trimmed(Rect rect) {
        mBitmap = Bitmap.createBitmap(mBitmap,rect.left,rect.top,rect.width(),rect.height());
    }

    public void filtered(final ImageFilter.FilterType filterType, final ImageCorrectionItems correctionTargetItems, final AbstractFilter.FilterProgressListener listener) {
        // The filter type applies its own ACV file, and its return value becomes the held bitmap.
        mBitmap = filterType.doFilter(mBitmap,filterType.getAcvFile(),correctionTargetItems,listener);
    }

    public void cancelFiltered(final ImageFilter.FilterType filterType) {
        // Cancellation goes through the filter type; the held bitmap is left unchanged.
        filterType.cancelDoFilter();
    }

    /**
     * Writes the bitmap as JPEG to outputFile (or to a new timestamped file in the export directory)
     * and carries over the EXIF data of inputFile.
     * @return the written file, or null on failure
     */
    public File toFile(File inputFile, boolean forExif, File outputFile) {
        if(mBitmap==null){
            return null;
        }
        Date date = new Date();
        // Built even when outputFile is given, because its path also names the temp file below,
        // e.g. calnotor_ plus 17 timestamp digits plus .jpg.
        File file = new File(mExportDirectory,FILE_PREFIX+new SimpleDateFormat(FILE_POSTFIX_FORMAT).format(date)+FILE_EXTENSION);
        if(outputFile == null){
            outputFile = new File(file.getAbsolutePath());
        }
        if (!outputFile.getParentFile().exists()) {
            // mkdir creates only the last level of the path, so a missing grandparent directory
            // makes toFile return null.
            if (!outputFile.getParentFile().mkdir()) {
                return null;
            }
        }
        FileOutputStream fos = null;
        File tempFile = null;
        try {
            fos = new FileOutputStream(outputFile);
            // On failure it returns null, and the finally block still closes the stream.
            if(!mBitmap.compress(Bitmap.CompressFormat.JPEG, EXPORT_QUALITY, fos)){
                return null;
            }
            fos.flush();
            // Closed here so that the JPEG is complete on disk before the EXIF steps below read it
            // back.
            fos.close();
            if(forExif){
                if(inputFile!=null){
                    new RawExifOperator(inputFile).copyExifTo(outputFile);
                }
            }else{
                if(inputFile!=null){
                    // Only a JPEG source with an EXIF block is handled; any other input leaves the
                    // written file without copied metadata.
                    ImageMetadata metadata = Imaging.getMetadata(inputFile);
                    if (metadata != null && metadata instanceof JpegImageMetadata) {
                        JpegImageMetadata jpegImageMetadata = (JpegImageMetadata) metadata;
                        TiffImageMetadata tiffImageMetadata = jpegImageMetadata.getExif();
                        if (null != tiffImageMetadata) {
                            TiffOutputSet tiffOutputSet = tiffImageMetadata.getOutputSet();
                            TiffOutputDirectory tiffOutputDirectory = tiffOutputSet.getOrCreateRootDirectory();
                            // Each tag is removed before it is added, so the directory holds a
                            // single entry carrying the new value.
                            tiffOutputDirectory.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
                            // EXIF date form, with colons in the date part as well as the time.
                            String dateStr = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date);
                            tiffOutputDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, dateStr);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Reads only the header of the written JPEG, which fills outWidth and
                            // outHeight without decoding any pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);

                            tiffOutputDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
                            tiffOutputDirectory.add(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH, options.outWidth);
                            tiffOutputDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
                            tiffOutputDirectory.add(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH, options.outHeight);

                            // Make is removed and not replaced.
                            tiffOutputDirectory.removeField(TiffTagConstants.TIFF_TAG_MAKE);
                            // The temp name comes from the timestamped path in the export
                            // directory, not from outputFile, for example the calnotor name
                            // followed by .jpg.temp.
                            tempFile = new File(file.getAbsolutePath() + ".temp");
                            try {
                                // Copies the image data without re-encoding it and writes it to
                                // the temp file with the edited EXIF set.
                                new ExifRewriter().updateExifMetadataLossless(outputFile, new BufferedOutputStream(new FileOutputStream(tempFile)), tiffOutputSet);
                                tempFile.renameTo(outputFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
            }
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on exits taken before the close inside the try, such as a failed
            // compress or an early exception.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Removes the temp file if it is still present, for example when an exception hit
            // before it was renamed.
            if(tempFile != null){
                if(tempFile.exists()){
                    tempFile.delete();
                }
            }
        }
        // Reached only after an exception was caught in the try.
        return null;
    }

    public void stamped(ArrayList<StampObject> stamps, final StampExpander.StampPressedListener listener, File inputFile) {
        ArrayList<StampInfo> stampInfoList = new ArrayList<>();
        if (stamps != null) {
            if (stamps.size() > 0) {
                for (StampObject stamp : stamps) {
                    // Each stamp's OpenGL position becomes two polar angles for StampInfo.
                    Vector3 coordinate = stamp.getPosInOpenGLCoord();
                    double radX = BaseObject.getHorizontalRadAngleInPolarSystem(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                    // Java's % keeps the sign of its left operand, so radX ends up strictly
                    // between -2π and 2π.
                    radX = radX % (2 * Math.PI);
                    double radY = BaseObject.getVerticallRadAngleInPolarSystem(coordinate.getX(), coordinate.getY(), coordinate.getZ());
                    // Flips the vertical angle and shifts it by π/2: an input of 0 becomes π/2,
                    // and π/2 becomes 0.
                    radY = -radY + Math.PI / 2;
                    // Converts the rotation from degrees to radians, then subtracts the
                    // correction; for example 90 degrees with a correction of 0.1 gives π/2 - 0.1.
                    double sizeAngleRad = stamp.getStamp().getRotateAngle() / 360.0 * (2 * Math.PI) - stamp.getCorrectionAngle();
                    double sizeRad = stamp.getStamp().getStampSizeRad();
                    stampInfoList.add(new StampInfo(stamp.getStampBitmap(), radX, radY, sizeAngleRad, sizeRad));
                }
            }
        }
        Bitmap stampedBitmap = null;
        // A StampExpander is created only when there is at least one stamp.
        if (stampInfoList.size() > 0) {
            StampExpander stampExpander = new StampExpander();
            stampExpander.addStampPressedListener(listener);
            stampedBitmap = stampExpander.expandStamp(mBitmap, stampInfoList, inputFile);
        }

        // With a null or empty list the held bitmap stays as it was; otherwise it becomes the
        // expander's result.
        if(stamps != null){
            if(stamps.size()>0) {
                mBitmap = stampedBitmap;
            }
        }
    }

    /**
     * Cancels an expander that the caller holds; a null argument does nothing.
     */
    public void cancelStamped(StampExpander stampExpander) {
        if(stampExpander!=null){
            stampExpander.cancel();
        }
    }

    /**
     * Copies from into directory to under a new timestamped name, and returns the new file, or
     * null when the directory cannot be created or the copy fails.
     */
    public static File copyFile(File from, File to) {
        String fileNameFilter = FILE_PREFIX + new SimpleDateFormat(FILE_POSTFIX_FORMAT).format(new Date()) + FILE_EXTENSION;
        StringBuilder filePath = new StringBuilder();

        File outputFile = new File(to, fileNameFilter);

        if (!to.exists()) {
            if (!to.mkdir()) {
                return null;
            }
        }
        try {
            return com.jalnevo.util.FileUtil.copy(from, outputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

}
