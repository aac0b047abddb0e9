/*
 * Fills grid cells with thumbnails for image and video items, with a check mark for the start or
 * selected item and a disabled overlay for items that cannot be selected. getView first looks for
 * a thumbnail file and bitmap in static caches; on a miss it queues a MakeThumbnailTask in one
 * static scheduler. The scheduler runs on the main looper in short batches, shows thumbnails
 * already stored in the database at once, and starts at most one background generation at a time.
 * Generation writes a 256x256 snapshot to the cache directory, records it in ImageDBAdapter, and
 * the task's listener then removes the task and wakes the scheduler. All caches are static and
 * shared by every adapter instance, and cancel() clears them.
 */
package com.calnotor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnevo.view.TimelineListRow;
import com.calnotor.CalnoTorApplication;
import com.calnotor.R;
import com.calnotor.activity.ImageSelectActivity;
import com.calnotor.utils.ImageDBAdapter;
import com.calnotor.utils.SphereSnapShot;
import com.calnotor.utils.UriUtil;
import com.pelvilia.utils.MovieSphereSnapShot;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ThumbnailGridAdapter extends ArrayAdapter<TimelineListRow.Media> {

	private static final String TAG = "ThumbnailGridAdapter";

	/**
	 * Most tasks one scheduler pass may show or start before it yields; see mSetThumbnail.
	 */
	private static final int TASK_COUNT = 50;

	/**
	 * Check mark drawables, loaded on first use in getView and shared by all instances.
	 */
	private static Drawable mBitmapCheck;
	private static Drawable mBitmapCheckStart;

	/**
	 * Decoded bitmaps keyed by thumbnail file path, not by source media path.
	 */
	static LruCache<String, Bitmap> mBitmapCache;


	public ThumbnailGridAdapter(Context context, int resource, List<TimelineListRow.Media> objects) {
		super(context, resource, objects);


		// Created only when null, so a later adapter reuses the existing cache; after cancel() the
		// next adapter creates a new one.
		if (mBitmapCache == null) {
			// sizeOf is not overridden here, so the capacity of 21 counts entries: putting a 22nd
			// bitmap evicts the least recently used one.
			mBitmapCache = new LruCache<String, Bitmap>(7 * 3);
		}
	}

	/**
	 * Clears the queued and running task maps, the path-to-thumbnail map, the drawables and the
	 * bitmap cache for all adapters. AsyncTasks already started are not cancelled here; only the
	 * maps that track them are cleared.
	 */
	public static void cancel() {
		Log.d(TAG, "cancel()");
		mMakeThumbnailTaskScheduler.cancel();
		mThumnailMap.clear();

		mBitmapCheckStart = null;
		mBitmapCheck = null;

		mBitmapCache = null;
	}

	/**
	 * Looks in mThumnailMap first, then in the database. A database hit is cached only if the file
	 * still exists, so a deleted thumbnail returns null and is generated again. Called on the UI
	 * thread (existThumbnail, execTask) and on a worker thread (doInBackground).
	 */
	private File getThumbnailFilePath(String filepath) {
		// キャッシュヒット
		File f = mThumnailMap.get(filepath);
		if (f != null) {
			return f;
		}

		// サムネイルDBからサムネイル画像ファイルパスを取得
		ImageDBAdapter imageDB = ImageDBAdapter.getInstance(getContext());
		ImageDBAdapter.Image image = imageDB.select(filepath, null);
		if (image == null) {
			return null;
		}

		f = new File(image.mThumbFilepath);
		if (f.exists()) {
			mThumnailMap.put(filepath, f);
			return f;
		}

		return null;

	}

	/**
	 * メモリキャッシュから画像を読み込む。
	 * キャッシュに存在しなければファイルから読み込む
	 */

	Bitmap getBitmapFromMemCache(String filepath) {
		Bitmap bitmap = mBitmapCache.get(filepath);
		if (bitmap == null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which halves each
			// cached bitmap.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(filepath, options);
			// A missing or unreadable file decodes to null and nothing is cached, so a later call
			// tries to decode it again.
			if (bitmap == null) {
				return null;
			}

			mBitmapCache.put(filepath, bitmap);
		}
		return bitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row = convertView;

		if (row == null) {
			row = inflate.inflate(R.layout.adapter_thumbnail_grid_item, null);
		} else {
			// A recycled row still shows its previous item's image; clearing it avoids a wrong
			// thumbnail while the new one loads.
			ImageView thumNail = (ImageView) row.findViewById(R.id.thumbnail_grid_image);
			thumNail.setImageBitmap(null);
		}

		TimelineListRow.Media media = getItem(position);
		row.setTag(R.id.thumbnail_grid_image, media.getFilePath());
		boolean isVideo = media instanceof TimelineListRow.Video;

		if (isVideo) {
			row.findViewById(R.id.thumbnail_video_info).setVisibility(View.VISIBLE);
			TimelineListRow.Video tlvideo = (TimelineListRow.Video) media;
			TextView tv = (TextView) row.findViewById(R.id.video_duration);
			// The play time goes into Date as milliseconds, and only minutes and seconds are
			// printed, so no hours are shown.
			Date date = new Date(tlvideo.getVideoPlayTime());
			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			tv.setText(sdf.format(date));
		} else {
			row.findViewById(R.id.thumbnail_video_info).setVisibility(View.GONE);
		}
		WeakReference<View> weak_row = new WeakReference<View>(row);
		boolean canSelect = true;
		// Selectability is checked only inside ImageSelectActivity; in any other context
		// disable_view keeps its inflated state.
		if (getContext() instanceof ImageSelectActivity) {
			ImageSelectActivity activity = (ImageSelectActivity) getContext();

			if (isVideo) {
				if (!activity.canSelectVideo((TimelineListRow.Video) media)) {
					canSelect = false;
				}
			} else {
				// Media that is neither a Video nor an Image stays selectable.
				if (media instanceof TimelineListRow.Image) {
					if (!activity.canSelectImage()) {
						canSelect = false;
					}
				}
			}


			View disableView = row.findViewById(R.id.disable_view);
			if (canSelect) {
				disableView.setVisibility(View.GONE);
			} else {
				disableView.setVisibility(View.VISIBLE);
			}
		}
		// サムネイル
		Bitmap bitmap = null;
		// Only the in-memory map is checked here, so getView never queries the database. On a miss
		// a task is queued even if the database has a thumbnail; the scheduler then finds it and
		// shows it without generating.
		File f = mThumnailMap.get(media.getFilePath());
		if (f != null) {
			bitmap = getBitmapFromMemCache(f.getAbsolutePath());
		}
		if (bitmap != null) {
			setThumbnailImage(row, bitmap);
		} else {
			// 未処理タスクに追加
			MakeThumbnailTask makeThumbnailTask = new MakeThumbnailTask(media.getFilePath(), row);
			// Rows for the same path are merged or replaced by add, so one task serves each path.
			mMakeThumbnailTaskScheduler.add(makeThumbnailTask);
		}

		RelativeLayout select_layout = (RelativeLayout) row.findViewById(R.id.selected_view);
		// This is overwritten by the branches below; a row that is neither start nor selected ends
		// with it GONE.
		select_layout.setVisibility(View.VISIBLE); // 透明部分
		// The start mark takes precedence when an item is both start and selected.
		if (media.isStart()) {
			select_layout.setVisibility(View.VISIBLE);
			ImageView checkView = (ImageView) row.findViewById(R.id.check_button);
			if (mBitmapCheckStart == null) {
				mBitmapCheckStart = getContext().getResources().getDrawable(R.mipmap.check_btn_start);
			}
			checkView.setImageDrawable(mBitmapCheckStart);
		} else if (media.isSelect()) {
			select_layout.setVisibility(View.VISIBLE);
			ImageView checkView = (ImageView) row.findViewById(R.id.check_button);
			if (mBitmapCheck == null) {

				mBitmapCheck = getContext().getResources().getDrawable(R.mipmap.check_button);
			}
			checkView.setImageDrawable(mBitmapCheck);
		} else {
			select_layout.setVisibility(View.GONE);
		}

		return row;
	}

	/**
	 * Hides the progress indicator, then sets the image. Called from getView and execPost, so it
	 * must run on the UI thread.
	 */
	private static void setThumbnailImage(View row, Bitmap bitmap) {
		ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail_grid_image);
		View progressBar = row.findViewById(R.id.thumbnail_progressBar);
		progressBar.setVisibility(View.GONE);
		thumbnail.setImageBitmap(bitmap);
	}

	// サムネイル生成待ちタスク管理
	static MakeThumbnailTaskManager mMakeThumbnailTaskScheduler = new MakeThumbnailTaskManager();

	/**
	 * 未処理のサムネイル生成タスク
	 *
	 */
	static class MakeThumbnailTaskManager {
		// 未処理タスク一覧
		Map<String, MakeThumbnailTask> mTaskList;

		// 実行中タスク一覧
		Map<String, MakeThumbnailTask> mExecTaskList;

		/**
		 * Bound to the main looper, so scheduler passes run on the UI thread whatever thread calls
		 * add.
		 */
		private final Handler mHandler;
		/**
		 * The LinkedHashMap keeps pending tasks in queue order. The HashMap holds the running
		 * generation, at most one as the scheduler starts it.
		 */
		MakeThumbnailTaskManager() {
			// 未処理タスク一覧
			mTaskList = new LinkedHashMap<String, MakeThumbnailTask>();

			// 実行中タスク一覧
			mExecTaskList = new HashMap<String, MakeThumbnailTask>();

			mHandler  = new Handler(Looper.getMainLooper());
		}


		void cancel() {
			mTaskList.clear();
			mExecTaskList.clear();
		}

		/**
		 * Keyed by source path. A pending task for the same path is dropped and the new one queued
		 * at the end. If a task for the path is already running, the new rows and listener are
		 * merged into it, so a single generation fills every row.
		 */
		void add(MakeThumbnailTask task) {
			String filepath = task.mImageFilepath;

			synchronized(mTaskList) {
				// 既に未処理タスクにあれば削除
				MakeThumbnailTask saveTask = mTaskList.get(filepath);
				if (saveTask != null) {
					mTaskList.remove(filepath);
				}

				// 完了リスナー登録
				task.mListener = new MakeThumbnailTaskListener() {

					public void onFinish(String filepath) {
						synchronized (mTaskList) {
							mTaskList.remove(filepath);
						}
						mExecTaskList.remove(filepath);
						launchSetThumbnail();
					}

					public void onCanceled(String filepath) {
						synchronized(mTaskList) {
							mTaskList.remove(filepath);
						}
						mExecTaskList.remove(filepath);
						launchSetThumbnail();
					}

				};

				// 既に実行中のタスクに存在するか？
				MakeThumbnailTask execTask = mExecTaskList.get(filepath);
				if (execTask != null) {
					execTask.update(task);
				}
				else {
					// 実行タスクにない場合は未処理タスクに追加
					mTaskList.put(filepath, task);
				}
			}

		    launchSetThumbnail();
		}

		/**
		 * サムネイル生成,表示処理を起動する
		 */
		Runnable mExecSetThumbnail;
		/**
		 * A non-null mExecSetThumbnail means a pass is posted or pending, so at most one scheduler
		 * chain is alive. Only a pass that finds nothing pending clears it.
		 */
		void launchSetThumbnail() {
		    if (mExecSetThumbnail == null) {
		        mExecSetThumbnail = mSetThumbnail;
		        mHandler.post(mExecSetThumbnail);
		    }
		}

		/**
		 * Delay in milliseconds between passes while tasks remain.
		 */
		final long EXEC_TERM = 100;
		long mLastExecTime = 0;
		/**
		 * サムネイル生成,表示処理を実施
		 */
		final Runnable mSetThumbnail = new Runnable(){
		    public void run() {

		        if (mTaskList.size() == 0) {
		            mExecSetThumbnail = null;
		            return;
		        }

		        long time = System.currentTimeMillis();

		        // Copying to an array lets the loop remove entries from mTaskList without
		        // disturbing the iteration.
		        MakeThumbnailTask[] tasks = new MakeThumbnailTask[mTaskList.size()];
		        mTaskList.values().toArray(tasks);
		        int list_idx = 0;
		        int task_idx = 0;
		        // 処理数、処理時間指定を超えるなら一旦処理中止
		        for(;task_idx < tasks.length && list_idx < TASK_COUNT
		                && (System.currentTimeMillis() - time) <= 200;task_idx++) {

		            // A pass ends after 50 shown or started tasks, after 200 ms, or at the end of
		            // the array; skipped tasks do not count. For example, 120 pending items with
		            // existing thumbnails are shown as 50 now and the remaining 70 about 100 ms
		            // later.
		            MakeThumbnailTask task = tasks[task_idx];

		            // サムネイル生成先のViewが存在しないなら処理しない
		            if (task.isExistsRootView() == false) {
		                // mTaskListから削除して実行タスクも即消す
		                synchronized (mTaskList) {
		                    // Every row for this task has been collected, so it is dropped without
		                    // running and never enters mExecTaskList.
		                    mTaskList.remove(task.mImageFilepath);
		                }
		                Log.d(TAG, "SetThumbnail skip");
		                continue;
		            }

		            // 既にサムネイルが存在するならすぐに表示
		            if (task.existThumbnail() != null) {
		                // execTask then shows the thumbnail synchronously through execPost. Its
		                // listener calls launchSetThumbnail, which does nothing here because
		                // mExecSetThumbnail is still set.
		                synchronized (mTaskList) {
		                    mTaskList.remove(task.mImageFilepath);
		                }
		                task.execTask();

		                list_idx++;
		                continue;
		            }

		            // サムネイル生成＆表示タスクを非同期で実施
		            // 実行タスクが0の場合のみ1つだけ実施
		            if (mExecTaskList.size() == 0) {
		                // Once one task is in mExecTaskList, later tasks that need generation stay
		                // pending for a later pass.
		                synchronized (mTaskList) {
		                    mTaskList.remove(task.mImageFilepath);
		                }
		                mExecTaskList.put(task.mImageFilepath, task);
		                Log.d(TAG, "SetThumbnail execTask background");
		                task.execTask();

		                list_idx++;
		            }
		        }

		        // 一回でもタスクの実行が発生していれば、最後に処理した時間を更新する
		        if (list_idx > 0) {
		        	mLastExecTime = System.currentTimeMillis();
		        }
		        // 次のタスクがまだあれば遅延処理する
		        if (mTaskList.size() > 0) {
		            // mExecSetThumbnail stays non-null during the delay, so launchSetThumbnail
		            // cannot start a second chain.
		            mHandler.postDelayed(new Runnable(){
		                public void run() {
		                    mHandler.post(mExecSetThumbnail);
		                }
		            }, EXEC_TERM);
		        }
		        else {
		            mExecSetThumbnail = null;
		        }
		    }

		};


	}

	/**
	 * サムネイル生成完了リスナー
	 *
	 */
	interface MakeThumbnailTaskListener {
		// 生成完了
		void onFinish(String filepath);
		// キャンセル完了
		void onCanceled(String filepath);
	}

	// サムネイルMap
	private static Map<String, File> mThumnailMap = Collections.synchronizedMap(new HashMap<String, File>());

	/**
	 * サムネイル生成タスク
	 *
	 */
	class MakeThumbnailTask extends AsyncTask<Void, Void, String> {
		/**
		 * Number of generation attempts before giving up with null.
		 */
		final int RETRY_COUNT = 5;
		/**
		 * Source media path; also the key in both scheduler maps.
		 */
		String mImageFilepath;
		File mThumbnailFile = null;
		MakeThumbnailTaskListener mListener;
		boolean mIsInquiryDb = false;
		/**
		 * Every row waiting for this path. The references are weak, so rows that are discarded
		 * while queued can be garbage-collected.
		 */
		List<WeakReference<View>> mWeakTargeRootViewList = new ArrayList<>();

		// コンストラクタ
		public MakeThumbnailTask(String filepath, View root) {
			mImageFilepath = filepath;
			WeakReference<View> weak_root = new WeakReference<View>(root);
			mWeakTargeRootViewList.add(weak_root);
		}

		/**
		 * Adds another task's rows to this running task, and its listener replaces this one's.
		 * Both listeners clear the same path, so completion behaves the same either way.
		 */
		public void update(MakeThumbnailTask task) {
			mWeakTargeRootViewList.addAll(task.mWeakTargeRootViewList);
			mListener = task.mListener;
		}


		/**
		 * Call this method from the UI thread.
		 */
		public File existThumbnail() {
			// The database is queried once per task. A null result is kept too, so a thumbnail
			// created later is not seen here; execTask does its own lookup.
			if (mIsInquiryDb == false) {
				mThumbnailFile =  getThumbnailFilePath(mImageFilepath);
				mIsInquiryDb = true;
				return mThumbnailFile;
			} else {
				return mThumbnailFile;
			}
		}

		/**
		 * サムネイル生成、表示処理を行う
		 */
		public boolean execTask() {
			// Returns false after showing an existing thumbnail at once; otherwise returns true
			// after starting generation on the thread pool. An AsyncTask can run only once, and
			// the scheduler removes the task from mTaskList before calling this.
			File f = getThumbnailFilePath(mImageFilepath);
			if (f != null) {
				execPost(f.getAbsolutePath());
			}
			else {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}
			return false;
		}

		/**
		 * サムネイル生成先Viewが存在するか?
		 * @return Thumbnailを生成するViewが存在すればtrue
		 */
		public boolean isExistsRootView() {

			for(WeakReference<View> weak_row : mWeakTargeRootViewList) {
				View row = weak_row.get();
				if (row != null) {
					return true;
				}
			}

			return false;
		}


		@Override
		protected String doInBackground(Void... params) {

			// サムネイルが存在するか？
			File f = getThumbnailFilePath(mImageFilepath);
			if (f != null) {
				return f.getAbsolutePath();
			}

			return execMakeThumbnail();
		}

		private String execMakeThumbnail() {

			String thumbnail_path = null;
			// For example, two failures and then a success return the path from the third attempt;
			// five failures return null.
			for (int i = 0;i < RETRY_COUNT;i++) {
				// サムネイル生成
				thumbnail_path = makeThumbnail(getContext(), mImageFilepath);
				// サムネイル生成成功
				if (thumbnail_path != null) {
					break;
				}
				Log.d(TAG, "execMakeThumbnail retry.");
			}
			return thumbnail_path;
		}

		/**
		 * Runs on the UI thread. The bitmap is decoded once, for the first live row, and reused
		 * for the rest. A null result leaves the progress indicator showing. The listener still
		 * fires, so the scheduler moves on.
		 */
		private void execPost(String result) {
			Log.d(TAG, "execPost() file:" + mImageFilepath);

			// すでにアクティビティが終了していれば表示系処理は何もしない
			Context  context = getContext();
			if (context instanceof Activity) {
				if (((Activity)context).isFinishing()) {
					Log.d(TAG, "Finishing Activity.");
					return;
				}
			}

			Bitmap bitmap = null;

			for(WeakReference<View> weak_row : mWeakTargeRootViewList) {
				// サムネイル生成先Viewが消滅していれば表示しない
				View row = weak_row.get();
				if (row == null || !mImageFilepath.equals(row.getTag(R.id.thumbnail_grid_image))) {
					continue;
				}
				if (bitmap == null) {
					// サムネイル生成失敗
					if (result == null) {
						continue;
					}
					bitmap = getBitmapFromMemCache(result);
				}

				setThumbnailImage(row, bitmap);
			}

			if (mListener != null) {
				mListener.onFinish(mImageFilepath);
				// Cleared so the same task never notifies twice.
				mListener = null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			execPost(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (mListener != null) {
				mListener.onCanceled(mImageFilepath);
				mListener = null;
			}
		}
	}

	/**
	 * Every generation is serialized on the class lock, whichever thread calls it. The mp4 check
	 * chooses the video or the image renderer.
	 */
	static synchronized boolean makeThumbnail(String videoPath, String scaledSnapshotFilePath) {
		Log.d(TAG, "makeThumbnail() file:" + videoPath);
		if (UriUtil.isMp4File(videoPath)) {
			return makeSphereVideoThumbnail(videoPath, scaledSnapshotFilePath);
		} else {
			return makeSphereImageThumbnail(videoPath, scaledSnapshotFilePath);
		}
	}

	static synchronized boolean makeSphereImageThumbnail(String videoPath, String scaledSnapshotFilePath) {
		Log.d(TAG, "makeSphereImageThumbnail() file:" + videoPath);

		try {
			SphereSnapShot snapshot = new SphereSnapShot();
			// Output size is 256x256 pixels.
			snapshot.init(CalnoTorApplication.getApplication(), videoPath, 256, 256);

			try {
				// Fixed 100 ms pauses around save and release make each call take at least about
				// 300 ms. Only an interrupt in the second pause reports failure. Any exception
				// returns false.
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				snapshot.saveSnapShot(scaledSnapshotFilePath);
			} catch (Exception e2) {
				snapshot.release();
				throw e2;
			}


			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				snapshot.release();
				return false;
			}

			snapshot.release();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Same sequence as makeSphereImageThumbnail, using the video snapshot class.
	 */
	static synchronized boolean makeSphereVideoThumbnail(String videoPath, String scaledSnapshotFilePath) {
		Log.d(TAG, "makeSphereVideoThumbnail() file:" + videoPath);

		try {
			MovieSphereSnapShot snapshot = new MovieSphereSnapShot();
			snapshot.init(videoPath, 256, 256);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				snapshot.saveSnapShot(scaledSnapshotFilePath);
			} catch (Exception e2) {
				snapshot.release();
				throw e2;
			}


			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				snapshot.release();
				return false;
			}

			snapshot.release();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 画像・ビデオのサムネイルを生成する
	 * @param context アプリのコンテキスト
	 * @param videoPath サムネイルを作成するファイル
	 * @return サムネイル生成に成功した場合はサムネイルファイルパス、失敗すればnull
	 */
	public static String makeThumbnail(Context context, String videoPath) {
		// A random UUID name in the app cache directory keeps new files from overwriting existing
		// thumbnails. If the database save fails it is only logged, and the path is still
		// returned: the thumbnail shows now, but a later lookup misses and generates it again.
		String thumbnailPath;

		// サムネイルを一旦作成
		thumbnailPath = context.getCacheDir().getAbsolutePath() + "/" +
				UUID.randomUUID().toString() + ".jpg";

		if (makeThumbnail(videoPath, thumbnailPath) == false) {
			return null;
		}

		// サムネイルDBへDB登録
		ImageDBAdapter imageDB = ImageDBAdapter.getInstance(context);
		try {
			imageDB.save(videoPath, thumbnailPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return thumbnailPath;
	}
}
