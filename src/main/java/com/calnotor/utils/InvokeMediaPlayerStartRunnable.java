/*
 * Calling run schedules this task on AsyncTask's shared thread pool, where doInBackground calls
 * start on the MediaPlayer or MovieEquirectangular given to the constructor.
 */
package com.calnotor.utils;

import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.jalnevo.util.Logger;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.util.concurrent.RejectedExecutionException;

public class InvokeMediaPlayerStartRunnable extends AsyncTask<Void, Void, Void> implements Runnable {
	private static final Logger LOG = new Logger(InvokeMediaPlayerStartRunnable.class.getSimpleName());

	/**
	 * Held as Object so both constructors can share one field; the actual type is tested when
	 * start is called.
	 */
	private final Object mMediaPlayer;

	public InvokeMediaPlayerStartRunnable(MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	public InvokeMediaPlayerStartRunnable(MovieEquirectangular mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (mMediaPlayer instanceof MediaPlayer) {
				((MediaPlayer)mMediaPlayer).start();
			} else if (mMediaPlayer instanceof  MovieEquirectangular) {
				((MovieEquirectangular) mMediaPlayer).start();
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from start, such as one raised by a player in the wrong
			// state, is only logged.
			LOG.i(e);
		}
		return null;
	}

	@Override
	public void run() {
		try {
			// An AsyncTask runs at most once, so a second run call on the same instance throws
			// IllegalStateException.
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			LOG.e(e.getMessage() == null ? "" : e.getMessage());
		}
	}
}
