/*
 * Binds a list of media items into full-width RecyclerView rows whose image area is twice as wide
 * as it is tall, with the date header shown only on the first item of each day. onBindViewHolder
 * picks one of three image sources: the edit entry's thumbnail file for edited items, a MediaStore
 * thumbnail, or a bitmap built asynchronously by ThetaImageReader when the MediaStore one is
 * missing or unsuitable. Asynchronous results return through a main-looper Handler and go into a
 * small Uri-keyed LruCache shared by all rows. They reach a view only if that holder's imageUri
 * still names the same Uri. Selection marks come from the parent adapter's getSelectedNo, start
 * position and select-start flag, and setSelectedPosition redraws them after the parent records a
 * selection.
 */
package com.calnotor.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.Logger;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.ThetaImageReader;
import com.calnotor.utils.UriUtil;
import com.calnotor.viewholder.FlatViewHolder;
import com.calnotor.viewholder.HomeListViewHolder;
import com.pelvilia.utils.MovieUtil;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Flat view Adapter
 */
public class FlatViewAdapter extends HomeListAdapter<FlatViewHolder> {
    private static final Logger LOG = new Logger(FlatViewAdapter.class.getSimpleName());
    /**
     * Bound to the main looper, so loader callbacks posted here touch views and the cache on the
     * UI thread, whatever thread the reader calls back on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Bitmap Cache
    private final LruCache<Uri, Bitmap> mBitmapCache = new LruCache<>(10);

    public FlatViewAdapter(final Context context, final List<MediaItem> imageItems) {
        super(context, imageItems);
    }

    @Override
    public FlatViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        FlatViewHolder viewHolder = FlatViewHolder.newInstance(parent);
        ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
        params.width = parent.getWidth();
        // For a parent 1080 px wide, the image area becomes 1080 x 540. The parent must already be
        // laid out, since getWidth() is 0 before layout.
        params.height = (parent.getWidth() / 2);  // Width = Height * 2
        parent.requestLayout();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FlatViewHolder holder, final int position) {
        LOG.d("onBindViewHolder " + position);
        final MediaItem mediaItem = mediaItems.get(position);
        holder.dateText.setText(mediaItem.getDisplayString(context));
        holder.errorText.setVisibility(View.GONE);
        // Pending loader callbacks compare their Uri with holder.imageUri, so clearing it here
        // stops a result meant for this holder's previous item from landing on the recycled view.
        holder.imageUri = null;  // Cancel loading Image
        holder.progressBar.setVisibility(View.INVISIBLE);
        // The listener is looked up at click time, so one set after binding still applies. A null
        // listener makes the click do nothing.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickShareListener listener = FlatViewAdapter.this.getOnClickShareListener();
                if (listener != null) {
                    listener.onClickShare(mediaItem);
                }
            }
        });

        if (position > 0) {
            // Get previous Date
            final MediaItem previousItem = mediaItems.get(position - 1);
            Calendar previous = Calendar.getInstance();
            previous.setTime(previousItem.getDate());

            Calendar current = Calendar.getInstance();
            current.setTime(mediaItem.getDate());

            // Both fields are compared because DAY_OF_YEAR alone repeats every year: day 5 of two
            // different years has the same day number but still gets its own header.
            boolean sameDate = previous.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR)
                    && previous.get(Calendar.YEAR) == current.get(Calendar.YEAR);

            if (sameDate) {
                holder.dateText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
            }

        } else {
            // First item
            holder.dateText.setVisibility(View.VISIBLE);
        }

        final int selectedNo = getSelectedNo(mediaItem);
        if (mediaItem.isEdited()) {
            // Edited type 1 items never show a selection mark, while edited type 3 items below can
            // still show their selection number.
            if (mediaItem.getMediaType() == 1) {
                holder.setSelected(HomeListViewHolder.SelectedType.None);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.movieIcon.setVisibility(View.GONE);
                holder.movieDuration.setVisibility(View.GONE);

            } else if (mediaItem.getMediaType() == 3) {
                if (selectedNo >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, selectedNo);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.imageView.setVisibility(View.VISIBLE);
                holder.movieIcon.setVisibility(View.VISIBLE);
                holder.movieDuration.setVisibility(View.VISIBLE);

                // Minutes are not wrapped at 60. 125000 ms gives 2 minutes and 125 % 60 = 5
                // seconds, so "02:05", while 3900000 ms gives "65:00".
                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaItem.getDurationInMilliSec()) % 60
                );

                holder.movieDuration.setText(time);
            }

            // Exported items offer the share button in place of the edited mark, and unexported
            // ones show the mark without sharing.
            if (mediaItem.isExported()) {
                holder.editedMark.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);
            } else {
                holder.editedMark.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
            }

            // Use the thumbnail file of the edit entry
            MediaEditEntry entry = mediaItem.getEditEntry();
            // Without a thumbnail file the row keeps its texts and marks but hides the image and
            // skips the decoding below.
            if (entry == null || entry.thumbFilePath == null) {
                holder.imageView.setVisibility(View.INVISIBLE);
                return;
            }

            // An exported type 1 item whose export is an MP4 file shows that movie's duration,
            // read from the exported file. Any failure is only logged, and the row still gets its
            // thumbnail.
            if ((mediaItem.getMediaType() == 1)
                    && mediaItem.isExported()
                    && entry.exportedFilePath != null && UriUtil.isMp4File(entry.exportedFilePath)) {
                try {
                    Uri uri = entry.getExportedFileUri(context);
                    int duration = MovieUtil.getDuration(context, uri);
                    holder.movieDuration.setVisibility(View.VISIBLE);
                    String time = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) % 60
                    );
                    holder.movieDuration.setText(time);

                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            // The thumbnail is decoded synchronously during binding. If the file cannot be
            // decoded, the bitmap is null and the view is cleared.
            Bitmap bitmap = BitmapFactory.decodeFile(entry.thumbFilePath);
            holder.imageView.setImageBitmap(bitmap);

        } else {
            holder.editedMark.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
            if (mediaItem.getMediaType() == 1) {
                if (selectedNo >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
                } else if ((position == getStartPosition()) && getmSelectStart()) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.imageView.setVisibility(View.VISIBLE);
                holder.movieIcon.setVisibility(View.GONE);
                holder.movieDuration.setVisibility(View.GONE);

                Uri uri = mediaItem.getUri(context);
                ContentResolver cr = context.getContentResolver();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The screen width is used both for the too-small threshold below and as the
                    // target width for the reader. At 1080 px, a MediaStore thumbnail narrower
                    // than 360 px is replaced.
                    int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
                            mediaItem.getMediaId(),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            options);

                    // Sometimes the size of MediaStore's thumbnail is too small.
                    // Let's load THETA image and generate the thumbnail.
                    if (bitmap == null || bitmap.getWidth() < displayWidth / 3) {
                        // The discarded MediaStore bitmap is recycled at once, because it is
                        // replaced below by either the cached bitmap or null.
                        if (bitmap != null) bitmap.recycle();
                        // Get from cache
                        bitmap = getCacheBitmap(uri);
                        if (bitmap == null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            // Marks this holder as waiting for this Uri. The callback below
                            // applies its result only while this still matches, and a later bind
                            // of another item overwrites or clears it.
                            holder.imageUri = uri; // Cancel old loading Image

                            ThetaImageReader.readThetaImage(context, uri, displayWidth, bitmapInfo -> {
                                mHandler.post(() -> {
                                    Bitmap bitmapForView = null;
                                    if (bitmapInfo != null) {
                                        bitmapForView = bitmapInfo.bitmap;
                                    }

                                    if (bitmapForView != null) {
                                        // The result is cached even if the holder has moved on, so
                                        // the next bind of this Uri shows it at once without
                                        // reloading. The cache holds at most ten bitmaps, because
                                        // the default LruCache size of each entry is one.
                                        addCacheBitmap(uri, bitmapInfo.bitmap);
                                    } else if (uri.equals(holder.imageUri)) {
                                        // A failed load shows the error text only on a holder
                                        // still waiting for this Uri, so an unrelated row that now
                                        // uses the holder is left as it is.
                                        holder.errorText.setVisibility(View.VISIBLE);
                                    }

                                    // The image is applied only if the holder still waits for this
                                    // uri. The cache write above runs in any case.
                                    if (uri.equals(holder.imageUri)) {
                                        holder.imageView.setImageBitmap(bitmapForView);
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            });
                        }
                    }

                    // While a load is pending, the bitmap here is null, which clears the old image
                    // until the callback arrives. On a cache hit or a wide enough thumbnail, that
                    // bitmap is shown directly.
                    holder.imageView.setImageBitmap(bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.e("onBindViewHolder() image error: " + uri);
                    // Any failure in getting the thumbnail leaves the row with an empty image and
                    // the error text.
                    holder.imageView.setImageBitmap(null);
                    holder.errorText.setVisibility(View.VISIBLE);
                }

            } else if (mediaItem.getMediaType() == 3) {
                if (selectedNo >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, selectedNo);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.imageView.setVisibility(View.VISIBLE);
                holder.movieIcon.setVisibility(View.VISIBLE);
                holder.movieDuration.setVisibility(View.VISIBLE);
                // Hidden again here, because a previous bind of this holder may have left it
                // visible.
                holder.progressBar.setVisibility(View.INVISIBLE);

                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaItem.getDurationInMilliSec()) % 60);

                holder.movieDuration.setText(time);

                Uri uri = mediaItem.getUri(context);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bitmap  = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        mediaItem.getMediaId(),
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        options);

                // The MediaStore thumbnail of an equirectangular movie
                // may be missing, square or smaller than 2:1.
                // Create a Thumbnail because it will look better
                if (bitmap == null || bitmap.getWidth() != bitmap.getHeight() * 2) {
                    // Any MediaStore bitmap that is not exactly 2:1 is replaced. For example, a
                    // 512x384 thumbnail fails because 384 * 2 = 768, not 512.
                    bitmap = getCacheBitmap(uri);
                    if (bitmap == null) {
                        int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

                        holder.imageUri = uri; // Cancel old loading Image
                        holder.progressBar.setVisibility(View.VISIBLE);
                        ThetaImageReader.readThetaImageForVideo(context, uri, displayWidth, bitmapInfo -> {
                            mHandler.post(() -> {
                                Bitmap bitmapForView = null;
                                if (bitmapInfo != null) {
                                    bitmapForView = bitmapInfo.bitmap;
                                }
                                if (bitmapForView != null) {
                                    addCacheBitmap(uri, bitmapInfo.bitmap);

                                } else if (uri.equals(holder.imageUri)) {
                                    // Error
                                    holder.errorText.setVisibility(View.VISIBLE);
                                }
                                // The image is applied only if the holder still waits for this
                                // uri. The cache write above runs in any case.
                                if (uri.equals(holder.imageUri)) {
                                    holder.imageView.setImageBitmap(bitmapForView);
                                    holder.progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        });
                    }
                }
                // As with images, a null bitmap here clears the view until the asynchronous result
                // arrives.
                holder.imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public void setSelectedPosition(RecyclerView.ViewHolder holder, int position) {
        super.setSelectedPosition(holder, position);
        // The parent's selection bookkeeping always runs first. Only the redrawing that follows
        // needs a HomeListViewHolder.
        if (!(holder instanceof HomeListViewHolder)) return;

        MediaItem item = mediaItems.get(position);
        final HomeListViewHolder viewHolder = (HomeListViewHolder)holder;
        final int selectedNo = getSelectedNo(item);

        if (item.getMediaType() == 1) {
            // While select-start mode is on, every type 1 item gets a check mark except the start
            // position, which gets the start mark, even if getSelectedNo reports it as unselected.
            if ((selectedNo >= 0) || this.getmSelectStart()) {
                if ((position == getStartPosition()) && this.getmSelectStart()) {
                    viewHolder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
                } else {
                    viewHolder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
                }
            } else {
                viewHolder.setSelected(HomeListViewHolder.SelectedType.None);
            }

        } else {

            // Other items are rebound rather than updated in place, so each redraws its selection
            // number from getSelectedNo. Every other selected item is rebound too, so its number
            // follows the current selection.
            notifyItemChanged(position);

            for (MediaItem selectedItem : selectedItems) {
                int selectedPositionTmp = mediaItems.indexOf(selectedItem);
                // Items no longer in the list, where indexOf returns -1, are skipped, and so is
                // this position, because it was already notified above.
                if ((selectedPositionTmp >= 0) && (selectedPositionTmp != position)) {
                    notifyItemChanged(selectedPositionTmp);
                }
            }
        }
    }

    private Bitmap getCacheBitmap(Uri uri) {
        return mBitmapCache.get(uri);
    }

    private void addCacheBitmap(Uri uri, Bitmap bitmap) {
        mBitmapCache.put(uri, bitmap);
    }

    public void resetCache() {
        // Dropping every entry forces each row whose MediaStore thumbnail is unsuitable to run the
        // reader again the next time it is bound.
        mBitmapCache.evictAll();
    }
}
