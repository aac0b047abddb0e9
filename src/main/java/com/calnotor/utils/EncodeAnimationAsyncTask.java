/*
 * Renders the saved viewpoint animation offscreen with OpenGL and encodes it to an H.264 MP4. The
 * finished file is copied to the gallery and its Uri is handed to a callback. Each frame is read
 * back from the GL surface, cropped to a region, scaled to the movie size and converted to YUV420
 * semi-planar by a native method. The frame is then queued into a MediaCodec encoder, and
 * drainEncoder moves the encoded output into a MediaMuxer. onPreExecute shows a progress dialog
 * and stops Tween, doInBackground runs the whole pipeline and restarts Tween, and onPostExecute
 * reports the result. The shared field mResult holds the state: -1 while running or on success, 0
 * after the dialog's cancel button, and 1 on any failure.
 */
package com.calnotor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;

import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.OffscreenSurface;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.util.GLUtil;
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
import java.util.List;

/**
 * Takes six Integer parameters describing view and crop geometry, publishes percent progress and
 * returns the mResult status code.
 */
public class EncodeAnimationAsyncTask extends AsyncTask<Integer, Integer, Integer> {

	private static final Logger LOG = new Logger(EncodeAnimationAsyncTask.class.getSimpleName());
	private static final String MIME_TYPE       = "video/avc";    // H.264 Advanced Video Coding
	private static final int IFRAME_INTERVAL   = 1;     // 1 seconds between I-frames
	/**
	 * Lower bound for the bit rate: 12 * 1024 * 1024 = 12,582,912 bits per second.
	 */
	private static final int MIN_BPS = 12 * 1024 * 1024;       // 12Mbps
	/**
	 * Movie dimensions start at half the crop size before being rounded down for the encoder.
	 */
	public static final double EXPORT_MOVIE_SCALE = 0.5;        // 倍数

	/**
	 * Called once from onPostExecute with mResult and mExportedUri, which stays null unless the
	 * gallery save succeeded.
	 */
	private FinishCallback finishCallback;

	public interface FinishCallback {
		void onFinishEncode(Integer status, Uri movieUrl);
	}


	// 画面
	private int mWidth = -1, mHeight = -1;
	/**
	 * Crop origin inside the offscreen view. Together with mWidth and mHeight it is filled from
	 * the doInBackground parameters 2 to 5.
	 */
	private int mLeft = -1, mTop = -1;
	private int mBitRate = -1;

	private MediaCodec mEncoder;
	private OffscreenSurface mOffscreenSurface;
	private EglCore mEglCore;
	private MediaMuxer mMuxer;
	private MediaCodec.BufferInfo mBufferInfo;
	/**
	 * Set only by drainEncoder when the first output format arrives. releaseEncoder checks it so
	 * that stop is called only on a muxer that was started.
	 */
	private boolean mMuxerStarted;
	private int mTrackIndex;
	/**
	 * Crop-sized bitmap that each animated frame is copied into before scaling.
	 */
	private Bitmap mSnapshotBitmap;

	private ProgressDialog mProgressDialog;
	private OpenGLRenderer mGLRenderer;
	private Activity mListener;
	private AnimationInfo mAnimationInfo;
	private Bitmap mBackgroundImage;
	/**
	 * Set by the completion callback and read by the encode loop after each frame, to decide when
	 * to send end of stream.
	 */
	private boolean mIsComplete = false;
	/**
	 * Fixed at 30 in the constructor. The encode loop separately advances time by a literal 1/30
	 * second.
	 */
	private int mFps;
	private int mMovieWidth = -1, mMovieHeight = -1;

	private double mCurrentAngleOfView;
	/**
	 * Status code: -1 running or success, 0 cancelled from the dialog, 1 error.
	 */
	private Integer mResult;
	private Uri mExportedUri;
	/**
	 * Full size of the offscreen surface, which is the area that is rendered and read back.
	 */
	private int mViewWidth = -1, mViewHeight = -1;
	private File mImageFile;
	private Uri mThumbnailFileUri;
	/**
	 * Transform settings copied from the editor's renderer and re-applied to the export renderer
	 * after its first frame.
	 */
	private boolean isTransformEnable;
	private Vector3
			transformRotation;
	private RectF transformTrimRect;
	/**
	 * Kept as a field so that onPostExecute can stop the player after encoding.
	 */
	private ViewPointPlayer mViewPointPlayer;

