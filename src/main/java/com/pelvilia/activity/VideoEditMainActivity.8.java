package com.pelvilia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.model.Projection;
import com.calnotor.view.HintTutorialView;
import com.calnotor.view.HintView;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.StateContext;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.WipeType;
import com.pelvilia.utils.Mp4Util;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.opengl.model.SightPosition;

/**
 * this class activity edit panorama video.
 */
public class VideoEditMainActivity extends MovieBaseActivity implements StateContext, Editable, MenuBarHideable,
		SurfaceHolder.Callback {

	private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

	/**
	 * Callback for the OK button of a hint.
	 */
	public interface OnHintOKClickListener {
		void onHintOKClickListener(HintView.HintType hintType);
	}

	private MovieEquirectangular movie;
	public PrimeRenderer renderer;

	/**
	 * Returns false once the activity is destroyed. The tutorial view is checked first, then the
	 * plain hint view.
	 */
	public boolean isHintVisible() {
		if (isDestroyed()) {
			return false;
		} else {
			HintTutorialView hintTutorialView = (HintTutorialView) findViewById(R.id.hint_tutorial_view);
			if (hintTutorialView != null && hintTutorialView.getVisibility() == View.VISIBLE) {
				return true;
			}
			HintView hintView = (HintView) findViewById(R.id.hint_view);
			if (hintView == null) {
				return false;
			}
			return hintView.getVisibility() == View.VISIBLE;
		}
	}

	public void setCenterCrossVisible(boolean visible) {
		View centerCrossView = findViewById(R.id.center_cross);
		if (centerCrossView != null) {
			// INVISIBLE keeps the cross's layout space, unlike GONE.
			centerCrossView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void draw() {
	}

	private EditType mEditType;

	private class SaveVideoFileTask extends AsyncTask<Void, Integer, Void> implements Exporter.Listener {
		private long mStartTime;
		private Exporter mExporter;
		private ProgressDialog mDialog;
		private Uri mResultUri;

		static final int ESTIMATE_PERCENTAGE = 5;
		/**
		 * Export progress fills 0 to 90, writing fills 90 to 99, and complete() supplies the rest,
		 * so the bar ends at PROGRESS_MAX.
		 */
		static final int PROGRESS_EXPORT = 90;
		static final int PROGRESS_WITE = 9;
		static final int PROGRESS_MAX = 100;

		private SaveState mSaveState;
		private int mPrevProgress;
		private Exporter.REASON_CODE mReason;

		public SaveVideoFileTask(boolean isEncode2K) {
			mSaveState = SaveState.PREPARING;
			mPrevProgress = 0;
			mIsEncode2K = isEncode2K;
			mReason = Exporter.REASON_CODE.SUCCESS;
		}

		private boolean mIsEncode2K;

		@Override
		protected void onPreExecute() {
			mStartTime = System.currentTimeMillis();

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// stop GL rendering thread
			getGLSurfaceView().onPause();

			mExporter = new Exporter();
			mDialog = new ProgressDialog(VideoEditMainActivity.this);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setTitle(getString(LocalizationUtil.getLocalizedResource(R.string.video_in_saving)));
			// Stays indeterminate until headComplete() switches it to a determinate bar.
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.setProgressNumberFormat(null);
			mDialog.setMax(PROGRESS_MAX);
			mDialog.setProgress(0);

			// Cancel button
			DialogInterface.OnClickListener list = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LOG.d("***** onClick(cancel) called");
					if (mExporter != null) {
						mExporter.cancel();
					}
					// The exporter is cancelled before the task. cancel(true) makes onCancelled
					// run instead of onPostExecute.
					mDialog.cancel();
					SaveVideoFileTask.this.cancel(true);
				}
			};
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), list);

			// don't cancel by back or search button
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int i, KeyEvent event) {
					// Back and search are consumed, so only the Cancel button can stop the save.
					if (i == KeyEvent.KEYCODE_BACK || i == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}
			});

			mDialog.show();

			mSaveState = SaveState.EXPORTING;
		}

		@Override
		protected Void doInBackground(Void... params) {

			FilterType filterType = getFilterType();
			long startTimeUs = getVideoEditStart() * 1000;
			long endTimeUs = getVideoEditEnd() * 1000;

			BgmType bgmType = getBgmType();
			Uri bgmUri = null;
			boolean isMute = false;
			long bgmStartTimeUs = 0;
			if (getBgm() != null) {
				bgmUri = getBgm().uri;
			}
			// Milliseconds are converted to microseconds, using long arithmetic.
			bgmStartTimeUs = getBgmStartTime() * 1000L;
			isMute = isMute(bgmType);

			Projection.ProjectionType projectType = getProjection();
			Projection.BackgroundType backgroundType = getBackgroundType();
			int backgroundColor = getBackgroundColor();
			Bitmap backgroundImage = getBackgroundImage();

			EditType editType = getEditType();
			ImageCorrectionItems corrections = Editor.getEditor().getImageCorrectionItems();

			Uri param = null;
			if (mEditType == EditType.CROP) {
				Display display = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				display.getSize(point);
				int viewWidth = point.x;
				int viewHeight = point.y;
				// When the root view is shrunk, its size is used as the view area instead of the
				// full display.
				if (isShrinkRootView) {
					Point rootPoint = getRootPoint();
					viewWidth = rootPoint.x;
					viewHeight = rootPoint.y;
				}

				// the shorter side of the exported video is 1080
				int exportWidth;
				int exportHeight;
				if (viewWidth > viewHeight) {
					exportHeight = 1080;
					// The shorter side is fixed at 1080 and the longer side keeps the view's
					// aspect ratio. A 1440x2960 portrait view gives 1080x2220.
					exportWidth = (int) (1080 * ((double) viewWidth / viewHeight));
				} else {
					exportWidth = 1080;
					exportHeight = (int) (1080 * ((double) viewHeight / viewWidth));
				}

				int videoBitRate = Mp4Util.videoEncodeBitRate(exportWidth, exportHeight, (int) Editor.getEditor()
						.getFrameRate());
				boolean isSpatialAudio = movie.isAudio360();
				boolean isUseSpatialAudio = true;
				// Spatial audio is kept only when the movie's own sound is exported, with no BGM
				// and no mute, and only if the source has 360 audio.
				if (bgmUri != null || isMute) {
					isUseSpatialAudio = false;
				} else {
					isUseSpatialAudio = isSpatialAudio;
				}

				Exporter.Parameters exportParam = new Exporter.Parameters(editType, startTimeUs, endTimeUs, projectType,
						filterType, bgmType, bgmUri, bgmStartTimeUs, isMute, backgroundType, backgroundColor,
						backgroundImage, videoBitRate, isUseSpatialAudio, corrections, isCutVideo(),
						getDuration() * 1000);
				Exporter.GLParameters[] glParameters = exportParam.getGlParameters();

				if (mSightOfTimeSet != null && renderer != null) {
					mSightOfTimeSet.setVerticalHeight(renderer.getVerticalHeight());
					mSightOfTimeSet.setScreenHeight(viewHeight);
					mSightOfTimeSet.setExportHeight(exportHeight);
				}
				int rendererIndex = 0;
				renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, viewHeight,
						exportHeight, 0);

				if (getWipeType() != WipeType.NONE) {
					// Index 1 holds the renderer parameters for the wipe view, and index 0 holds
					// those for the main view.
					rendererIndex = 1;
					int wipHeight = getWipeRect().height();
					renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, wipHeight,
							(wipHeight / viewHeight) * exportHeight, wipHeight);
				}

				try {
					RectF wipeRectF = null;
					Rect wipeRect = getWipeRect();
					if (wipeRect != null) {
						// A view larger than the export is scaled down by the smaller of the two
						// ratios, so the wipe keeps its shape. A 1440x2960 view exported at
						// 1080x2220 scales by 0.75. Otherwise the view pixel coordinates are used
						// unchanged.
						if (viewHeight > exportHeight || viewWidth > exportWidth) {
							float ratioTop = exportHeight / (float) viewHeight;
							float ratioWidth = exportWidth / (float) viewWidth;
							if (ratioTop < ratioWidth) {
								ratioWidth = ratioTop;
							}
							int bottom = (int) ((float) wipeRect.bottom * ratioWidth);
							int top = (int) ((float) wipeRect.top * ratioWidth);
							int right = (int) ((float) wipeRect.right * ratioWidth);
							int left = (int) ((float) wipeRect.left * ratioWidth);
							wipeRectF = new RectF(left, top, right, bottom);
						} else {
							wipeRectF = new RectF(wipeRect.left, wipeRect.top, wipeRect.right, wipeRect.bottom);
						}
					}

					float bottom = 1;
					float top = 0;
					float right = 1;
					float left = 0;
					Rect trimming = getTrimmingRect();
					if (trimming != null) {
						// The trimming rectangle becomes fractions of the view, 0..1 on each axis.
						// Without a rectangle the whole frame is used.
						bottom = trimming.bottom / (float) viewHeight;
						top = trimming.top / (float) viewHeight;
						right = trimming.right / (float) viewWidth;
						left = trimming.left / (float) viewWidth;
					}
					RectF trimmingRectF = new RectF(left, top, right, bottom);
					param = mExporter
							.export(VideoEditMainActivity.this, mMovieUri, exportWidth, exportHeight, exportParam, this,
									mSightOfTimeSet, renderer.getVerticalHeight(), getWipeType(),
									wipeRectF, movie.getQuaternionDataTable(), trimmingRectF,
									renderer.getTelopList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				int encodeWidth = movie.getVideoWidth();
				int encodeHeight = movie.getVideoHeight();
				// 2K export forces 1920x960. Otherwise the source resolution is kept.
				if (mIsEncode2K) {
					encodeWidth = 1920;
					encodeHeight = 960;
				}
				int videoBitRate = Mp4Util.videoEncodeBitRate(encodeWidth, encodeHeight, (int) Editor
						.getEditor().getFrameRate());
				boolean isSpatialAudio = movie.isAudio360();

				boolean isUseSpatialAudio = true;
				if (bgmUri != null || isMute) {
					isUseSpatialAudio = false;
				} else {
					isUseSpatialAudio = isSpatialAudio;
				}
				Exporter.Parameters exportParam = new Exporter.Parameters(editType, startTimeUs, endTimeUs, projectType,
						filterType, bgmType, bgmUri, bgmStartTimeUs, isMute, backgroundType, backgroundColor,
						backgroundImage, videoBitRate, isUseSpatialAudio, corrections, isCutVideo(),
						getVideoPlayDuration() * 1000);
				Exporter.GLParameters[] glParameters = exportParam.getGlParameters();
				int rendererIndex = 0;
				renderer.generateExportRendererParameters(projectType, glParameters, rendererIndex, displayHeight,
						encodeHeight, 0);
				try {
					param = mExporter.export(VideoEditMainActivity.this, mMovieUri, encodeWidth, encodeHeight,
							exportParam, this, null, 0, null,
							null, movie.getQuaternionDataTable(), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// mResultUri stays null if export threw or was cancelled. onPostExecute treats null as
			// a failure.
			if (param != null) {
				mResultUri = param;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress that arrives while the activity is finishing is dropped.
			if (isFinishing()) {
				return;
			}
			switch (mSaveState) {
			case EXPORTING:
				int currentPorgress = mDialog.getProgress();
				if (currentPorgress < PROGRESS_EXPORT) {
					mDialog.incrementProgressBy(values[0]);
					// Once the bar reaches PROGRESS_EXPORT, later updates are ignored until
					// progressAnalyze() switches the state to WRITING.
					if (currentPorgress + values[0] >= PROGRESS_EXPORT) {
						mSaveState = SaveState.ANALYZING;
					}
				}
				break;
			case ANALYZING:
				break;
			case WRITING:
				currentPorgress = mDialog.getProgress();
				if (currentPorgress < PROGRESS_MAX) {
					mDialog.incrementProgressBy(values[0]);
				}
				break;
			case PREPARING:
			default:
				break;
			}
		}

		@Override
		protected void onCancelled(Void aVoid) {
			super.onCancelled(aVoid);

			// Rendering is resumed before the finishing check, so it restarts even when the
			// activity is closing.
			getGLSurfaceView().onResume();
			((CalnoTorApplication) getApplication()).pauseMovieThumbnails(false);
			if (isFinishing()) {
				mSaveVideoFileTask = null;
				return;
			}
			// video state re-setting
			movieEnabled(true);

			LOG.d("***** VideoEditMainActivity.onCancelled called *****");

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// message display
			showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege), null);

			mSaveVideoFileTask = null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// When finishing, only the task reference is cleared. The dialog, the screen-on flag
			// and the GL view are left as they are.
			if (isFinishing()) {
				mSaveVideoFileTask = null;
				return;
			}

			// resume GL rendering thread
			VideoEditMainActivity.this.getGLSurfaceView().onResume();

			// Screen Off Inhibit
			VideoEditMainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Progress dialog dismiss
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			// A missing result counts as EXCEPTION_OCCUR even if failed() was never called.
			if (mResultUri == null) {
				mReason = Exporter.REASON_CODE.EXCEPTION_OCCUR;
			}

			// show message
			switch (mReason) {
			case SUCCESS:
				onFinishEncode(Activity.RESULT_OK, mResultUri);
				break;
			case UNKNOWN:
			case EXCEPTION_OCCUR:
				// message display for file save failure
				showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege), null);

				// video state re-setting
				movieEnabled(true);

				break;
			default:
				break;
			}
			mSaveVideoFileTask = null;
		}

		//----------------------
		//
		// Exporter.Listener
		//
		//----------------------

		@Override
		public void headComplete() {
			// The dialog is only changed on the UI thread, so this is posted there.
			VideoEditMainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialog.setIndeterminate(false);
				}
			});

		}

		@Override
		public void progressExport(long max, long current) {
			// Maps export progress into 0..PROGRESS_EXPORT. For example, 50 of 200 gives 22. Only
			// the increase since the last report is published, because the dialog is advanced with
			// incrementProgressBy.
			int progress = (int) ((current / (double) max) * PROGRESS_EXPORT);
			if (mPrevProgress < progress) {
				publishProgress(progress - mPrevProgress);
				mPrevProgress = progress;
			}
		}

		@Override
		public void progressAnalyze() {
			// Runs during export. onProgressUpdate reads this state to decide whether increments
			// still apply.
			mSaveState = SaveState.WRITING;
		}

		@Override
		public void progressWrite(long max, long current) {
			// Maps write progress into PROGRESS_EXPORT..PROGRESS_EXPORT + PROGRESS_WITE. Half
			// written gives 4 + 90 = 94. mPrevProgress only grows, so a repeated or lower value
			// publishes nothing.
			int progress = (int) ((current / (double) max) * PROGRESS_WITE) + PROGRESS_EXPORT;
			if (mPrevProgress < progress) {
				publishProgress(progress - mPrevProgress);
				mPrevProgress = progress;
			}
		}

		@Override
		public void complete() {
			// Publishes whatever is still missing to reach PROGRESS_MAX, however far the earlier
			// callbacks got.
			publishProgress(PROGRESS_MAX - mPrevProgress);
			mPrevProgress = PROGRESS_MAX;
		}

		@Override
		public void failed(Exporter.REASON_CODE reason) {
			mReason = reason;
		}
	}

	private enum SaveState {
		PREPARING, EXPORTING, ANALYZING, WRITING,
	}

	private SaveVideoFileTask mSaveVideoFileTask;

	// Flag for enable gesture
	private boolean mIsGestureEnabled = true;
	private float firstFocusY;
	private float firstFocusX;
	private SightPosition sight;
	private SightOfTimeSet mSightOfTimeSet;

	class SphereScaleGestureListener
			extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		private static final int PINCH_ADJUST = 5;
		private final SightPosition sight;
		private float comparePos = 0;

		SphereScaleGestureListener(SightPosition s) {
			sight = s;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Enable gesture
			if (mIsGestureEnabled) {
				// The starting span is the baseline for the first onScale delta.
				comparePos = detector.getCurrentSpan();
				firstFocusY = detector.getFocusY();
				firstFocusX = detector.getFocusX();
				return super.onScaleBegin(detector);
			}
			return false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Enable gesture
			if (mIsGestureEnabled) {
				float span = detector.getCurrentSpan();

				// The change in finger span is divided by PINCH_ADJUST and negated. Spreading
				// fingers by 50 px gives -10. The baseline moves only when a renderer consumed the
				// step.
				float scaleFactor = (span - comparePos) / PINCH_ADJUST * -1;
				if (renderer != null) {
					renderer.onScale(0, scaleFactor);
					comparePos = span;
				}
				return super.onScale(detector);
			}
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Enable gesture
			if (mIsGestureEnabled) {
				// Resets the baseline so the next pinch starts from its own span.
				comparePos = 0;
				super.onScaleEnd(detector);
			}
		}
	}

	class SphereGestureListener implements GestureDetector.OnGestureListener {
		private float screenSize = 1;
		private final SightPosition sight;
		boolean isDown = false;

		SphereGestureListener(SightPosition s) {
			sight = s;
		}

		public void setGestureModifier(float display_scale) {
			screenSize = display_scale;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			isDown = false;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
								float dy) {
			// Enable gesture
			if (mIsGestureEnabled) {
				if (renderer != null) {
					// Only the first scroll after a down starts a drag, because isDown is cleared
					// below.
					if (isDown && getState() instanceof EditState.OnRendererDragMove) {
						EditState.OnRendererDragMove onDrag = (EditState.OnRendererDragMove) getState();
						onDrag.onRendererScrollBegin(VideoEditMainActivity.this, renderer);
					}
					renderer.onScroll(0, dx, dy, screenSize);
				}
			}
			isDown = false;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			isDown = false;
			EditState state = getState();
			// Long press is passed on only in states that accept object taps.
			if (state instanceof EditState.ObjectTappable) {
				((EditState.ObjectTappable) state)
						.longTapped((StateContext) getActivity(), null);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// Enable gesture
			if (mIsGestureEnabled) {
				if (renderer != null) {
					renderer.onFling(0, vx, vy, screenSize);
				}
			}
			isDown = false;
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			isDown = true;
			if (mIsGestureEnabled) {
				if (renderer != null) {
					// A new touch stops any fling that is still running.
					renderer.stopFling();
				}
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// Do nothing

		}

	}

	private Uri mMovieUri;

	/**
	 * Seeks to the current position after a short delay.
	 */
	public static class PauseEnforcer extends AsyncTask<Void, Void, Void> {
		private final static int DELAY_TIME_MSEC = 75;

		private final VideoEditMainActivity mActivity;

		public PauseEnforcer(VideoEditMainActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			MovieEquirectangular movie = mActivity.getMovie();
			try {
				// Waits DELAY_TIME_MSEC before seeking to the current position. Interruption only
				// cuts the wait short.
				Thread.sleep(DELAY_TIME_MSEC);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (movie != null) {
				movie.seekTo(movie.getCurrentPosition());
			}
			return null;
		}
	}

	/**
	 * Plays the movie muted for a short time, then pauses it, seeks back and restores the sound source.
	 */
	private static class DisplayEnforcer extends AsyncTask<Void, Void, Void> {
		private final static int DELAY_TIME_MSEC = 40;

		private final VideoEditMainActivity mActivity;

		public DisplayEnforcer(VideoEditMainActivity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {

			MovieEquirectangular movie = mActivity.getMovie();
			// The sound type is saved first so it can be restored after the muted playback.
			MovieEquirectangular.SoundType soundType = movie.getSoundSourceType();

			// audio mute
			movie.setAllMute();

			//start
			movie.start();
			try {
				Thread.sleep(DELAY_TIME_MSEC);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (movie.isPlaying()) {
				movie.pause();
				// Seeks back by the same DELAY_TIME_MSEC that was played, to return near the
				// starting frame.
				movie.seekTo(movie.getCurrentPosition() - DELAY_TIME_MSEC);
			}

			// Restored whether or not the movie was still playing.
			movie.setSoundSourceType(soundType);
			return null;
		}
	}

	private int displayHeight;
	private boolean isShrinkRootView;

	public void preFinishEncode() {
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Editable getEditable() {
		return this;
	}

}
