/*
 * Builds the list of panorama candidates from the external media store. It keeps only JPEGs whose
 * width is exactly twice their height, reads each file's EXIF date, and returns them newest first.
 * getImageListAsync runs the same query on a background thread and hands the result to a listener.
 * checkImageUri resolves a content URI to a file path and reports whether that file exists.
 */
package com.calnotor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;

import com.calnotor.view.SelectedImage;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SDImageUtil {
	public interface Listener {
		void onImageListCompleted(ArrayList<SelectedImage> selectedImageList);
	}
	/**
	 * Runs getImageList in doInBackground and delivers the list through onPostExecute on the UI
	 * thread. The listener is called unconditionally, so it must not be null.
	 */
	public static void getImageListAsync(final Context context, final Listener listener) {
		new AsyncTask<Void, Void, ArrayList<SelectedImage>>() {
			@Override
			protected ArrayList<SelectedImage> doInBackground(Void... voids) {
				return getImageList(context);
			}

			@Override
			protected void onPostExecute(ArrayList<SelectedImage> selectedImageList) {
				listener.onImageListCompleted(selectedImageList);
			}
		}.execute();
	}
	public static ArrayList<SelectedImage> getImageList(Context context) {
		ArrayList<SelectedImage> mImageList = new ArrayList<SelectedImage>();

		// 画像ファイルのURI列を取得
		Uri uri = Media.EXTERNAL_CONTENT_URI;

		// 取得する列
		String[] cols = {
				Media._ID, Media.DATA, Media.MIME_TYPE,
				Media.HEIGHT, Media.WIDTH
		};

		// ContentResolver 経由で取得
		ContentResolver resolver = context.getContentResolver();

		// URI、取得列からクエリー発行
		Cursor mImageCursor = resolver.query(uri, cols, null, null, null);
		// A null cursor yields an empty list rather than null.
		if (mImageCursor == null) {
			return mImageList;
		}
		mImageCursor.moveToFirst();
		// Walks the cursor by row count, advancing with moveToNext at the end of each pass; rows
		// without a path are skipped.
		for (int i = 0; i < mImageCursor.getCount(); i++) {
			long Id = mImageCursor.getLong(mImageCursor.getColumnIndex(Media._ID));
			String mDataPath = mImageCursor.getString(mImageCursor.getColumnIndex(Media.DATA));
			String mMimeType = mImageCursor.getString(mImageCursor.getColumnIndex(Media.MIME_TYPE));
			int mWidth = mImageCursor.getInt(mImageCursor.getColumnIndex(Media.WIDTH));
			int mHeight = mImageCursor.getInt(mImageCursor.getColumnIndex(Media.HEIGHT));

			// Stays 0 when there is no EXIF date or reading or parsing fails. With the descending
			// sort, such images end up after every dated one.
			long mDateTaken = 0;
			if (mDataPath != null) {
				try {
					ExifInterface exif = new ExifInterface(mDataPath);
					String strDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
					if(strDateTime != null) {
						// Matches the EXIF DateTime layout and is parsed in the device's default
						// time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

						mDateTaken = sdf.parse(strDateTime).getTime();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if ("image/jpeg".equals(mMimeType)) {
					// The non-zero check is needed because a 0x0 entry would otherwise pass 0 == 0
					// * 2. For example, 5376x2688 is kept and 4000x3000 is dropped.
					if (mWidth != 0 && mHeight != 0) {
						if (mWidth == mHeight * 2) {
							mImageList.add(new SelectedImage(false, Id, mDateTaken, 0, mWidth, mHeight, mDataPath));
						}
					}
				}
			}
			mImageCursor.moveToNext();
		}
		mImageCursor.close();
		// Passing false gives descending order. Collections.sort is stable, so images with equal
		// dates keep their query order.
		Collections.sort(mImageList, new ComparableList(false));
		return mImageList;
	}
	/**
	 * Returns true only when the query yields a row and a file exists at its DATA path. A null
	 * cursor or an empty result gives false.
	 */
	public static boolean checkImageUri(Uri imageUri, ContentResolver contentResolver) {
		boolean result = false;
		String[] COLUMNS = {Media.DATA };
		Cursor cursor = contentResolver.query(imageUri, COLUMNS, null, null, null );
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				String imagePath  =cursor.getString(0);

				File imageFile = new File(imagePath);

				if (imageFile.exists()) {
					result = true;
				}
			}
			cursor.close();
		}
		return result;
	}

	public static class ComparableList implements Comparator
	{
		private boolean fDirection = false;

		/**
		 * ComparableList
		 * @param _direction 昇順(true)降順(false)
		 */
		public ComparableList(boolean _direction)
		{
			fDirection = _direction;
		}

		@Override
		public int compare(Object _o1, Object _o2) {

			int value = 0;

			SelectedImage image1 = (SelectedImage)_o1;
			SelectedImage image2 = (SelectedImage)_o2;

			if(image1.getDateTaken() == image2.getDateTaken()) {
				value = 0;
			}
			else {
				if(fDirection == true) {
					// Returns -1, 0 or 1 from a direct comparison rather than subtracting the
					// longs, so large gaps between timestamps cannot overflow an int.
					value = image1.getDateTaken() < image2.getDateTaken() ? -1 : 1;
				} else {
					value = image1.getDateTaken() < image2.getDateTaken() ? 1 : -1;
				}
			}

			return value;
		}

	}
}
