/*
 * Receives a movie from the launching intent and prepares it for VideoEditMainActivity. It first
 * checks that any earlier edit session the intent names still has its file, and may first convert
 * a dual-fisheye movie. It then builds thumbnails and forwards the intent to the editor. Control
 * runs onCreate, then optionally DualFish2EquiAsyncTask and its OK dialog, then asyncPreparation,
 * then startAndFinish. Each step rewrites the shared fields mMovieUri and mReceivedIntent before
 * the next step reads them. onDestroy dismisses the progress dialog and cancels whichever
 * background task is still held.
 */
package com.pelvilia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.activity.CalnoTorBaseActivity;
import com.calnotor.view.SeamlessProgressDialog;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editor;
import com.pelvilia.utils.DualFish2EquiAsyncTask;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.utils.ToolBarUtil;

import java.io.File;
import java.io.IOException;

public class SelectTypeActivity extends CalnoTorBaseActivity {
	// 定数変数
	private static final String TAG = "SelectTypeActivity";
	/**
	 * Delay in milliseconds, the unit postDelayed takes, between starting the editor and finishing
	 * this screen.
	 */
	private static final int TIME_WAIT_INTERVAL = 1000;
	// メンバー変数
	private Handler mHandler = new Handler();
	/**
	 * Copy of the launching intent. After onCreate it targets VideoEditMainActivity and is the
	 * intent finally started, so the movie URI and edit type are written into it.
	 */
	private Intent mReceivedIntent;
	private String mReceivedAction;
	/**
	 * Movie to prepare. A successful dual-fisheye conversion replaces it with the converted URI.
	 * When it is null, thumbnail preparation is skipped.
	 */
	private Uri mMovieUri;
	private SeamlessProgressDialog mProgressDialog;
	/**
	 * Held only while the conversion runs, so onDestroy can cancel it. Every callback sets it back
	 * to null.
	 */
	private DualFish2EquiAsyncTask mDualFish2EquiAsyncTask;
	/**
	 * Same pattern for the thumbnail task: set while it runs and cleared in its post-execute and
	 * cancel callbacks.
	 */
	private AsyncTask<Uri, Void, Void> mThumbnailAsyncTask;
	private EditType mEditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, String.format("onCreate() %d", getTaskId()));
		super.onCreate(savedInstanceState);

		// 画面反映
		setContentView(R.layout.tpv_activity_select_type);

		//ツールバーの設定
		Toolbar mToolbar = (Toolbar) findViewById(R.id.edit_tool_bar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 戻るボタン表示
		ToolBarUtil.initTitleBar(this);
		// The toolbar is set up as the action bar but hidden here. It is still passed to
		// setVirticalCenterLayout at the end of onCreate.
		mToolbar.setVisibility(View.GONE);
		//Intentから値を取得する
		mReceivedIntent = new Intent(this.getIntent());
		if (mReceivedIntent != null) {
			// Intentからファイル情報を取り出す
			mReceivedAction = mReceivedIntent.getAction();
			// A share intent carries the movie in EXTRA_STREAM. Any other action, including no
			// action, is read from the data URI.
			if (mReceivedAction != null && mReceivedAction.equals(Intent.ACTION_SEND)) {
				mMovieUri = mReceivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			} else {
				mMovieUri = mReceivedIntent.getData();
			}
			//画面タイプの書き換え
			mReceivedIntent.setClass(getApplicationContext(), VideoEditMainActivity.class);
			//FORWARD_RESULTが指定されていなければ、フラグをFORWARD_RESULTのみに置き換える
			if (false == ((mReceivedIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
				mReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}

			// 以前に編集していたデータがある場合には、そのデータが残っているか確認する
			String entryId = mReceivedIntent.getStringExtra("MediaEditEntry");
			// A MediaEditEntry extra means an edit was left unfinished. Both its DB row and one of
			// its files must still exist before it is reopened.
			if( entryId != null ) {
				// entryIdが設定されている場合は、以前edit途中なので、そのmedia情報が生きているか確認する
				MediaEditEntry entry = MediaEditEntryDbAdapter.getInstance(this.getApplicationContext()).select(entryId);
				// 編集途中のデータが存在しない場合は、finish()して終了する
				if( entry == null ) {
					finish();
					return;
				}
				// entry内のファイル存在を確認し、編集途中のデータが無ければ、editデータ情報もdbから消す。
				File movieFIle = null;
				// The file checked is the first non-null of noDecoFilePath, origFilePath and
				// exportedFilePath. For example, with only exportedFilePath set, that file alone
				// decides whether the entry survives.
				if (entry.noDecoFilePath != null) {
					movieFIle = new File(entry.noDecoFilePath);
				} else if( entry.origFilePath != null ){
					movieFIle = new File(entry.origFilePath);
				} else if ( entry.exportedFilePath != null ) {
					movieFIle = new File(entry.exportedFilePath);
				}
				// ACTIVITY_RESULT_DELETED is returned even when deleting the files throws.
				if( movieFIle == null || movieFIle.exists() == false ) {
					try {
						entry.deleteAllFile(this);
						MediaEditEntryDbAdapter.getInstance(this).delete(entry);
					} catch (IOException e) {
						e.printStackTrace();
					}
					//処理を終了する
					setResult(VideoEditMainActivity.ACTIVITY_RESULT_DELETED);
					finish();
					return;
				}
			}


			// 魚眼変換が必要かどうかを判断する
			MovieExtractor.MovieType type = (MovieExtractor.MovieType) mReceivedIntent.getSerializableExtra(MovieExtractor.MovieType.class.getName());
			// A missing extra or any other movie type skips conversion and goes straight to
			// thumbnail preparation.
			if (type != null && type == MovieExtractor.MovieType.DUAL_FISH) {
				// 1. 魚眼変換処理をする（変換後のuriをmMovieUriに入れる）
				mDualFish2EquiAsyncTask = new DualFish2EquiAsyncTask(this) {
					@Override
					protected void onPostExecute(final Uri result) {
						super.onPostExecute(result);

						// 終了通知
						if (result != null) {
							showOkDialog(LocalizationUtil.getLocalizedResource(R.string.video_finish_converting), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The converted URI goes back into the same place it was read
									// from, EXTRA_STREAM for a share and the data URI otherwise,
									// so the editor opens the converted movie.
									mMovieUri = result;
									if (mReceivedAction != null && mReceivedAction.equals(Intent.ACTION_SEND)) {
										mReceivedIntent.putExtra(Intent.EXTRA_STREAM,mMovieUri);
									} else {
										mReceivedIntent.setData(mMovieUri);
									}
									// 2. Editorにmediaのthumnailを保持させる
									asyncPreparation();
								}
							});
						} else {
							showOkDialog(LocalizationUtil.getLocalizedResource(R.string.video_error_converting), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
						// Cleared on every outcome, so onDestroy does not try to cancel a task
						// that has already ended.
						mDualFish2EquiAsyncTask = null;
					}

					@Override
					protected void onCancelled() {
						super.onCancelled();
						Log.d(TAG, "DualFish2EquiAsyncTask.onCancelled()");

						/* キャンセル通知 */
						showOkDialog(LocalizationUtil.getLocalizedResource(R.string.video_cancel_converting), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

						mDualFish2EquiAsyncTask = null;
					}
				};
				mDualFish2EquiAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMovieUri);
			} else {
				// 2. Editorにmediaのthumnailを保持させる
				asyncPreparation();
			}
		}
		ToolBarUtil.setVirticalCenterLayout(mToolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.tpv_menu_edit_next, menu);
		return true;
	}

	private void asyncPreparation() {
		// With no URI there is nothing to thumbnail, so the editor opens at once.
		if( mMovieUri == null ) {
			startAndFinish();
			return;
		}
		mThumbnailAsyncTask = new AsyncTask<Uri, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// プログレス設定
				if( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
				}
				// The check above dismisses any dialog left from an earlier call before the field
				// is replaced. The new dialog is not cancelable, which keeps the user here until
				// preparation ends.
				mProgressDialog = new SeamlessProgressDialog(SelectTypeActivity.this);
				mProgressDialog.setCancelable(false);
				// 表示
				mProgressDialog.show();
			}

			@Override
			protected Void doInBackground(Uri... uris) {
				if( uris.length > 0 && uris[0] != null ) {
					// movieのサムネイルを作成する
					CalnoTorApplication application = (CalnoTorApplication)SelectTypeActivity.this.getApplication();
					// Runs off the UI thread. The application object computes the thumbnails,
					// frame rate and duration, and the last two are copied into the shared Editor
					// for the next screen.
					application.createMovieThumbnails(uris[0], 0, 0, 24);
					// editorにフレームレートとdurationを設定しておく
					Editor.getEditor().setFrameRate(application.getMovieFrameRate());
					Editor.getEditor().setDuration(application.getMovieDuration());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// If the screen is already finishing, the editor is not started.
				if( isFinishing() ) {
					mThumbnailAsyncTask = null;
					return;
				}
				startAndFinish();

				mThumbnailAsyncTask = null;
			}

			@Override
			protected void onCancelled(Void result) {
				super.onCancelled(result);
				mThumbnailAsyncTask = null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMovieUri);
	}
	private void startAndFinish() {
			// The edit type is always CROP. It reaches the editor as a serializable extra keyed by
			// the EditType class name.
			mEditType = EditType.CROP;
			/* 切替先へ遷移 */
			mReceivedIntent.putExtra(EditType.class.getName(), mEditType);
			// The editor starts first, and this screen finishes TIME_WAIT_INTERVAL (1000 ms)
			// later. overridePendingTransition(0, 0) suppresses the closing animation.
			startActivity(mReceivedIntent);

			// 少し遅らせてから画面遷移
			mHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							/* タイプ選択画面はバックスタックから削除する */
							overridePendingTransition(0, 0);
							finish();
						}
					}, TIME_WAIT_INTERVAL);
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, String.format("onDestroy() %d", getTaskId()));
		if( mProgressDialog != null && mProgressDialog.isShowing() ) {
			mProgressDialog.dismiss();
		}
		// The conversion task is stopped through its own cancel(), while the thumbnail task is a
		// plain AsyncTask cancelled with interruption allowed.
		if( mDualFish2EquiAsyncTask != null ){
			mDualFish2EquiAsyncTask.cancel();
			mDualFish2EquiAsyncTask = null;
		}
		if( mThumbnailAsyncTask != null ) {
			mThumbnailAsyncTask.cancel(true);
			mThumbnailAsyncTask = null;
		}

		super.onDestroy();
	}
	private void showOkDialog(int message, DialogInterface.OnClickListener listener) {
		// No dialog is built once the screen is finishing. Its listener then never runs, so that
		// callback path ends here.
		if(isFinishing()){
			return;
		}
		new AlertDialog.Builder(SelectTypeActivity.this)
				.setMessage(getString(message))
				.setCancelable(false)
				.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), listener)
				.create()
				.show();
	}
}
