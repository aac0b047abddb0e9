/*
 * Turns a list of image files into an H.264 MP4 on a background thread, then writes it to the
 * output path, either with metadata from Mp4Metadata injected or as a plain copy. doInBackground
 * sets up a MediaCodec encoder feeding a MediaMuxer on a temp file. For each image it decodes,
 * scales and converts the picture to semi-planar YUV, then queues one frame, draining encoded
 * output before each frame and fully after end of stream. The shared mResult holds -1 while all
 * goes well, RESULT_ERROR on failure and 0 on cancellation, and each later step checks it.
 * Progress and completion reach the Listener.
 */
package com.calnotor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;

import com.jalnevo.util.Logger;
import com.pelvilia.utils.Mp4Util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The execute params must be width then height in pixels; progress is a fraction in a Float and
 * the result is mResult.
 */
public class EncodeImagesAsyncTask extends AsyncTask<Integer, Float, Integer> {
    private Context context;

    private static final Logger LOG = new Logger(EncodeImagesAsyncTask.class.getSimpleName());

    // Output video file path.
    private String mPath;
    /**
     * Chooses between metadata injection and a plain file copy once encoding succeeds.
     */
    private boolean addXmp;

    private int mWidth = -1;
    private int mHeight = -1;

    private static final String MIME_TYPE = "video/avc";
    // parameters for the encoder
    private static final int MIN_BPS = 12 * 1024 * 1024;
    /**
     * Comes from Mp4Util.videoEncodeBitRate once the size is known.
     */
    private int mBitRate = -1;
    private static final int IFRAME_INTERVAL = 1; // 1 seconds between I-frames

    private final List<String> mImageList;
    private final int mFps;
    private final int mWriteTime;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo  mBufferInfo;
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private MediaMuxer mMuxer;
    private final Listener mListener;

    /**
     * -1 means no failure yet, RESULT_ERROR means failure and 0 means the loop saw cancellation.
     */
    private Integer mResult;
    public static final int RESULT_ERROR = 1;

    public interface Listener {

        void onProgress(float progress);

        void preFinishEncode();

        void onFinishEncode(Integer result);
    }

    public EncodeImagesAsyncTask(Context context, String outFilePath, Listener listener, List<String> imageList, int fps, boolean addXmp) {
        mListener = listener;
        mImageList = imageList;
        mFps = fps;
        // Integer milliseconds per frame, so 30 fps gives 33; an fps of zero throws
        // ArithmeticException here.
        mWriteTime = 1000 / mFps;
        this.context = context;
        this.mPath = outFilePath;
        this.addXmp = addXmp;
    }

    @Override
    protected void onPreExecute() {
        // Resets the state that doInBackground reads as "no failure yet".
        mResult = -1;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // Fewer than two params throws ArrayIndexOutOfBoundsException before any file work.
        mWidth = params[0];
        mHeight = params[1];
        mBitRate = Mp4Util.videoEncodeBitRate(mWidth, mHeight, mFps);

        // temporary output without metadata
        String noMetadataPath = FileUtil.getTempFile(context, "tmp.MP4").getAbsolutePath();

        final File outputFile = new File(noMetadataPath);
        // Removes a leftover temp file from an earlier run before the muxer writes to that path.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            try {
                prepareEncoder(noMetadataPath);

                // Fetched once; dequeueInputBuffer indexes into this array.
                ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
                Bitmap bitmap = null;
                for (int i = 0; i < mImageList.size(); ++i) {
                    // Pulls pending output without waiting for end of stream, so output buffers
                    // free up before the next frame goes in.
                    drainEncoder(false);

                    bitmap = BitmapFactory.decodeFile(mImageList.get(i));

                    if (bitmap == null) {
                        LOG.e("Cashed Bitmap is null No." + i);
                        mResult = RESULT_ERROR;
                        break;
                    }

                    final Bitmap outBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, false);
                    // Microseconds computed in int arithmetic; at 30 fps, frame 3 gets 33 * 3 *
                    // 1000 = 99000.
                    final long presentationTimeUs = mWriteTime * i * 1000;
                    int[] pixels = new int[mWidth * mHeight];
                    outBitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
                    // One full-size luma plane plus interleaved chroma at quarter resolution:
                    // 1280x720 gives 921600 + 460800 = 1382400 bytes.
                    byte[] i420 =  new byte[mWidth * mHeight *3 / 2];
                    encodeYUV420SP(i420, pixels, mWidth, mHeight);


                    // Cancellation sets 0 rather than RESULT_ERROR, and the final drain is then
                    // skipped because mResult is no longer -1.
                    if (isCancelled()) {
                        LOG.i("doInBackground() was cancelled");
                        mResult = 0;
                        break;
                    }
                    // Waits up to one second; if no buffer comes free, this frame is skipped
                    // without marking an error.
                    int inputBufIndex = mEncoder.dequeueInputBuffer(1000000);
                    if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && inputBufIndex >= 0) {
                        final ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                        inputBuffer.clear();
                        inputBuffer.put(i420);
                        mEncoder.queueInputBuffer(inputBufIndex, 0, i420.length, presentationTimeUs, 0);
                    }

