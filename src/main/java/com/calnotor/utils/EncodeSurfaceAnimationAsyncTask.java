package com.calnotor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Surface;

import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.WindowSurface;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.animation.AnimationInfo;
import com.galvitro.convertlibrary.tween.Tween;
import com.calnotor.animation.ViewPoint;
import com.calnotor.animation.ViewPointPlayer;
import com.calnotor.edit.Editor;
import com.calnotor.model.Projection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Async task to encode animation of GLSurfaceView to an MP4 file in the backgrund.
 */
public class EncodeSurfaceAnimationAsyncTask extends AsyncTask<Integer, Integer, Integer> {

    private static final Logger LOG = new Logger(EncodeSurfaceAnimationAsyncTask.class.getSimpleName());
    private final static String MIME_TYPE = "video/avc";
    private final static int MIN_BPS = 12582912;
    private static final int IFRAME_INTERVAL = 1;
    private final double EXPORT_MOVIE_SCALE = 0.5; // fix half size

    private int mWidth = -1;
    private int mHeight = -1;
    private int mLeft = -1;
    private int mTop = -1;
    private int mBitRate = -1;

    private int mFps;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private Integer mResult;
    private boolean mIsComplete = false; // complete to update view cahgne

    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private EglCore mEglCore;
    private WindowSurface mInputWindowSurface;
    private OpenGLRenderer mGLRenderer;

    private ProgressDialog mProgressDialog;

    private Activity mListener;

    private AnimationInfo mAnimationInfo;
    private ViewPointPlayer mViewPointPlayer;

    private Bitmap mBackgroundImage;
    private File mImageFile;

    private int mMovieWidth = -1;
    private int mMovieHeight = -1;
    private int mViewWidth = -1;
    private int mViewHeight = -1;
    private Uri mExportedUri;
    private double mCurrentAngleOfView;
    private FinishCallback finishCallback;

    private Uri mThumbnailFileUri;

    private boolean isTransformEnable;
    private Vector3 transformRotation;
    private RectF transformTrimRect;

