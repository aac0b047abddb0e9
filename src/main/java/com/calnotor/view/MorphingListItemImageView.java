/*
 * Shows a morphing item's image with a circular marker drawn over it, loading the image off the
 * main thread and caching the prepared result. Loading decodes the source file, scales it to
 * 1024×512 and rotates it by the item's sight position. The result is kept both in a small static
 * in-memory cache and as a saved file listed in a static map, with both guarded by one lock. Each
 * setMorphingItem call tags the view with a new number, so a load that finishes after the view was
 * given another item is ignored. The marker is placed by hand in updateLayout from the item's
 * relative position and scale.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalnevo.util.ImageUtility;
import com.jalnevo.util.Vector2;
import com.calnotor.R;
import com.calnotor.model.morphing.MorphingItem;
import com.calnotor.utils.MorphingUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class MorphingListItemImageView extends FrameLayout {
    /**
     * Runs loadBitmap on a background thread and applies the result on the main thread.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String filepath;
        private float position;
        private int id;
        private WeakReference<MorphingListItemImageView> weakImageView;

        public ImageLoadTask(int id, MorphingListItemImageView view, String filepath, float position) {
            this.weakImageView = new WeakReference<>(view);
            this.id = id;
            this.filepath = filepath;
            this.position = position;
        }


        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(filepath, position);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A failed decode leaves the progress bar showing.
            if (bitmap == null) return;

            MorphingListItemImageView view = weakImageView.get();

            if (view == null) {
                return;
            }
            // Drops the result when the tag no longer matches the number this task was given. If
            // the view was tagged 5 when the task started and later set to another item (tag 6),
            // the bitmap is discarded here, although loadBitmap has already cached it.
            if ((int)(view.getTag()) != id) {
                return;
            }

            view.mItemImage.setImageBitmap(bitmap);
            view.mProgressBar.setVisibility(INVISIBLE);
            view.mCircleImage.setVisibility(VISIBLE);
        }
    }
    private MorphingItem mMorphingItem;
    private ImageView mItemImage;
    private ImageView mCircleImage;
    private ProgressBar mProgressBar;

    private static final String TAG = "MorphingListItemImageView";

    /**
     * Shared by all instances. With LruCache's default size of one per entry, it keeps the six
     * most recently used bitmaps. It is null until the first load and after clearCache.
     */
    private static LruCache<String, Bitmap> mBitmapCache;
    private static final int MAX_BITMAP_CACHE = 6;
    /**
     * Maps cache keys to saved image files. Unlike the memory cache it has no size limit, and
     * clearCache deletes the files it lists.
     */
    private static Map<String, String> mFileCache;
    private static final Object sCacheLock = new Object();

    public MorphingListItemImageView(Context context) {
        super(context);
        init(context);
    }

    public MorphingListItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MorphingListItemImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Empties both caches and deletes every saved file. Afterwards lookups return null until the
     * next loadBitmap recreates the maps.
     */
    public static void clearCache() {
        synchronized (sCacheLock) {
            mBitmapCache = null;
            if (mFileCache != null) {
                mFileCache.forEach(new BiConsumer<String, String>() {
                    @Override
                    public void accept(String key, String filepath) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                });
                mFileCache = null;
            }
        }
    }

    private void init(Context context) {
        LayoutInflater inflater =LayoutInflater.from(context);
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_morphing_list_item_image, this);

        mItemImage = (ImageView) rootView.findViewById(R.id.item_image);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(VISIBLE);
        // The marker view is added after the inflated children, so it is drawn on top of the item
        // image.
        mCircleImage = new ImageView(context);
        rootView.addView(mCircleImage);
        mCircleImage.setImageResource(R.drawable.morphing_edit_point);
        mCircleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Static, so numbers stay unique across all instances and each call gets a tag no earlier task
     * holds.
     */
    private static int count = 0;
    public void setMorphingItem(MorphingItem morphing) {
        count++;
        setTag(count);
        mMorphingItem = morphing;

        // A memory hit returns at once. A hit only in the file map decodes the saved file on this
        // thread.
        Bitmap bitmap = getCacheBitmap(morphing.getTempImageFile().getAbsolutePath(), morphing.getSightPositionX());
        if (bitmap != null) {
            mItemImage.setImageBitmap(bitmap);
            mCircleImage.setVisibility(VISIBLE);
            mProgressBar.setVisibility(INVISIBLE);
            updateLayout();
            return;
        }

        ImageLoadTask task = new ImageLoadTask(count, MorphingListItemImageView.this, morphing.getTempImageFile().getAbsolutePath(), morphing.getSightPositionX());
        mItemImage.setImageBitmap(null);
        mCircleImage.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        updateLayout();
        task.execute();

    }

    /**
     * The key joins the path and position with %f, which formats six decimals in the default
     * locale, so a position of 0.25 ends the key with "_0.250000".
     */
    private String getCacheKey(String filepath, float position) {
        return String.format("%s_%f", filepath, position);
    }

    private Bitmap getCacheBitmap(String filepath, float position) {
        String cacheKey = getCacheKey(filepath, position);
        String imageFile;
        // Only the lookups run under the lock. Decoding a saved file happens after the lock is
        // released, and the decoded bitmap is not put back into the memory cache.
        synchronized (sCacheLock) {
            if (mBitmapCache == null) {
                return null;
            }
            if (mFileCache == null) {
                return null;
            }

            Bitmap cacheBitmap = mBitmapCache.get(cacheKey);
            if (cacheBitmap != null) {
                return cacheBitmap;
            }

            imageFile = mFileCache.get(cacheKey);
        }
        if (imageFile != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile, options);
            return bitmap;
        }
        return null;
    }

    private Bitmap loadBitmap(String filepath, float position) {
        // Creates the maps if missing, so this load's result can be stored and lookups can see
        // files saved earlier.
        synchronized (sCacheLock) {
            if (mBitmapCache == null) {
                mBitmapCache = new LruCache<>(MAX_BITMAP_CACHE);
            }
            if (mFileCache == null) {
                mFileCache = new HashMap<>();
            }
        }

        Bitmap mainBitmap = getCacheBitmap(filepath, position);
        if (mainBitmap != null) return mainBitmap;

        String cacheKey = getCacheKey(filepath, position);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // RGB_565 halves memory per pixel compared with ARGB_8888 and drops alpha.
        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
        if (bitmap == null) return null;

        // Every image is resized to this fixed size regardless of its aspect ratio.
        int scaleWidth = 1024;
        int scaleHeight = 512;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
        mainBitmap = ImageUtility.sideRotate(scaledBitmap, position, Bitmap.Config.RGB_565);

        String savedFile = MorphingUtil.saveBitmap(getContext(), mainBitmap);
        // The maps are checked again because clearCache may have nulled them while this thread was
        // decoding outside the lock.
        synchronized (sCacheLock) {
            if (mBitmapCache == null) {
                mBitmapCache = new LruCache<>(MAX_BITMAP_CACHE);
            }
            if (mFileCache == null) {
                mFileCache = new HashMap<>();
            }
            mBitmapCache.put(cacheKey, mainBitmap);
            mFileCache.put(cacheKey, savedFile);
        }

        return mainBitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateLayout();
    }

    /**
     * Runs from setMorphingItem and after every layout, so the marker is placed by hand after
     * FrameLayout has positioned its children. It does nothing until the view has a width.
     */
    private void updateLayout() {
        final int w = getWidth();
        final int h = getHeight();

        if (w <= 0) return;

        MorphingItem item = mMorphingItem;
        if (item == null) {
            mCircleImage.setVisibility(INVISIBLE);
            return;
        }
        // Marker size scales with the view height, and its center is a fraction of the width and
        // height. A 300×150 view with scale 0.2 and position (0.5, 0.4) gives a 30 px marker
        // spanning 135 to 165 across and 45 to 75 down.
        final int size = (int)(item.getScale() * h);

        final Vector2 pos = mMorphingItem.getPositionForImage();
        final int x =(int)(w * pos.x);
        final int y =(int)(h * pos.y);
        mCircleImage.layout(x - size /2, y - size / 2, x + size / 2, y + size / 2);
    }
}
