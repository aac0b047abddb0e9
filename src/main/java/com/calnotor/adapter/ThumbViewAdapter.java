/*
 * Binds media items into a three-column grid of square thumbnails for a RecyclerView. Edited items
 * show a downscaled thumbnail file named by their edit entry. Unedited items look up a thumbnail
 * file through a static Uri map, then an ImageDBAdapter record, and decode it through a shared
 * LruCache. When no thumbnail exists, ThetaImageReader renders a snapshot asynchronously; the
 * callback saves it as a JPEG, records it in the database and posts to the main thread, where
 * holder.imageUri decides whether the bitmap still belongs to that holder. Selection marks come
 * from getSelectedNo and the start-position state of HomeListAdapter.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.Logger;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.ImageDBAdapter;
import com.calnotor.utils.ThetaImageReader;
import com.calnotor.utils.UriUtil;
import com.calnotor.utils.ViewUtil;
import com.calnotor.viewholder.HomeListViewHolder;
import com.calnotor.viewholder.ThumbViewHolder;
import com.pelvilia.utils.MovieUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ThumbViewAdapter extends HomeListAdapter<ThumbViewHolder> {
    static private final Logger LOG = new Logger(ThumbViewAdapter.class.getSimpleName());

    /**
     * Static, so every adapter instance shares it: maps an item's content Uri to its thumbnail
     * file, and getThumbnailFilePath drops entries whose file has gone.
     */
    private final static Map<Uri, File> mThumnailMap = new HashMap<>();
    /**
     * Keyed by the thumbnail file's absolute path, not by the item Uri.
     */
    static LruCache<String, Bitmap> mBitmapCache;

    /**
     * Bound to the main looper so the snapshot callback's view updates and bitmap recycling run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ThumbViewAdapter(final Context context) {
        this(context, null);
    }

    public ThumbViewAdapter(final Context context, final List<MediaItem>
            items) {
        super(context, items);

        if (mBitmapCache == null) {
            // The cache is static and shared by every adapter, and only this constructor creates
            // it; the one-argument constructor runs it too. LruCache's default sizeOf counts
            // entries, so it holds at most 21 bitmaps, whatever their size.
            mBitmapCache = new LruCache<>(3 * 7);
        }
    }

    /**
     * Clears both static caches for every adapter instance, and relies on some constructor having
     * already created mBitmapCache.
     */
    public void resetCache() {
        mThumnailMap.clear();
        mBitmapCache.evictAll();
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(final ViewGroup parent,
                                              final int viewType) {
        ThumbViewHolder viewHolder = ThumbViewHolder.newInstance(parent);

        ViewGroup.LayoutParams imageViewlp = viewHolder.imageView.getLayoutParams();
        // Four 1dp gaps, truncated to whole pixels before multiplying: at density 3 this is 3 * 4
        // = 12 px, so a 1080 px wide parent gives cells of (1080 - 12) / 3 = 356 px on each side.
        int LAYOUT_PADDING = (int) ViewUtil.convertDpToPx(1.0f, context) * 4;
        imageViewlp.width = (parent.getWidth() - (LAYOUT_PADDING)) / 3;
        imageViewlp.height = (parent.getWidth() - (LAYOUT_PADDING)) / 3;
        parent.requestLayout();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ThumbViewHolder holder,
                                 final int position) {
        final MediaItem mediaItem = mediaItems.get(position);
        // Cleared first so a snapshot still pending for this holder's previous item is recycled
        // rather than shown; only the uncached unedited path sets it again.
        holder.imageUri = null;
        // A recycled holder may still have the image hidden by an edited item without a thumbnail.
        holder.imageView.setVisibility(View.VISIBLE);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeListAdapter.OnClickShareListener listener = getOnClickShareListener();
                if (listener != null) {
                    listener.onClickShare(mediaItem);
                }
            }
        });
        // A negative value means the item is not selected; otherwise it is the number shown on the
        // SelectedNo mark.
        int index = getSelectedNo(mediaItem);
        if (mediaItem.isEdited()) {
            if (mediaItem.getMediaType() == 1) {
                holder.setSelected(HomeListViewHolder.SelectedType.None);
                holder.movieDuration.setVisibility(View.GONE);
            } else if (mediaItem.getMediaType() == 3) {
                if (index >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, index);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.movieDuration.setVisibility(View.VISIBLE);
                // Minutes are not wrapped at 60: 125000 ms gives "02:05" and 3725000 ms gives
                // "62:05".
                String duration = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(
                                mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(
                                mediaItem.getDurationInMilliSec()) % 60
                );
                holder.movieDuration.setText(duration);
            }

            // Exported edits offer sharing; unexported ones show the edited mark instead.
            if(mediaItem.isExported()){
                holder.editedMark.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);
            }else{
                holder.editedMark.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
            }

            MediaEditEntry editEntry = mediaItem.getEditEntry();
            // Selection and duration are already set above, so returning here still leaves a
            // complete cell without an image.
            if (editEntry == null || editEntry.thumbFilePath == null) {
                holder.imageView.setVisibility(View.GONE);
                return;
            }

            // For an exported MP4 the duration is read from the exported file; if that fails it is
            // only logged, and the duration view stays hidden as set for this type above.
            if (mediaItem.getMediaType() == 1
                    && mediaItem.isExported() && editEntry.exportedFilePath != null
                    && UriUtil.isMp4File(editEntry.exportedFilePath)) {
                try {
                    Uri movieUri = editEntry.getExportedFileUri(context);
                    int duration = MovieUtil
                            .getDuration(context, movieUri);

                    holder.movieDuration.setVisibility(View.VISIBLE);
                    String dur = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(
                                    duration),
                            TimeUnit.MILLISECONDS.toSeconds(
                                    duration) % 60
                    );
                    holder.movieDuration.setText(dur);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            // First pass reads only the image size, without allocating pixels, so the sample size
            // can be chosen before the real decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(editEntry.thumbFilePath, options);
            final int REQUIRED_SIZE = 256;

            int height_tmp = options.outHeight, width_tmp = options.outWidth;
            int scale = 1;
            if (height_tmp > REQUIRED_SIZE || width_tmp > REQUIRED_SIZE) {
                // Example: a 768 x 1024 thumbnail gives ratios round(3.0) = 3 and round(4.0) = 4,
                // and the smaller one, 3, is used so neither side drops below about 256 px;
                // BitmapFactory rounds a sample size down to a power of two, so this decodes at 2.
                int heightRatio = Math.round((float) height_tmp / (float) REQUIRED_SIZE);
                int widthRatio = Math.round((float) width_tmp / (float) REQUIRED_SIZE);
                scale = (heightRatio < widthRatio ? heightRatio : widthRatio);
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            // This path does not use mBitmapCache and decodes the file again on every bind; if
            // decoding fails, the null bitmap clears the image view.
            Bitmap bitmap = BitmapFactory.decodeFile(editEntry.thumbFilePath, options);

            holder.imageView.setImageBitmap(bitmap);

        } else {
            // Unedited items never show the edited mark or the share button.
            holder.editedMark.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
            if (mediaItem.getMediaType() == 1) {
                if (index >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
                } else if (position == getStartPosition() && getmSelectStart()) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);

                }
                holder.movieDuration.setVisibility(View.GONE);
            } else if (mediaItem.getMediaType() == 3) {
                if (index >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, index);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.movieDuration.setVisibility(View.VISIBLE);
                String duration = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(
                                mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(
                                mediaItem.getDurationInMilliSec()) % 60
                );
                holder.movieDuration.setText(duration);
            }
            final Uri imageUri = mediaItem.getUri(context);

            File thumbnailFile = getThumbnailFilePath(imageUri);
            Bitmap bitmap = null;
            if (thumbnailFile != null) {
                // A cache miss here decodes from disk and fills the cache; a null result falls
                // through to rendering a new snapshot.
                bitmap = getBitmapFromMemCache(thumbnailFile.getAbsolutePath());
            }
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                // Blanks the recycled view so the previous item's image is not shown while the
                // snapshot renders.
                holder.imageView.setImageBitmap(null);
                holder.imageUri = imageUri;
                ThetaImageReader.sphereSnapShot(context, imageUri,
                        0.0f, 89.0f, 220.0f, 256, 256,
                        new ThetaImageReader.OnCompletionListener() {
                            @Override
                            public void onCompleted(ThetaImageReader.ImageInfo imageInfo) {
                                // Nothing is saved for a failed render, so the next bind of this
                                // item tries again.
                                if (imageInfo == null || imageInfo.bitmap == null) {
                                    return;
                                }
                                File thumnail = FileUtil.getNewThumbnailFile(context);
                                // Written at JPEG quality 90; if the write fails, no database
                                // record is made and the rendered bitmap is not shown.
                                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumnail))) {
                                    imageInfo.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                ImageDBAdapter dbAdapter = ImageDBAdapter.getInstance(context);
                                try {
                                    // The record lets getThumbnailFilePath find this file on later
                                    // binds; a failed save is only printed, and the bitmap is
                                    // still delivered below.
                                    dbAdapter.save(imageUri.toString(), thumnail.getAbsolutePath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The new bitmap is not put into mBitmapCache; later binds decode
                                // the saved file instead.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The holder may have been rebound to another item, or its
                                        // imageUri cleared, before this runs; the bitmap is then
                                        // recycled because no view uses it.
                                        if (imageUri.equals(holder.imageUri)) {
                                            holder.imageView.setImageBitmap(imageInfo.bitmap);
                                        } else {
                                            imageInfo.bitmap.recycle();
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    /**
     * Type-1 items update the passed holder directly. Other types rebind this position and every
     * other selected item, because each one displays its selection number.
     */
    @Override
    public void setSelectedPosition(RecyclerView.ViewHolder holder, int position) {
        super.setSelectedPosition(holder, position);
        if (!(holder instanceof HomeListViewHolder))
            return;

        MediaItem mediaItem = mediaItems.get(position);
        HomeListViewHolder homeListViewHolder = (HomeListViewHolder) holder;
        int index = getSelectedNo(mediaItem);
        if (mediaItem.getMediaType() == 1) {
            if (index < 0 && !getmSelectStart()) {
                homeListViewHolder.setSelected(HomeListViewHolder.SelectedType.None);
            } else if (position == getStartPosition() && getmSelectStart()) {
                homeListViewHolder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
            } else {
                homeListViewHolder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
            }
        } else {
            notifyItemChanged(position);
            for (MediaItem item : selectedItems) {
                // indexOf relies on MediaItem equality. Selected items no longer in the list are
                // skipped, and so is this position, which was already refreshed above.
                int i = mediaItems.indexOf(item);
                if (i < 0 || i == position)
                    continue;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Checks the in-memory map first, then the database. Files that no longer exist are never
     * returned, and a stale map entry is removed on the way. Only database hits whose file exists
     * are added to the map; null means no usable thumbnail.
     */
    private File getThumbnailFilePath(Uri originalPath) {
        File file = null;
        if ((file = mThumnailMap.get(originalPath)) != null) {
            if (file.exists()) {
                return file;
            } else {
                mThumnailMap.remove(originalPath);
            }
        }
        ImageDBAdapter.Image item = ImageDBAdapter.getInstance(context)
                .select(originalPath.toString(), null);
        if (item == null)
            return null;

        file = new File(item.mThumbFilepath);
        if (file.exists()) {
            mThumnailMap.put(originalPath, file);
            return file;
        } else {
            return null;
        }
    }

    /**
     * On a miss the file is decoded as RGB_565, two bytes per pixel with no alpha. Failed decodes
     * are not cached, so they are retried on every call.
     */
    Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = mBitmapCache.get(key);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(key, options);
            if (bitmap != null) {
                mBitmapCache.put(key, bitmap);
            }
        }
        return bitmap;

    }
}
