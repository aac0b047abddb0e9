/*
 * Runs a loop around a Mirarel media picker. Creating the activity opens the picker, and each
 * picker result routes the chosen item to photo editing, video type selection or a timelapse list,
 * all started for result. When one of those screens returns, the picker reopens with the last
 * selection, directory and scroll position restored. Cancelling the picker or pressing back
 * finishes the activity with RESULT_OK. The picker's select mode is stored in shared preferences,
 * so it survives restarts.
 */
package com.calnotor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mirarel.Mirarel;
import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.ui.PhotoSelectionActivity;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.view.SelectedImage;
import com.calnotor.view.ThumbnailGridAdapter;
import com.pelvilia.activity.SelectTypeActivity;
import com.pelvilia.utils.MovieExtractor;
import com.calnotor.utils.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartActivity extends CalnoTorBaseActivity {

	/** 作成時間 */
	public static final String EXTRA_CREATE_IMAGE_TIME = "create_image_time";

	/** 選択時間 */
	public static final String EXTRA_SELECT_IMAGE_TIME = "select_image_time";

	private static final Logger LOG = new Logger(StartActivity.class.getSimpleName());
	/**
	 * Last selection, null until the picker or the timelapse list returns one; it is passed back
	 * into the picker so those items are reselected.
	 */
	private List<Uri> mSelected = null;
	private String mResumeDirectory = "";
	/**
	 * This position and the offset below are copied from each successful picker result and handed
	 * back when the picker reopens.
	 */
	private int mResumeFirstVisiblePosition = 0;
	private int mResumeFirstVisiblePositionOfset = 0;

	/** 編集メイン用リクエストコード */
	public static final int REQUEST_EDIT_IMAGE = 102;
	/** 画像選択用リクエストコード */
	public static final int REQUEST_SELECT_IMAGE = 101;

	/** タイムラプス編集用 */
	public static final int REQUEST_TIMELAPSE = 100;

	/** チュートリアル用のリクエストコード */
	public static final int REQUEST_TUTORIAL = 103;

	public static final int REQUEST_EDIT_VIDEO = 104;

	/**
	 * Timelapse rate, 5 by default, sent to TimelapseListActivity and replaced by whatever
	 * "timelapse_list_fps" value it returns.
	 */
	private int mTimelapseFps = 5;

	/** モード選択 */
	private static final String SELECT_MODE_EDIT_IMAGE = "EditImageSelectMode";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.i("onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// The first launch has no selection or directory to resume, but the stored select mode is
		// still applied.
		startToSelectImage(null, "", 0, 0,
				StartActivity.getTimelineSelectMode(this, REQUEST_SELECT_IMAGE), REQUEST_SELECT_IMAGE);
	}

	@Override
	protected void onDestroy() {
		LOG.i("onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		LOG.i("onResume()");
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LOG.i(String.format("onKeyDown(keyCode:%d, event:%s)", keyCode, event));
		// Back finishes with RESULT_OK and consumes nothing further, bypassing the superclass
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.i(String.format("onActivityResult(request:%d, result:%d)", requestCode, resultCode));
		switch (requestCode) {
		// All three downstream screens land here; the picker reopens whatever their result code,
		// including cancel.
		case REQUEST_TIMELAPSE:
		case REQUEST_EDIT_IMAGE:
		case REQUEST_EDIT_VIDEO:
			if (data != null && data.hasExtra("timelapse_list_fps")) {
				mTimelapseFps = data.getIntExtra("timelapse_list_fps", 5);
			}
			// A returned timelapse list replaces mSelected with file URIs built from each image
			// path, so the reopened picker reselects those files.
			if (data != null && data.hasExtra("timelapse_list")) {
				ArrayList<SelectedImage> list =
						data.getParcelableArrayListExtra("timelapse_list");
				if (list != null) {
					mSelected = new ArrayList<Uri>();
					for (SelectedImage image : list) {
						mSelected.add(Uri.fromFile(new File(image.getFilePath())));
					}
				}
			}
			startToSelectImage(mSelected, mResumeDirectory, mResumeFirstVisiblePosition,
					mResumeFirstVisiblePositionOfset,
					StartActivity.getTimelineSelectMode(this, REQUEST_SELECT_IMAGE), REQUEST_SELECT_IMAGE);
			break;
		case REQUEST_SELECT_IMAGE:
			// Runs for every picker result, whether OK or cancelled.
			ThumbnailGridAdapter.cancel();
			if (resultCode == Activity.RESULT_OK) {
				// The directory and scroll state are saved here so later reopenings return to the
				// same place.
				mSelected = Mirarel.obtainResult(data);
				mResumeDirectory = Mirarel.obtainResultDirectory(data);
				mResumeFirstVisiblePosition = Mirarel.obtainFirstVisiblePosition(data);
				mResumeFirstVisiblePositionOfset = data.getIntExtra(PhotoSelectionActivity.EXTRA_RESULT_FIRST_VISIBLE_POSITION_OFSET, 0);
				// Persists the select mode the user left the picker in, which
				// getTimelineSelectMode reads on the next open.
				StartActivity.setTimelineSelectMode(this, requestCode, data.getIntExtra(PhotoSelectionActivity.EXTRA_RESULT_IMAGE_SELECT_MODE, 0));

				// The case labels route 0 to photo editing, 1 to video and 2 to timelapse; a
				// missing extra gives -1, which takes the default branch and starts nothing.
				switch(data.getIntExtra(ImageSelectActivity.ARGS_EDIT_TYPE, -1)) {
					//Edit
					case 0:
						// Only the first selected URI is considered.
						Uri maybeDualFisheyeImageUri = mSelected.get(0);
						// An ineligible image shows a message and reopens the picker with the same
						// state instead of opening the editor.
						if (com.calnotor.utils.UriUtil.isImageEligible(this, maybeDualFisheyeImageUri)) {
							Intent intent = new Intent(getApplicationContext(), EditMainActivity.class);
							intent.setData(maybeDualFisheyeImageUri);
							long startTime  = System.currentTimeMillis();
							intent.putExtra(StartActivity.EXTRA_SELECT_IMAGE_TIME, startTime);
							startActivityForResult(intent, REQUEST_EDIT_IMAGE);
						} else {
							Toast.makeText(this, getString(LocalizationUtil.
											getLocalizedResource(R.string.select_panorama_photo)),
											Toast.LENGTH_LONG).show();
							 startToSelectImage(mSelected, mResumeDirectory,
									mResumeFirstVisiblePosition, mResumeFirstVisiblePositionOfset,
									StartActivity.getTimelineSelectMode(this, requestCode), requestCode);
						}
						break;
					//Video
					case 1:
						MovieExtractor.MovieType movieType = null;
						try {
							Uri movieUri = mSelected.get(0);
							movieType = new MovieExtractor(this, movieUri).getMovieType();
							// Only equirectangular and dual-fisheye movies continue;
							// DUAL_FISH_TOO_LARGE gets its own size message, and every other type
							// gets the generic panorama message.
							if (movieType != MovieExtractor.MovieType.EQUIRECTANGULAR &&
									movieType != MovieExtractor.MovieType.DUAL_FISH) {
								int resId = movieType == MovieExtractor.MovieType.DUAL_FISH_TOO_LARGE ?
										LocalizationUtil.getLocalizedResource(R.string.video_too_large_to_edit) :
										LocalizationUtil.getLocalizedResource(R.string.select_panorama_photo);
								Toast.makeText(this, getString(resId), Toast.LENGTH_LONG).show();
								startToSelectImage(mSelected, mResumeDirectory,
										mResumeFirstVisiblePosition,
										mResumeFirstVisiblePositionOfset,
										StartActivity.getTimelineSelectMode(this, requestCode), requestCode);
							} else {
								Intent intent = new Intent(getApplicationContext(), SelectTypeActivity.class);
								intent.setData(movieUri);
								// The movie type extra is attached only for dual fisheye, so
								// equirectangular movies arrive without it.
								if (movieType == MovieExtractor.MovieType.DUAL_FISH) {
									intent.putExtra(MovieExtractor.MovieType.class.getName(), movieType);
								}
								long startTime  = System.currentTimeMillis();
								intent.putExtra(StartActivity.EXTRA_SELECT_IMAGE_TIME, startTime);
								startActivityForResult(intent, REQUEST_EDIT_VIDEO);
							}
						} catch (IllegalArgumentException e) {
							// An IllegalArgumentException while extracting the path or type is
							// handled like an unsupported file: message, then the picker reopens.
							LOG.w(e.getMessage(), e);
							Toast.makeText(this, getString(LocalizationUtil.
													getLocalizedResource(R.string.select_panorama_photo)),
											Toast.LENGTH_LONG).show();
							startToSelectImage(mSelected, mResumeDirectory,
									mResumeFirstVisiblePosition, mResumeFirstVisiblePositionOfset,
									StartActivity.getTimelineSelectMode(this, requestCode), requestCode);
						}
						break;
					//Timelapse
					case 2:
						// Passes the picker's selected list straight through together with the
						// current timelapse rate.
						Intent intent = new Intent(getApplicationContext(), TimelapseListActivity.class);
						intent.putExtra("timelapse_list_fps", mTimelapseFps);
						intent.putParcelableArrayListExtra("timelapse_list", data.getParcelableArrayListExtra(ImageSelectActivity.ARGS_SELECTED_IMAGE_LIST));
						startActivityForResult(intent, REQUEST_TIMELAPSE);
						break;
					default:
						break;
				}//switch

			} else {
				// A cancelled picker ends the whole activity.
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only REQUEST_SELECT_IMAGE has a stored mode; any other code, or an unset preference, gives
	 * 0.
	 */
	public static int getTimelineSelectMode(Context context, int code) {
		LOG.i(String.format("getTimelineSelectMode(context:%s, requestCode:%d)", context, code));

		int mode = 0;
		SharedPreferences prefs = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
		if(code == REQUEST_SELECT_IMAGE ) {
			mode = prefs.getInt(SELECT_MODE_EDIT_IMAGE,0);
		}
		LOG.i(String.format("getTimelineSelectMode(code:%d) mode:%d", code, mode));
		return mode;
	}

	/**
	 * For codes other than REQUEST_SELECT_IMAGE nothing is written, though an empty commit still
	 * happens.
	 */
	public static void setTimelineSelectMode(Context context, int code, int mode) {
		LOG.i(String.format("setTimelineSelectMode(code:%d, mode:%d)", code, mode));
		SharedPreferences prefs = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEdit = prefs.edit();
		if(code == REQUEST_SELECT_IMAGE ) {
			spEdit.putInt(SELECT_MODE_EDIT_IMAGE, mode);
		}
		// commit writes synchronously, so the mode is stored before the picker reopens.
		spEdit.commit();
	}

	private void startToSelectImage(List<Uri> saved, String directory, int position, int positionOfset, int mode, int requestCode) {
		LOG.i(String.format(
				"startToSelectImage(selectedImage:%s, Directory:%s, VisiblePosition:%d, PositionOfset:%d, mode:%d, request:%d)",
				saved, directory, position, positionOfset, mode, requestCode));

		/**
		 * 最初に表示するディレクトリの決定。
		 */
		String defaultDirectory = null;
		// The picker starts in the folder containing the first selected file, unless the
		// all-photos album is being resumed or nothing is selected, in which case defaultDirectory
		// stays null.
		if (null != saved && !Album.ALBUM_ID_ALL.equals(directory) && 0 < saved.size()) {
			File file = new File(saved.get(0).getPath());
			defaultDirectory = file.getParentFile().getAbsolutePath();
		}

		// Limits the picker to JPEG and MP4, uses ImageSelectActivity as its screen, disables
		// camera capture and locks portrait orientation; the result returns through
		// onActivityResult with the given request code.
		Mirarel.from(this).choose(MimeType.of(MimeType.JPEG, MimeType.MP4))
				.photoSelectionActivityClass(ImageSelectActivity.class)
				.count(0, 1)
				.resume(saved, directory, position, positionOfset, mode)
				.capture(false)
				.bindCountViewWith(android.R.color.white, R.color.l_background_count)
				.enableSelectedView(false)
				.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				.defaultDirectory(defaultDirectory)
				.forResult(requestCode);
	}
}