                    // After the last frame, an empty buffer flagged END_OF_STREAM tells the
                    // encoder to flush; without a free buffer the run counts as failed.
                    if (i == mImageList.size() - 1) {
                        int inputBufIndex2 = mEncoder.dequeueInputBuffer(1000000);
                        if (inputBufIndex2 != MediaCodec.INFO_TRY_AGAIN_LATER && inputBufIndex2 >= 0) {
                            mEncoder.queueInputBuffer(inputBufIndex2, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            mResult = RESULT_ERROR;
                        }
                    }
                    if (mResult != -1) {
                        break;
                    }
                    // Reported after frame i, so with 10 images the last value sent is 0.9.
                    publishProgress((float) i / mImageList.size());
                }

                // Blocks in drainEncoder until the encoder emits its end-of-stream buffer.
                if (mResult == -1) {
                    drainEncoder(true);
                }
            } catch (RuntimeException | IOException e) {
                // Catches the IOException from creating the encoder as well as the
                // RuntimeExceptions thrown by prepareEncoder, drainEncoder and the codec.
                mResult = RESULT_ERROR;
                e.printStackTrace();
            }
        } finally {
            // Runs on success, error and exception alike, so the codec and muxer are always
            // released before the temp file is read.
            releaseEncoder();
        }

        // add metadata
        if (mResult == -1) {
            // Called on the worker thread, not the UI thread.
            mListener.preFinishEncode();
            if (addXmp) {
                Mp4Metadata saveMetaData = new Mp4Metadata();
                PackageManager manager = context.getPackageManager();
                // Stays empty if the package lookup fails, and the metadata is still built with
                // it.
                String app_version = "";
                try {
                    PackageInfo info = manager.getPackageInfo(
                            context.getPackageName(), 0);
                    app_version  = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                byte[] mAtomSpherical = saveMetaData.getSpherical_xml(0L, app_version);
                // Reads the temp file and writes the result to mPath.
                saveMetaData.InjectMpeg4(noMetadataPath, mPath, mAtomSpherical);
            } else {
                try {
                    // Without metadata the temp file is copied as is, and a failed copy marks an
                    // error.
                    com.jalnevo.util.FileUtil.copy(new File(noMetadataPath), new File(mPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    mResult = RESULT_ERROR;
                }
            }
        }
        // delete temp file
        File deleteTmpFile = new File(noMetadataPath);
        // The temp file is removed whether or not encoding succeeded.
        if(deleteTmpFile.exists()){
            deleteTmpFile.delete();
        }
        return mResult;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        mListener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Passes the field rather than the argument, so the null from onCancelled does not reach
        // the listener.
        mListener.onFinishEncode(mResult);
        context = null;
    }

    @Override
    protected void onCancelled() {
        LOG.i("onCancelled()");
        // Routes cancellation through onPostExecute so the listener still gets onFinishEncode,
        // with whatever mResult the background work ended on.
        onPostExecute(null);
    }

    private void prepareEncoder(String outFile) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // Semi-planar input matches the layout that encodeYUV420SP writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The encoder is started before the muxer is created; if muxer creation fails,
        // releaseEncoder still stops it.
        mEncoder.start();

        try {
            // The IOException is rethrown unchecked and lands in doInBackground's catch.
            mMuxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException("MediaMuxer creation failed", e);
        }
        // The muxer can only start once the encoder's real output format is known.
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
            // Only a started muxer is stopped, since MediaMuxer.stop throws on one that never
            // started.
            if (mMuxerStarted) {
                mMuxer.stop();
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    private void drainEncoder(boolean endOfStream) {
        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            // Polls with a 10 ms timeout; with endOfStream true the loop keeps polling past empty
            // results until a buffer carries END_OF_STREAM.
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 1000 * 10);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A second format change would need a second track on a running muxer, so it is
                // treated as fatal.
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                // unexpected status: ignore and keep polling
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }

                // Empty buffers, including emptied config buffers, are released without being
                // written.
                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Limits the buffer to the valid encoded bytes before the muxer reads it.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                // Returns the buffer to the codec whether or not anything was written.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM  ) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Fills a full Y plane, then U,V pairs taken from pixels on even rows and even indices, using
     * fixed-point coefficients scaled by 256: white (255,255,255) gives Y 235, U 128, V 128.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        for (int j = 0; j < height; j++) {
            // Checked once per row; returning early leaves the buffer partly filled, and the
            // caller then sees isCancelled and stops.
            if (this.isCancelled()) {
                LOG.i("encodeYUV420SP() was cancelled");
                return;
            }
            for (int i = 0; i < width; i++) {

                // Alpha is dropped; only the RGB bytes of each ARGB pixel are used.
                int R = (argb[yIndex] & 0xff0000) >> 16;
                int G = (argb[yIndex] & 0xff00) >> 8;
                int B = (argb[yIndex] & 0xff) >> 0;

                int y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int u = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int v = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv420sp[yIndex] = (byte) (y < 0 ? 0 : y > 255 ? 255 : y);
                if (j % 2 == 0 && yIndex % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) (u < 0 ? 0 : u > 255 ? 255 : u);
                    yuv420sp[uvIndex++] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
                }
                yIndex++;

            }
        }
    }
}