	/**
	 * BitmapをネイティブでYUV420SP形式に変換する
	 */
	private static native void nativeEncodeYUV420spFromBitmap(byte[] dst, Bitmap input, int width, int height);

	/**
	 * Copies the background image and the trim/rotation transform out of the given renderer.
	 * Rendering itself uses a fresh OpenGLRenderer built in prepareGl.
	 */
	public EncodeAnimationAsyncTask(Activity activity, OpenGLRenderer glRenderer, AnimationInfo animationInfo, File imageFile, Uri thumbnailFileUri, FinishCallback finishCallback) {
		this.mListener = activity;
		this.mAnimationInfo = animationInfo;
		this.mFps = 30;
		this.mImageFile = imageFile;
		this.mBackgroundImage = glRenderer.getBackgroundImage();
		this.mThumbnailFileUri = thumbnailFileUri;
		this.finishCallback = finishCallback;

		// トリミング処理をエディタ情報から取得する
		this.isTransformEnable = glRenderer.isTransformEnable();
		this.transformRotation = glRenderer.getTransformRotation();
		this.transformTrimRect = glRenderer.getTrimRect();
	}


	/**
	 * Runs on the UI thread before doInBackground. The dialog can only be closed through its
	 * cancel button, which sets mResult to 0 so the encode loop stops at its next progress check.
	 */
	@Override
	protected void onPreExecute() {

		// 結果を正常にする
		this.mResult = -1;

		// プログレスダイアログ作成
		mProgressDialog = new ProgressDialog(mListener);
		// The bar stays indeterminate until the first onProgressUpdate switches it to a 0–100
		// scale. The null number format hides the count text.
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(mListener.getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_encoding_viedeo)));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressNumberFormat(null);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mListener.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mResult = 0;
				dialog.cancel();
			}
		});
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 戻る・検索キー禁止処理
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Returning true consumes back and search keys, so neither can dismiss the
					// dialog.
					return true;
				}
				return false;
			}
		});

		// プログレスダイアログ表示
		mProgressDialog.show();

		// チェインマネージャー停止
		Tween.Companion.newInstance().stop();

	}


	/**
	 * mp4を作成する
	 */
	@Override
	protected Integer doInBackground(Integer... prams) {

		// スレッドの優先順位をフォアグラウンドとする
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

		// サーフェスサイズ
		mViewWidth = prams[0];
		// Parameter order is view width, view height, crop left, crop top, crop width, crop
		// height; all six must be present.
		mViewHeight = prams[1];
		mLeft = prams[2];
		mTop = prams[3];
		mWidth = prams[4];
		mHeight = prams[5];

		// Example: a 1081x1921 crop gives 540x960 after the cast truncates 540.5 and 960.5.
		mMovieWidth = (int) (mWidth * EXPORT_MOVIE_SCALE);
		mMovieHeight = (int) (mHeight * EXPORT_MOVIE_SCALE);

		// Android Q以降は16の倍数、それ以前は2の倍数に解像度を揃える
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			// Continuing the example: 540 - 540 % 16 = 528 and 960 stays 960, giving 528x960.
			// Below Q, 540 and 960 are already even and stay unchanged.
			mMovieWidth -= (mMovieWidth % 16);
			mMovieHeight -= (mMovieHeight % 16);
		} else {
			if (mMovieWidth % 2 != 0)
				mMovieWidth -= 1;
			if (mMovieHeight % 2 != 0)
				mMovieHeight -= 1;

		}

		// For 528x960 at 30 fps the formula gives 12,165,120, which is below the floor, so
		// 12,582,912 is used.
		mBitRate = videoEncodeBitRate(mMovieWidth, mMovieHeight, mFps);

		// 一時ファイル作成
		File movieFile = FileUtil.getCacheTempFile(mListener, "tmp_animation.MP4");

		// A leftover temp file is removed so the muxer writes a fresh one.
		if (movieFile.exists()) {
			movieFile.delete();
		}


		try {

			// The encoder is prepared before GL, and both happen inside the try so that the
			// finally block releases whatever was created even if a later step throws.
			prepareEncoder(movieFile.getAbsolutePath());

			// OpenGL準備
			prepareGl();

			mOffscreenSurface.makeCurrent();

			// Captured as a final local so the anonymous callbacks can use it.
			final Projection.ProjectionType projectionType = mAnimationInfo.projectionType;

			// アニメーションの各コールバック定義
			ViewPointPlayer.ViewPointPrepareCallback prepareCallback = new ViewPointPlayer.ViewPointPrepareCallback() {
				@Override
				public void prepareCallback(ViewPoint viewPoint) {

					if (mGLRenderer == null) {
						return;
					}

					// The prepare callback passes rotation.y then rotation.x unchanged. The update
					// callback instead converts x and y from radians to degrees, negates y and
					// passes x first.
					LOG.d(String.format("prepareCallback() %f %f %f", viewPoint.rotation.y, viewPoint.rotation.x, viewPoint.angleOfView));
					// The animation's angle of view is mapped into the renderer's range for this
					// projection.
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

					double x = MathUtil.radianToDegree(viewPoint.rotation.x);
					double y = MathUtil.radianToDegree(viewPoint.rotation.y) * -1;
					LOG.d(String.format("updateCallback() %f %f %f", y, x, viewPoint.angleOfView));
					double angleOfView = AnimationUtil.getAngleOfViewAtAnimationToView(viewPoint.angleOfView, projectionType);
					mGLRenderer.setViewPoosition((float) x, (float) y, (float) angleOfView);
				}
			};

			ViewPointPlayer.ViewPointRelayCallback relayCallback = new ViewPointPlayer.ViewPointRelayCallback() {
				@Override
				public void relayCallback(ViewPointPlayer viewPointPlayer) {
					LOG.d("relayCallback()");
					// The next segment is continued immediately, so segments play back to back
					// with no pause.
					viewPointPlayer.continueAnimation();
				}
			};

			ViewPointPlayer.ViewPointCompletionCallback completionCallback = new ViewPointPlayer.ViewPointCompletionCallback() {
				@Override
				public void completionCallback() {
					LOG.i("completionCallback()");
					mIsComplete = true;
				}
			};

			// アニメーション実行
			List<ViewPoint> viewPoints = mAnimationInfo.getViewPoints();
			mViewPointPlayer = new ViewPointPlayer(viewPoints, prepareCallback, updateCallback, relayCallback, completionCallback);

			// The duration factor is applied only when the host activity is EditMainActivity2;
			// otherwise the player keeps its own durations.
			if (mListener instanceof EditMainActivity2) {
				mViewPointPlayer.updateDuration(((EditMainActivity2) mListener).getAnimationDurationFactor());
			}

			// Stops any running playback, then starts again from the beginning.
			mViewPointPlayer.stopAnimation(null);
			mViewPointPlayer.animate();

			mGLRenderer.onDrawFrame(null);

			// The editor's trim and rotation are applied only after the first draw. glFinish then
			// waits for the GPU before frames are read.
			if (isTransformEnable) {
				mGLRenderer.setTransformEnable(true);
				mGLRenderer.setTransformRotation(transformRotation);
				mGLRenderer.setTrimRect(transformTrimRect);
			}

			GLES20.glFinish();


			double currentTime = 0;
			double animationDuration;

			// サムネイル画像の表示時間（サムネイルが無い場合は0）
			double thumbuilImageDuration = (mThumbnailFileUri != null) ? 1.5 : 0.0;

			// The legacy buffer array is indexed by the index returned from dequeueInputBuffer.
			ByteBuffer[] encoderInputBuffers = mEncoder.getInputBuffers();


			Bitmap snapshotBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
			mSnapshotBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			// snapRect is the crop in view coordinates, and dst fills the whole crop bitmap.
			Rect snapRect = new Rect(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
			// コピー位置決定
			Rect dst = new Rect(0, 0, mWidth, mHeight);

			// Duration in seconds including the thumbnail intro. It is used only for the progress
			// percentage.
			animationDuration = mViewPointPlayer.getAnimationDuration() + thumbuilImageDuration;

			// 映像フレームバイトサイズ
			byte[] yuv = new byte[mMovieWidth * mMovieHeight * 3 / 2];
			long presentationTimeUs;

			Paint paint = new Paint();

			// サムネイル画像からフレームを作成
			Bitmap thumbnailBitmap = null;
			Rect thumbuilImageRect = null;
			if (mThumbnailFileUri != null) {
				// The thumbnail is letterboxed to movie size and converted once. Its YUV bytes are
				// reused for every intro frame, about 45 frames at 1/30 second steps.
				thumbnailBitmap = createResizedBitmap(mMovieWidth, mMovieHeight, ExifUtil.decodeRotateBitmap(mListener, mThumbnailFileUri));
				thumbuilImageRect = new Rect(0, 0, mMovieWidth, mMovieHeight);

				nativeEncodeYUV420spFromBitmap(yuv, thumbnailBitmap, mMovieWidth, mMovieHeight);
			}

			// The thumbnail overlay starts opaque and loses 9 alpha per animated frame: 246, 237
			// and so on down to 3. That gives 28 faded frames, just under one second.
			int alpha = 255;
			LOG.d(String.format("movWidth:%s, movHeight: %s", mMovieWidth, mMovieHeight));

			while (true) {

				// During the intro the previous yuv buffer is resent, and only pending encoder
				// output is drained.
				if (currentTime < thumbuilImageDuration) {
					// サムネイル表示中はそのフレームを使う
					drainEncoder(false);
				} else {
					// A new buffer is allocated for each animated frame, so the thumbnail bytes
					// are not reused after the intro.
					yuv = new byte[mMovieWidth * mMovieHeight * 3 / 2];

					// フレーム同期: アニメーションの時間が追いつくまで待つ
					if (currentTime > thumbuilImageDuration + Tween.Companion.newInstance().update()) {
						continue;
					}

					mGLRenderer.onDrawFrame(null);
					// 描画完了を待つ
					GLES20.glFinish();

					// Draining before the readback frees output buffers so the encoder can keep
					// accepting input.
					drainEncoder(false);
					// bitmap read
					GLUtil.openGlCaptureBitmap(mViewWidth, mViewHeight, snapshotBitmap);
					Canvas canvas = new Canvas(mSnapshotBitmap);
					// 表示領域を切り出してコピー
					canvas.drawBitmap(snapshotBitmap, snapRect, dst, null);


					//サムネイル画像フェードアウト処理
					if (alpha > 9 && thumbnailBitmap != null) {
						alpha = alpha - 9;
						paint.setAlpha(alpha);

						canvas.drawBitmap(thumbnailBitmap, thumbuilImageRect, dst, paint);
					}

					// The crop is scaled to the rounded movie size without filtering, for example
					// from 1081x1921 to 528x960.
					Bitmap sbm = Bitmap.createScaledBitmap(mSnapshotBitmap, mMovieWidth, mMovieHeight, false);

					nativeEncodeYUV420spFromBitmap(yuv, sbm, mMovieWidth, mMovieHeight);
				}

				// Seconds are converted to microseconds: at 1.5 seconds the frame is stamped
				// 1,500,000.
				presentationTimeUs = (long) (1000 * (currentTime * 1000));

				// エンコーダーにフレームを入力
				int inputBufIndex = mEncoder.dequeueInputBuffer(1000000L);
				if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER || inputBufIndex < 0) {
					// Skip
				} else {
					ByteBuffer inputBuf = encoderInputBuffers[inputBufIndex];
					inputBuf.clear();
					// The input buffer must hold at least yuv.length bytes; otherwise put throws,
					// the catch below handles it and the result becomes an error.
					inputBuf.put(yuv);
					mEncoder.queueInputBuffer(inputBufIndex, 0, yuv.length, presentationTimeUs, 0);
				}

				// アニメーション終了時はストリーム終端を送る
				if (mIsComplete) {
					inputBufIndex = mEncoder.dequeueInputBuffer(1000000L);
					if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
						if (inputBufIndex >= 0) {
							mEncoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							LOG.d(String.format("mIsComplete=true nextFrameTime: %f", currentTime));
						}
					}
					if (inputBufIndex >= 0) {
						break;
					}
				}


				// 進捗情報の表示
				if (mResult == -1) {
					publishProgress((int) (100.0 * currentTime / animationDuration));
					if (!isCancelled()) {
						currentTime = currentTime + (1 / 30d);
						continue;
					}
				}
				break;
			}

			// Only a normal finish blocks in drainEncoder until the end-of-stream buffer comes
			// out. A cancelled run skips straight to release.
			if (mResult == -1) {
				publishProgress(100);
				drainEncoder(true);
			}

		} catch (Exception e) {
			mResult = 1;
			e.printStackTrace();
		} finally {
			// The nested finally makes releaseGl run even if releaseEncoder throws. A failure in
			// either one marks the result as an error.
			try {
				try {
					// 映像ムービーとして保存
					releaseEncoder();
				} finally {
					// OpenGL終了
					releaseGl();
				}
			} catch (Exception e) {
				mResult = 1;
				e.printStackTrace();
			}
		}

		// The movie is copied to the gallery only when nothing failed or was cancelled. A null Uri
		// from the save turns the result into an error.
		if (mResult == -1) {
			String fileName = getFileName();
			mExportedUri = FileUtil.saveGalleryFromLocalFile(mListener, movieFile, fileName, mListener.getString(R.string.calnotor_save_file_path));

			// 保存失敗の場合エラーの扱いとする
			if (mExportedUri == null) {
				mResult = 1;
			}

		}

		// 一時ファイルを削除
		if (movieFile.exists()) {
			movieFile.delete();
		}

		// チェインマネージャー再始動
		Tween.Companion.newInstance().start();

		// onPostExecute reports the field mResult rather than this return value; the two hold the
		// same status here.
		return mResult;
	}

	/**
	 * OpenGL準備
	 */
	private void prepareGl() throws IOException, OpenGLException {

		// EGL初期化
		mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);

		// オフスクリーン描画にバインド
		mOffscreenSurface = new OffscreenSurface(mEglCore, mViewWidth, mViewHeight);
		mOffscreenSurface.makeCurrent();

		// レンダラー初期化
		mGLRenderer = new OpenGLRenderer(mListener);
		mGLRenderer.setLimitViewRotation(false);
		// The radius is the view diagonal, for example sqrt(1080² + 1920²) ≈ 2202.9 for a
		// 1080x1920 view.
		float radius = (float) Math.sqrt(mViewHeight * mViewHeight + mViewWidth * mViewWidth);
		mGLRenderer.setupForView(mImageFile, radius, false);

		// エディターで変更した項目をレンダラーにセット
		Editor editor = Editor.getEditor();
		mGLRenderer.setFilter(editor.getFilterType());
		mGLRenderer.getImageCorrectionItems().setValues(editor.getImageCorrectionItems());

		// サーフェス初期化と背景画像の反映
		mGLRenderer.onSurfaceCreated(null, null);
		mGLRenderer.onSurfaceChanged(null, mViewWidth, mViewHeight);
		// Mirror ball is only the starting projection; the prepare callback later sets the
		// animation's own projection.
		mGLRenderer.setProjection(Projection.ProjectionType.MIRROR_BALL);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		if (mBackgroundImage != null) {
			mGLRenderer.applyBackground(mBackgroundImage);
		}
	}

	/**
	 * Releases the renderer, then the surface, then the EGL core, nulling each so that a second
	 * call does nothing.
	 */
	private void releaseGl() {

		if (mGLRenderer != null) {
			mGLRenderer.release(null);
			mGLRenderer.onDrawFrame(null);
			mGLRenderer = null;
		}

		if (mOffscreenSurface != null) {
			mOffscreenSurface.release();
			mOffscreenSurface = null;
		}

		if (mEglCore != null) {
			mEglCore.release();
			mEglCore = null;
		}
	}

	/**
	 * Runs on the UI thread; the first update leaves indeterminate mode.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// プログレスダイアログ情報更新
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgress(progress[0]);
	}

	/**
	 * Also runs when the dialog's cancel button ended the loop, because that only sets mResult and
	 * does not cancel the task.
	 */
	@Override
	protected void onPostExecute(Integer result) {

		mProgressDialog.dismiss();
		if (this.mViewPointPlayer != null)
			mViewPointPlayer.stopAnimation(null);
		this.finishCallback.onFinishEncode(mResult, mExportedUri);
	}

	/**
	 * Builds a name from a 14-digit local timestamp with one-second resolution, so two exports in
	 * the same second get the same name.
	 */
	private String getFileName() {
		String fileName;
		Date date = new Date();
		// HH is the hour of the day from 0 to 23, so midnight is written as 00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		fileName = "animation_" + sdf.format(date) + ".MP4"; // suffix
		return fileName;
	}

	/**
	 * MediaCodecエンコーダーを準備します。
	 */
	private void prepareEncoder(String outputFIle) throws IOException {
		mBufferInfo = new MediaCodec.BufferInfo();

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mMovieWidth, mMovieHeight);

		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mEncoder.start();

		try {
			mMuxer = new MediaMuxer(outputFIle, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException ioe) {
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}

		// No track exists yet; drainEncoder assigns one on the format change.
		mTrackIndex = -1;
		mMuxerStarted = false;
	}

	/**
	 * Releases encoder resources. May be called after partial / failed initialization.
	 */
	private void releaseEncoder() {

		try {
			if (mEncoder != null) {
				mEncoder.stop();
				mEncoder.release();
				mEncoder = null;
			}
		} finally {
			if (mMuxer != null) {
				try {
					if (mMuxerStarted) {
						mMuxerStarted = false;
						mMuxer.stop();
					}
				} finally {
					mMuxer.release();
					mMuxer = null;
				}
			}
		}
	}

	/**
	 * 出力ストリームが使用可能なすべてのエンコードデータを抽出する
	 *
	 * @param endOfStream 入力ストリームが終了した場合はtrue
	 */
	private void drainEncoder(boolean endOfStream) {
		final int TIMEOUT_USEC = 10000;

		while (true) {
			int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// まだ出力が準備できていません
				if (!endOfStream) {
					break;
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// 出力フォーマットが変更された

				if (mMuxerStarted) {
					// Only one format change is allowed, because the muxer track is fixed once the
					// muxer has started.
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = mEncoder.getOutputFormat();
				mTrackIndex = mMuxer.addTrack(newFormat);
				mMuxer.start();
				mMuxerStarted = true;
			} else if (encoderStatus < 0) {
				// その他のステータスは無視する
			} else {
				ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
							" was null");
				}

				// Codec config data is already carried by the format given to addTrack, so it is
				// not written as a sample.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// コーデック設定データはフォーマット変更時に取り込み済みのため書き込まない
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0) {
					if (!mMuxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					// エンコードされたデータをマルチプレクサに取り込みます。
					encodedData.position(mBufferInfo.offset);
					// Position and limit restrict the write to the valid bytes described by
					// mBufferInfo.
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
				}

				// Each output buffer must be returned to the codec, whether or not it was written.
				mEncoder.releaseOutputBuffer(encoderStatus, false);

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;      // BUFFER_FLAG_END_OF_STREAMが表示された後は何も来ないはずです
				}
			}
		}
	}

	/**
	 * Fits the source inside width x height while keeping its aspect ratio, centred on black.
	 * Example: 4000x3000 into 528x960 gives 528x396 placed at top 282, with bars above and below.
	 * Non-positive sizes skip scaling and draw the source as is.
	 */
	private Bitmap createResizedBitmap(int width, int height, Bitmap sourceBitmap) {

		LOG.i("crateResizedBitmap");

		Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawColor(Color.BLACK);

		Bitmap tempBitmap;

		if (height > 0 && width > 0) {
			float aspect = (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();

			// 枠に收
			int tempWidth;
			int tempHeight;

			if ((float) width / height > aspect) {
				tempWidth = (int) (height * aspect);
				tempHeight = height;
			} else {
				tempWidth = width;
				tempHeight = (int) (width / aspect);
			}

			tempBitmap = Bitmap.createScaledBitmap(sourceBitmap, tempWidth, tempHeight, true);

		} else {
			tempBitmap = sourceBitmap;
		}

		// コピー対象
		Rect snapShotRect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());

		int dstLeft = (canvas.getWidth() / 2) - (tempBitmap.getWidth() / 2);
		int dstTop = (canvas.getHeight() / 2) - (tempBitmap.getHeight() / 2);

		Rect dst = new Rect(dstLeft, dstTop, dstLeft + tempBitmap.getWidth(), dstTop + tempBitmap.getHeight());

		canvas.drawBitmap(tempBitmap, snapShotRect, dst, null);

		return resultBitmap;

	}


	/**
	 * コーデックの設定解像度からビットレートを算出
	 * H.264 AVC High Profile向け算出値
	 */
	public static int videoEncodeBitRate(int codecWidth, int codecHeight, int frameRate) {

		// BPP高いほど圧縮率は下がります（画質は上がります）
		double bpp = 0.8;

		// 0.8 bits per pixel per frame: 1920x1080 at 30 fps gives 49,766,400 bits per second.
		int value = (int) (codecWidth * bpp * codecHeight * frameRate);

		// Small movies are raised to the 12,582,912 floor.
		if (value < MIN_BPS) {
			value = MIN_BPS;
		}

		return value;
	}


}
