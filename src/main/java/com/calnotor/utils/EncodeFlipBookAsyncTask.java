/*
 * Encodes a list of selected gallery images into an H.264 MP4 on a background thread and saves it
 * to the gallery. onPreExecute shows a progress dialog and drops images whose source no longer
 * exists. doInBackground loads each image, scales it, converts it to NV12 and feeds it to
 * MediaCodec, with drainEncoder moving encoded output into a MediaMuxer that writes a cache temp
 * file. A second temp file then receives the movie with injected metadata and is copied to the
 * gallery. onPostExecute, also reached from onCancelled, closes the dialog and reports the result
 * code and URI to the activity, which must be a TimelapseFlipBookActivity.
 */
package com.calnotor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Surface;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.TimelapseFlipBookActivity;
import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.view.SelectedImage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class EncodeFlipBookAsyncTask extends AsyncTask<Integer, Integer, Integer> {
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final String CONTENT_TYPE_MP4 = "video/mp4";
    private static final int IFRAME_INTERVAL = 1;
    /**
     * Bit rate floor of 12,582,912 bits per second.
     */
    private static final int MIN_BPS = 12 * 1024 * 1024;
    /**
     * Milliseconds per frame from the constructor; 30 fps gives 1000/30 = 33.
     */
    private int mWriteTime = 0;
    private static final Logger LOG = new Logger(EncodeFlipBookAsyncTask.class.getSimpleName());


    private int mWidth = -1;
    private int mHeight = -1;
    private int mBitRate = -1;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;
    private int mTrackIndex;
    private Activity mListener;
    private ArrayList<SelectedImage> mImageList;
    private ProgressDialog mProgressDialog;
    /**
     * Result code: -1 while running and on success, 0 when cancelled, 1 on error.
     */
    private Integer mResult;
    private Uri exportedUri;
    private int mFps;

    public EncodeFlipBookAsyncTask(Activity context, ArrayList<SelectedImage> imageList, int fps) {
        mListener = context;
        mImageList = imageList;
        mFps = fps;
        // Integer division, so an fps of 0 throws ArithmeticException here.
        mWriteTime = 1000 / fps;
    }

    @Override
    protected void onPreExecute() {
        // Reset so a run starts in the running/success state that doInBackground tests for.
        mResult = -1;
        mProgressDialog = new ProgressDialog(mListener);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(mListener.getString(LocalizationUtil
                .getLocalizedResource(R.string.timelapse_encoding_viedeo)));
        // Stays indeterminate until the first publishProgress reaches onProgressUpdate.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(mImageList.size());
        mProgressDialog.setProgress(0);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mListener.getString(LocalizationUtil
                        .getLocalizedResource(R.string.common_dialog_cancel_button)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling with interruption sets isCancelled, which the frame loop and
                        // the colour conversion both check.
                        cancel(true);
                    }
                });
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and search keys are consumed so the dialog cannot be closed by keys while
                // encoding.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        mProgressDialog.show();
        // Images whose MediaStore entry no longer resolves to a file are removed before encoding,
        // holding the list's lock for the iterator removal.
        synchronized (mImageList) {
            Iterator<SelectedImage> it = mImageList.iterator();
            while (it.hasNext()) {
                final SelectedImage selectedImage = it.next();
                Uri sourceImageUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        selectedImage.getImageId());
                if (!UriUtil.uriFileExists(mListener, sourceImageUri)) {
                    it.remove();
                }
            }
        }
        // The maximum is set again so progress counts only images that survived the filter.
        mProgressDialog.setMax(mImageList.size());
    }

    /**
     * Decodes the image's tilted file and stores the bitmap on the image. Returns false when no
     * tilted file exists or decoding yields null.
     */
    private boolean loadBitmap(SelectedImage image, Integer... iParam) {
        Uri sourceImageUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                image.getImageId());
        File tiltedImageFile = TimelapseListActivity.getTiltedImageFile(mListener, sourceImageUri);
        if (tiltedImageFile == null) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(tiltedImageFile.getAbsolutePath());
        if (bitmap != null) {// exists
            image.setListImageItem(bitmap);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected Integer doInBackground(Integer... iParam) {
        // The first two parameters are the output width and height in pixels.
        mWidth = iParam[0];
        mHeight = iParam[1];
        long firstImageTakenTimeMillis = 0;
        // Example: 1920x1080 at 30 fps gives 1920*0.25*1080*30 = 15,552,000 bits per second, above
        // the floor.
        mBitRate = videoEncodeBitRate(mWidth, mHeight, mFps);
        File movieFile = FileUtil.getCacheTempFile(mListener, "tmp.MP4");
        File tmpFile = FileUtil.getCacheTempFile(mListener, "tmp2.MP4");
        if (movieFile.exists()) {
            movieFile.delete();
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        String pathName = movieFile.getAbsolutePath();

        try {
            prepareEncoder(pathName);
            ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
            for (int i = 0; i < mImageList.size(); i++) {
                // Drains ready output first so the codec frees input buffers for the next frame.
                drainEncoder(false);

                SelectedImage image = mImageList.get(i);
                // A load failure returns right away; the finally block still releases the encoder
                // and muxer.
                if (!loadBitmap(image, iParam)) {// error
                    mResult = 1;
                    return mResult;
                }
                if (i == 0) {
                    firstImageTakenTimeMillis = image.getDateTaken();
                }

                Bitmap bitmap = image.getListImageItem();
                if (bitmap != null) {
                    Bitmap resized_bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight,
                            false);
                    // Presentation time in microseconds; at 30 fps frame 3 gets 33*3*1000 = 99000.
                    long duration = mWriteTime * i * 1000;

                    int[] argb = new int[mWidth * mHeight];
                    resized_bitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
                    // NV12 layout holds a full Y plane plus interleaved U/V at quarter resolution,
                    // so 1.5 bytes per pixel.
                    byte[] yuv = new byte[mWidth * mHeight * 3 / 2];

                    encodeYUV420SP(yuv, argb, mWidth, mHeight);

                    if (!isCancelled()) {
                        // Waits up to one second for an input buffer; when none is free the frame
                        // is not queued.
                        int inputBufIndex = mEncoder.dequeueInputBuffer(1000000);
                        if (inputBufIndex != -1 && inputBufIndex >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                            inputBuffer.clear();
                            inputBuffer.put(yuv);
                            mEncoder.queueInputBuffer(inputBufIndex, 0, yuv.length, duration, 0);
                        }

                        // After the last frame an empty buffer flagged end of stream is queued, so
                        // drainEncoder(true) has a flag to wait for.
                        if (i == mImageList.size() - 1) {
                            inputBufIndex = mEncoder.dequeueInputBuffer(1000000);
                            if (inputBufIndex != -1 && inputBufIndex >= 0) {
                                mEncoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }

                        }
                    } else {
                        LOG.i("doInBackground() was cancelled");
                        mResult = 0;
                        break;
                    }
                } else {
                    LOG.e("Cashed Bitmap is null No." + i);
                    mResult = 1;
                    break;
                }
                if (mResult != -1) {
                    break;
                }

                // Drops the bitmap reference once the frame is queued, then reports the position
                // and adds one step to the progress bar.
                image.setListImageItem(null);
                ((TimelapseFlipBookActivity) mListener).setCashPos(i);
                publishProgress(1);
            }

            if (mResult == -1) {
                // An empty list after filtering counts as an error, since no frame was encoded.
                if (mImageList.isEmpty()) {
                    mResult = 1;
                } else {
                    drainEncoder(true);
                }
            }
        } catch (RuntimeException re) {
            mResult = 1;
            re.printStackTrace();
        } catch (IOException ioe) {
            mResult = 1;
            ioe.printStackTrace();
        } finally {
            // Runs on every exit from the try, including the early return and any exception.
            releaseEncoder();
        }

        // Only a fully encoded movie is post-processed.
        if (mResult == -1) {
            ((TimelapseFlipBookActivity) mListener).preFinishEncode();
            pathName = tmpFile.getAbsolutePath();
            if (pathName != null) {
                Mp4Metadata mp4meta = new Mp4Metadata();
                // The first image's capture time in milliseconds becomes seconds; an unknown time
                // stays 0.
                long dateTime = firstImageTakenTimeMillis;
                if (dateTime != 0L) {
                    dateTime /= 1000;
                }
                String versionName;
                PackageManager pManager = mListener.getPackageManager();
                try {
                    PackageInfo packageInfo = pManager.getPackageInfo(
                            mListener.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                    // The metadata falls back to an empty version name when package info cannot be
                    // read.
                    versionName = "";
                }
                // Reads the encoded movie and writes a copy with the generated metadata into the
                // second temp file, which is what reaches the gallery.
                mp4meta.InjectMpeg4(movieFile.getAbsolutePath(), pathName,
                        mp4meta.getSpherical_xml(dateTime, versionName));
                exportedUri = FileUtil.saveGalleryFromLocalFile(mListener, tmpFile, getFileName(),
                        mListener.getString(R.string.calnotor_export_movie_file_path));
            } else {
                mResult = 1;
            }
        }

        // Both temp files are removed once the gallery copy is made or the encode has failed.
        if (movieFile.exists()) {
            movieFile.delete();
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        return mResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The first update turns the bar determinate; each later one adds the published step.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.incrementProgressBy(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        mProgressDialog.dismiss();
        ((TimelapseFlipBookActivity) mListener).onFinishEncode(mResult, exportedUri);
    }

    @Override
    protected void onCancelled() {
        LOG.i("onCancelled()");
        onPostExecute(null);
    }

    private String getFileName() {
        // Takes the first image's file name, which exists because only a non-empty list reaches
        // the save step.
        SelectedImage image = mImageList.get(0);
        Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                image.getImageId());
        String path = UriUtil.getPath(mListener, imageUri);
        File originFile = new File(path);
        String baseFileName = originFile.getName();
        // Keeps the name up to the first dot; a name without a dot makes substring throw. The "HH"
        // pattern below gives hours 0 to 23.
        baseFileName = baseFileName.substring(0, baseFileName.indexOf("."));
        String suffixFileName = ".MP4";
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowDateTime = simpleDateFormat.format(now);
        // Result is the base name, an underscore, 14 digits of year to second, and ".MP4".
        return baseFileName + "_" + nowDateTime + suffixFileName;
    }

    /**
     * Configures the H.264 encoder for semi-planar YUV 4:2:0 input, matching what encodeYUV420SP
     * writes, with a key frame every second. The muxer is created but not started; it can only
     * start once the encoder reports its output format in drainEncoder.
     */
    private void prepareEncoder(String pathName) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();

        try {
            mMuxer = new MediaMuxer(pathName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            // Rethrown as a RuntimeException, which doInBackground also maps to result 1.
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            // The muxer is stopped only if drainEncoder started it.
            if (mMuxerStarted) {
                mMuxer.stop();
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * Moves every available encoded buffer into the muxer. With endOfStream false it returns as
     * soon as the codec has nothing ready within 10 ms; with true it keeps polling until a buffer
     * flagged end of stream is written.
     */
    private void drainEncoder(boolean endOfStream) {
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // keep waiting for the end of stream when draining the last frames
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The codec replaced its output buffers, so the array is refetched before indexing
                // it.
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can be added and the muxer started only once, when the encoder first
                // reports its format.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                // unexpected status, ignored
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus
                            + " was null");
                }

                // Codec config data is already carried in the output format given to addTrack, so
                // it is not written as a sample.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    // Limits the buffer to the valid bytes reported by the codec before handing it
                    // to the muxer.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                // Returns the buffer to the codec so it can be reused.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Converts ARGB pixels to NV12: a full Y plane of width*height bytes followed by interleaved U
     * and V samples. The integer coefficients are the BT.601 limited-range conversion; white
     * (255,255,255) gives Y = (220*255+128)>>8 + 16 = 235 and U = V = 128. A cancel stops it
     * between rows.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int y, u, v;
        int a, R, G, B;

        int argbIndex = 0;
        int i, j;
        for (j = 0; j < height; j++) {
            if (isCancelled()) {
                LOG.i("encodeYUV420SP() was cancelled");
                return;
            }
            for (i = 0; i < width; i++) {

                // Each channel is masked and shifted out of the packed int.
                a = (argb[argbIndex] & 0xff000000) >> 24;
                R = (argb[argbIndex] & 0xff0000) >> 16;
                G = (argb[argbIndex] & 0xff00) >> 8;
                B = (argb[argbIndex] & 0xff) >> 0;

                y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                u = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                v = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Clamps each component to a byte's range before storing it.
                y = y < 0 ? 0 : (y > 255 ? 255 : y);
                u = u < 0 ? 0 : (u > 255 ? 255 : u);
                v = v < 0 ? 0 : (v > 255 ? 255 : v);

                yuv420sp[yIndex++] = (byte) y;

                // For even widths, chroma is taken from the top-left pixel of each 2x2 block, with
                // U written before V.
                if (j % 2 == 0 && argbIndex % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) u;
                    yuv420sp[uvIndex++] = (byte) v;
                }

                argbIndex++;
            }
        }
    }

    private static int videoEncodeBitRate(final int width, final int height, final int fps) {
        final int result = (int) (width * 0.25 * height * fps);
        return (result < MIN_BPS) ? MIN_BPS : result;
    }

    /**
     * Wraps a Surface so a bitmap can be drawn onto it through a locked Canvas.
     */
    private static class CodecInputSurface {
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;
        private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
        private Surface mSurface;

        public CodecInputSurface(Surface surface) {
            // A null surface is rejected at construction, so the draw methods never see one.
            if (surface == null) {
                throw new NullPointerException();
            }
            mSurface = surface;
        }

        public void release() {
            mSurface.release();
            mSurface = null;
        }

        /**
         * Locks the port area and stretches the bitmap by separate x and y factors so it fills the
         * port exactly; nothing is drawn or posted when the canvas is null.
         */
        public void scaleDraw(Bitmap bitmap, int port_width, int port_height) {
            Canvas canvas = mSurface.lockCanvas(new Rect(0, 0, port_width, port_height));
            float pic_width = (float) bitmap.getWidth();
            float pic_height = (float) bitmap.getHeight();
            float x_scale = (float) port_width / pic_width;
            float y_scale = (float) port_height / pic_height;
            if (canvas != null) {
                canvas.scale(x_scale, y_scale);
                canvas.drawBitmap(bitmap, 0, 0, null);
                mSurface.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Draws the bitmap at its own size from the top-left corner of the locked port area,
         * without scaling.
         */
        public void draw(Bitmap bitmap, int port_width, int port_height) {
            Canvas canvas = mSurface.lockCanvas(new Rect(0, 0, port_width, port_height));
            if (canvas != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
    }
}