    /**
     * Constructer.
     *
     * @param listener Callbacks when an animation has created. Maybe Activity.
     * @param glRenderer Renderer whose background and transform settings are copied.
     */
    public EncodeSurfaceAnimationAsyncTask(Activity listener, OpenGLRenderer glRenderer, AnimationInfo animationInfo, File imageFile, Uri thumbnailFileUri, FinishCallback finishCallback) {
        this.mListener = listener;
        this.mAnimationInfo = animationInfo;
        // Fixed frame rate. It sets the encoder frame rate, feeds the bit rate, and gives the
        // 1/mFps step between presentation times.
        this.mFps = 30;
        this.mImageFile = imageFile;
        this.mBackgroundImage = glRenderer.getBackgroundImage();
        mThumbnailFileUri = thumbnailFileUri;
        this.finishCallback=finishCallback;

        // Transform settings are captured now and reapplied in doInBackground() to the renderer
        // created in prepare().
        isTransformEnable = glRenderer.isTransformEnable();
        transformRotation = glRenderer.getTransformRotation();
        transformTrimRect = glRenderer.getTrimRect();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // -1 means no outcome yet and stays -1 on success. The cancel button sets 0 and failures
        // set 1, matching FinishCallback.
        mResult = -1;

        mProgressDialog = new ProgressDialog(mListener);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(mListener.getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_encoding_viedeo)));
        // Stays indeterminate until the first onProgressUpdate() call.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mListener.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mResult = 0; /* canceled */
                dialogInterface.cancel();
            }
        });
        // Back and search keys are consumed, so the negative button is the only way to cancel
        // while encoding.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // disable return key
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        mProgressDialog.show();
        Tween.Companion.newInstance().stop();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        mProgressDialog.dismiss();
        if(mViewPointPlayer!=null){
            mViewPointPlayer.stopAnimation(null);
        }
        // mResult is also the value returned from doInBackground(). mExportedUri is null unless
        // saving succeeded.
        finishCallback.onFinishEncode(mResult,mExportedUri);

    }

    @Override
    protected Integer doInBackground(Integer... params) {
        mViewWidth = params[0];
        mViewHeight = params[1];
        mLeft = params[2];
        mTop = params[3];
        mWidth = params[4];
        mHeight = params[5];

        // update width,height for movie
        mMovieWidth = (int) (mWidth * EXPORT_MOVIE_SCALE);
        // Halves the selected area and truncates, so a 1366 x 769 area becomes 683 x 384. The odd
        // width is then cut to 682 below.
        mMovieHeight = (int) (mHeight * EXPORT_MOVIE_SCALE);
        // remove 1pix for resize encoder (encoder size must be the even number
        // if odd, a crash occurs)
        if (mMovieWidth % 2 != 0) {
            mMovieWidth -= 1;
        }
        if (mMovieHeight % 2 != 0) {
            mMovieHeight -= 1;
        }

        // render at the movie size
        mViewWidth = mMovieWidth;
        mViewHeight = mMovieHeight;

        // calculate bit rate according to width,height
        mBitRate = videoEncodeBitRate(mMovieWidth, mMovieHeight, mFps);

        // tmpファイル作成
        File tmpFile = FileUtil.getCacheTempFile(mListener, "tmp_animation.MP4");
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        try {
            prepare(tmpFile.getAbsolutePath());

            final Projection.ProjectionType projectionType = mAnimationInfo.projectionType;

            ViewPointPlayer.ViewPointPrepareCallback prepareCallback
                    = new ViewPointPlayer.ViewPointPrepareCallback() {
                @Override
                public void prepareCallback(ViewPoint viewPoint) {
                    if (mGLRenderer == null)
                        return;

                    LOG.d(String.format("prepareCallback() %f %f %f", viewPoint.rotation.y, viewPoint.rotation.x, viewPoint.angleOfView));
                    double angleOfView = AnimationUtil.getAngleOfViewAtAnimationToView(viewPoint.angleOfView, projectionType);
                    mGLRenderer.setProjection(projectionType);
                    mGLRenderer.setViewPoosition((float) viewPoint.rotation.y, (float) viewPoint.rotation.x, (float) angleOfView);
                    mCurrentAngleOfView = viewPoint.angleOfView;
                }
            };

            ViewPointPlayer.ViewPointUpdateCallback updateCallback = new ViewPointPlayer.ViewPointUpdateCallback() {
                @Override
                public void updateCallback(ViewPoint viewPoint) {

                    if (mGLRenderer == null) {
                        return;
                    }

                    double pitch = MathUtil.radianToDegree(viewPoint.rotation.x);
                    // Radians are converted to degrees, and yaw's sign is flipped before it
                    // reaches the renderer.
                    double yaw = -1.0 * MathUtil.radianToDegree(viewPoint.rotation.y);

                    LOG.d(String.format("updateCallback() %f %f %f", yaw, pitch, viewPoint.angleOfView));
                    mCurrentAngleOfView -= viewPoint.angleOfView;
                    double angleOfView = AnimationUtil.getAngleOfViewAtAnimationToView(viewPoint.angleOfView, projectionType);
                    mGLRenderer.setViewPoosition((float) pitch, (float) yaw, (float) angleOfView);

                }
            };
            ViewPointPlayer.ViewPointRelayCallback relayCallback = new ViewPointPlayer.ViewPointRelayCallback() {
                @Override
                public void relayCallback(ViewPointPlayer player) {
                    LOG.d("relayCallback()");
                    // The player is continued right away at each relay point.
                    player.continueAnimation();
                }
            };
            ViewPointPlayer.ViewPointCompletionCallback completionCallback = new ViewPointPlayer.ViewPointCompletionCallback() {
                @Override
                public void completionCallback() {
                    LOG.i("completionCallback()");

                    mIsComplete = true;
                }
            };

            mViewPointPlayer = new ViewPointPlayer(mAnimationInfo.getViewPoints(), prepareCallback, updateCallback, relayCallback, completionCallback);
            if (mListener instanceof EditMainActivity2) {
                mViewPointPlayer.updateDuration(((EditMainActivity2) mListener).getAnimationDurationFactor());
            }

            mViewPointPlayer.stopAnimation(null);
            mViewPointPlayer.animate();

            // mGlrenderer need draw once before capture
            mGLRenderer.onDrawFrame(null);

            // Transform settings apply to this renderer only when they were enabled on the source
            // renderer.
            if (isTransformEnable) {
                mGLRenderer.setTransformEnable(true);
                mGLRenderer.setTransformRotation(transformRotation);
                mGLRenderer.setTrimRect(transformTrimRect);
            }

            double lastTime = 0;
            double fadeStartTime = 0;
            if (mViewPointPlayer != null) {
                lastTime = mViewPointPlayer.getAnimationDuration();
            }
            if (mThumbnailFileUri != null) {
                fadeStartTime = 1.5;
            }

            float thumbImageAlpha = 1.0f;
            double currentTime = 0;
            while (true) {
                // wait until the animation clock reaches the current frame time
                if (currentTime > Tween.Companion.newInstance().update()) {
                    continue;
                }

                // render frame
                drainEncoder(false);

                // Without a thumbnail, fadeStartTime is 0 and alpha is set from the first frame.
                // With a thumbnail, fading starts at 1.5 s and drops 0.03 per frame. It takes
                // about 34 frames, just over 1 s at 30 fps, before alpha is clamped to 0.
                if ( currentTime >= fadeStartTime) {
                    mGLRenderer.setThumbAlpha(thumbImageAlpha);
                    if (thumbImageAlpha > 0.03f) {
                        thumbImageAlpha -= 0.03f;
                    } else {
                        thumbImageAlpha = 0;
                    }
                }

                mGLRenderer.onDrawFrame(null);

                // when waiting  swapbuffer, the encoder will read frame buffer.
                GLES20.glFinish();

                // mediacodec encode(presentation ns)
                mInputWindowSurface.setPresentationTime((long) (currentTime * 1000 * 1000 * 1000));
                // encoder input buffer
                mInputWindowSurface.swapBuffers();

                // Checked after swapBuffers(), so the frame drawn when the animation completes is
                // still encoded.
                if(mIsComplete){
                    break;
                }
                // mResult leaves -1 here only when the cancel button sets it to 0. The frame just
                // swapped stays in the stream.
                if (mResult != -1) {
                    // result do not success
                    break;
                }

                // Percent of the player's duration, so 1.5 s into a 6 s animation reports 25.
                publishProgress((int) (currentTime * 100 / lastTime));

                if (isCancelled()) {
                    break;
                }

                currentTime += 1.0 / mFps;

            }
            // Sends end of stream and blocks until the encoder returns the EOS buffer. Every
            // submitted frame reaches the muxer before release().
            drainEncoder(true);
            publishProgress(100);

        } catch (Exception e) {
            mResult = 1; /* fail */
            e.printStackTrace();
        } finally {
            try {
                // Runs on success, failure and cancel alike. An exception while releasing also
                // marks the result as failed.
                release();
            } catch (Exception e) {
                mResult = 1; /* fail */
                e.printStackTrace();
            }
        }

        // success
        if (mResult == -1) {
            String fileName = getFileName();
            mExportedUri = FileUtil.saveGalleryFromLocalFile(
                    mListener, tmpFile, fileName, mListener.getString(R.string.calnotor_save_file_path)
            );

            if (mExportedUri == null) {
                mResult = 1; /* fail */
            }
        }

        // remove tmp file
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        // Runs on every path, because the catch above takes all exceptions.
        Tween.Companion.newInstance().start();
        return mResult;
    }

    /**
     * Configure encoder, and prepare the Surface we will use as input.
     */
    private void prepare(String outputPath) throws IOException, OpenGLException {
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE,
                mMovieWidth, mMovieHeight);

        // Set some properties. Failing to specify some of these can cause the MediaCodec configure() call to throw an
        // unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        // get mediacodec according to mimetype
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        // initailize mediocodec
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Get the Surface we will review frame by frame.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        // Create a MediaMuxer to generate an MPEG-4 file.  We can't do this until after we've configured
        // the encoder, because it needs to know about the SPS and PPS records that the codec is going to
        // produce.
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // These stay -1 and false until drainEncoder() sees the output format. No sample may be
        // written before then.
        mTrackIndex = -1;
        mMuxerStarted = false;

        // Create a GLES 'window' surface to render to
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        // wrap the encoder's input surface
        mInputWindowSurface = new WindowSurface(mEglCore, mInputSurface, true);
        // make the EGL context current
        mInputWindowSurface.makeCurrent();

        if (mThumbnailFileUri != null) {
            Bitmap bitmap = ExifUtil.decodeRotateBitmap(mListener, mThumbnailFileUri);
            // renderer with the thumbnail image faded out during the animation
            mGLRenderer = new OpenGLRenderer(mListener, bitmap);
            mGLRenderer.fadeThumbImage(false);
        } else {
            mGLRenderer = new OpenGLRenderer(mListener);
        }
        
        mGLRenderer.setLimitViewRotation(false);

        // Diagonal of the render size; for example, 960 x 540 gives about 1101.5.
        double viewSize = Math.sqrt(mViewHeight * mViewHeight + mViewWidth * mViewWidth);
        mGLRenderer.setupForView(mImageFile, (float) viewSize, false);
        // apply the editor's filter and image corrections
        Editor editor = Editor.getEditor();
        mGLRenderer.setFilter(editor.getFilterType());
        mGLRenderer.getImageCorrectionItems().setValues(editor.getImageCorrectionItems());
        // init gl in glrednerer
        mGLRenderer.onSurfaceCreated(null, null);
        mGLRenderer.onSurfaceChanged(null, mViewWidth, mViewHeight);

        // Initial projection only. prepareCallback sets the animation's projection once the player
        // starts.
        mGLRenderer.setProjection(Projection.ProjectionType.MIRROR_BALL);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        if (mBackgroundImage != null) {
            mGLRenderer.applyBackground(mBackgroundImage);
        }
    }


    /**
     * Extracts all pending data from the encoder and forwards it to the muxer.<br /> If endOfStream is false, returns
     * as soon as no output is available; if true, signals end of stream to the encoder and waits until it is
     * reached.
     * <p>
     * Should be called before frame sending, first call  should specify "false" argument,and call "true"after last
     * frame sending
     * </p>
     *
     * @param endOfStream true after the last frame has been sent
     */
    private void drainEncoder(boolean endOfStream) {
        LOG.d("drainEncoder(" + endOfStream + ")");
        if (endOfStream) {
            LOG.d("sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        while (true) {
            // Waits at most 10,000 microseconds (10 ms) for output.
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    // Returns so the caller can submit the next frame.
                    break;      // out of while
                } else {
                    LOG.d("no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                LOG.d("encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                LOG.w("unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    LOG.d("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // A size of 0 keeps codec config out of writeSampleData(), while the buffer is
                    // still released below.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo (not needed?)
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    LOG.d("sent " + mBufferInfo.size + " bytes to muxer, ts=" + mBufferInfo.presentationTimeUs);
                }

                // Every dequeued buffer is released, whether written or not, so the codec can
                // reuse it.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                // When endOfStream is true, only this flag ends the loop, and INFO_TRY_AGAIN_LATER
                // just polls again.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        LOG.w("reached end of stream unexpectedly");
                    } else {
                        LOG.d("end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Releases encoder resources.
     */
    private void release() {
        LOG.i("releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            // MediaMuxer.stop() throws IllegalStateException if the muxer was never started, so it
            // is only stopped once started.
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
        }
        // The renderer is released while the window surface and EGL core it was set up in still
        // exist. Those two are released after it.
        if (mGLRenderer != null) {
            mGLRenderer.release(null);
            mGLRenderer.onDrawFrame(null);
            mGLRenderer = null;
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    private String getFileName() {
        // HH is the 0–23 hour field, so the midnight hour prints as 00. The default locale and
        // time zone are used.
        String format = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        String fileName = "animation_" + sdf.format(date) + ".MP4";
        return fileName;
    }

    /**
     * Calculates video encoding bit rate (0.8 bits per pixel per frame, at least MIN_BPS).
     */
    private static int videoEncodeBitRate(int width, int height, int frameRate) {
        // Computed in double. The int cast saturates at Integer.MAX_VALUE for huge sizes instead
        // of wrapping.
        int bitrate = (int) (0.8 * width * height * frameRate);
        return (bitrate < MIN_BPS) ? MIN_BPS : bitrate;
    }

    /**
     * Result for the EncodeSurfaceAnimation
     */
    public interface FinishCallback {
        /**
         * result: -1: complete, 0: cancel, 1: error.
         */
        void onFinishEncode(Integer result, Uri exportedUri);
    }
}
