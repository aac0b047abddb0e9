/*
 * Supplies list rows from a fixed item layout and loads scaled, cropped image thumbnails off the
 * UI thread, keeping decoded bitmaps in an in-memory LRU cache keyed by file path. loadBitmap
 * shows a cached bitmap at once; otherwise it puts an AsyncDrawable on the ImageView that weakly
 * holds a BitmapWorkerTask, so a rebound view can find and cancel earlier work. The task resolves
 * the file through TimelapseListActivity, decodes and crops it in the background, and caches it.
 * Back on the UI thread it applies the bitmap only if the view still points to that same task. The
 * cache is shared between the foreground lookup and the background store.
 */
package com.calnotor.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.activity.TimelapseListActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Stay a list for timelapse.
 */
public class TimelapseListAdapter extends ArrayAdapter<SelectedImage> {

    // Canvas height
    private int mHeight;

    // Layout inflater.
    private LayoutInflater mInflater = null;

    // Cache for bitmap.
    private LruCache<String, Bitmap> mMemoryCache;

    // Activity context.
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context Activity.
     * @param objects Array.
     **/
    public TimelapseListAdapter(Context context, ArrayList<SelectedImage> objects) {
        super(context, R.layout.fragment_timelapse_list_item, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        // The memory class is the per-app heap budget in megabytes, used here to size the cache.
        final int memClass = ((ActivityManager) mContext.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The cache gets one eighth of that budget in bytes, e.g. a memory class of 64 gives
        // 1024*1024*64/8 = 8,388,608 bytes.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry is weighed by its byte count, in the same unit as the limit, so least
                // recently used bitmaps are evicted once their total exceeds it.
                return bitmap.getByteCount();
            }
        };

        new ImageProcessor(mContext, mMemoryCache);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated only when the list has none to
        // offer.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_timelapse_list_item, parent, false);
        }

        return convertView;
    }

    protected void loadBitmap(Context context, Uri fileUri, ImageView imageView,
            ImageView timeImageView, TextView timeTextView, Bitmap loadingImage, int width,
            int height) {
        // The key is the URI path, the same key the worker stores under. On a hit the image and
        // the enabled date colour are applied with no task.
        Bitmap bitmap = getBitmapFromMemCache(fileUri.getPath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            timeImageView.setVisibility(View.VISIBLE);
            timeTextView.setTextColor(mContext.getResources().getColor(
                    R.color.timelapse_date_enable));
        } else if (cancelPotentialWork(fileUri, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, timeImageView,
                    timeTextView, width, height);

            // The placeholder carries the task so later calls can reach it through the view's
            // drawable.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(),
                    loadingImage, task);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            imageView.setImageDrawable(asyncDrawable);
            task.execute(fileUri);
        }
    }

    /**
     * Returns true when a new task should start: either the view has no task, or its task was for
     * another URI and is cancelled here. mFileUri is set only once doInBackground runs, so a task
     * that has not started has a null URI and is cancelled.
     */
    private boolean cancelPotentialWork(Uri fileUri, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Uri bitmapData = bitmapWorkerTask.mFileUri;

            if (bitmapData != null && bitmapData.equals(fileUri)) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns null for a null view, for any drawable that is not an AsyncDrawable, or when the
     * weak reference has been cleared.
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference keeps the placeholder from holding the task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Views are held weakly so a pending decode does not keep a discarded row in memory.
     */
    private class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;
        private final WeakReference<ImageView> mTimeViewReference;
        private final WeakReference<TextView> mTextViewReference;
        Uri mFileUri;
        int mWidth;
        int mHeight;

        public BitmapWorkerTask(ImageView imageView, ImageView timeImageView, TextView timetextView,
                int width, int height) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mTimeViewReference = new WeakReference<ImageView>(timeImageView);
            mTextViewReference = new WeakReference<TextView>(timetextView);
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            // The URI is recorded on the background thread, which cancelPotentialWork later
            // compares against.
            mFileUri = params[0];

            File imagefile = TimelapseListActivity.getTiltedImageFile(mContext, mFileUri);
            // With no file the result is null and the placeholder stays in place.
            if (imagefile == null) {
                return null;
            }

            Bitmap bitmap = decodeBitmapFromFile(imagefile, mWidth, mHeight);
            if (null != bitmap) {
                // The bitmap is cached even if the view has moved on, so the next bind of this
                // path hits the cache.
                addBitmapToMemoryCache(mFileUri.getPath(), bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                // A bitmap from a cancelled task is dropped and never shown.
                bitmap = null;
            }

            if (mImageViewReference != null && bitmap != null) {
                final ImageView imageView = mImageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // A recycled view bound to another URI holds a different task, so this check stops
                // a stale image from showing.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    final ImageView timeImageView = mTimeViewReference.get();
                    if (timeImageView != null) {
                        timeImageView.setVisibility(View.VISIBLE);
                    }
                    final TextView timeTextView = mTextViewReference.get();
                    if (timeTextView != null) {
                        timeTextView.setTextColor(mContext.getResources().getColor(
                                R.color.timelapse_date_enable));
                    }
                }
            }
        }
    }

    private class ImageProcessor {
        public ImageProcessor(Context context, LruCache<String, Bitmap> memoryCache) {
            // Assigns the given cache to the enclosing adapter's cache field.
            mMemoryCache = memoryCache;

        }
    }

    /**
     * An IOException is printed and null is returned; a successful read is trimmed like the file
     * variant.
     */
    private Bitmap decodeBitmapFromFile(Uri fileUri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), fileUri);
            bitmap = trimBitmap(bitmap, reqWidth, reqHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Any exception thrown while decoding or trimming is caught, and null is returned in its
     * place.
     */
    private Bitmap decodeBitmapFromFile(File file, int reqWidth, int reqHeight) {
        String filePath = file.getAbsolutePath();

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            bitmap = trimBitmap(bitmap, reqWidth, reqHeight);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * The image is first scaled to a 2:1 frame, reqWidth by reqWidth/2, whatever its own shape,
     * then a centred band reqHeight tall is cut out. E.g. reqWidth 400 and reqHeight 150 give a
     * 400x200 scaled image, an offset of 25, and rows 25 to 175 are kept.
     */
    private Bitmap trimBitmap(Bitmap imageTextureBitmap, int reqWidth, int reqHeight) {
        int ImageHeight = reqWidth / 2;
        Bitmap scaledbitmap = Bitmap.createScaledBitmap(imageTextureBitmap, reqWidth, ImageHeight,
                true);
        int trimRatio = (ImageHeight - reqHeight) / 2;
        return Bitmap.createBitmap(scaledbitmap, 0, trimRatio, reqWidth, reqHeight, null, true);
    }

    /**
     * Add bitmap into memory cache.
     * @param key key
     * @param bitmap bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A bitmap is stored only when the key is absent, so the first one stored for a path is
        // kept.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Get bitmap from memory cache.
     * @param key key
     * @return bitmap of value of cache.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        // A hit also marks the entry as recently used for eviction.
        return mMemoryCache.get(key);
    }
}
