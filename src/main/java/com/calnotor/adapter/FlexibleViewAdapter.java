/*
 * Shows media items in a RecyclerView as square cells, with a day header, selection state, edit
 * and export badges, and either a still thumbnail or a sphere preview. onBindViewHolder branches
 * first on whether the item was edited and then on media type, so each holder gets a full set of
 * visibility states before reuse. Unedited items load their preview through ThetaImageReader.
 * Results are posted to the main looper, stored in a small per-adapter cache keyed by Uri, and
 * applied only if the holder still shows that Uri. Selection rules come from HomeListAdapter, and
 * setSelectedPosition here redraws the affected cells.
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
import com.galvitro.spherelibrary.values.ViewProjectionType;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.ThetaImageReader;
import com.calnotor.utils.ThetaImageReader.ImageInfo;
import com.calnotor.utils.UriUtil;
import com.calnotor.viewholder.FlexibleViewHolder;
import com.calnotor.viewholder.HomeListViewHolder;
import com.pelvilia.utils.MovieUtil;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FlexibleViewAdapter extends HomeListAdapter<FlexibleViewHolder> {

    private static final Logger LOG = new Logger(FlexibleViewAdapter.class.getSimpleName());

    /**
     * Main-looper handler, so cache writes and view updates from reader callbacks happen on the
     * main thread whatever thread calls onCompleted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * With LruCache's default size of one per entry, at most 4 decoded previews are kept, and the
     * least recently used is dropped first.
     */
    private final LruCache<Uri, ImageInfo> mBitmapCache = new LruCache<>(4);

    public FlexibleViewAdapter(Context context, List<MediaItem> mediaItems) {
        super(context, mediaItems);
    }

    @Override
    public FlexibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FlexibleViewHolder flexibleViewHolder = FlexibleViewHolder.newInstance(parent);

        // Both the sphere view and the image view are sized to the parent's current width, making
        // each cell square. For example, a 1080px-wide parent gives 1080x1080. If the parent has
        // not been laid out yet, its width is 0.
        ViewGroup.LayoutParams layoutParams = flexibleViewHolder.photoTextureView.getLayoutParams();
        int size = 0;
        size += parent.getWidth();
        layoutParams.width = size;
        layoutParams.height = size;

        ViewGroup.LayoutParams imageViewLayoutParams = flexibleViewHolder.imageView.getLayoutParams();
        imageViewLayoutParams.width = size;
        imageViewLayoutParams.height = size;

        parent.requestLayout();

        return flexibleViewHolder;
    }

    @Override
    public void onBindViewHolder(final FlexibleViewHolder holder, int position) {
        MediaItem mediaItem = mediaItems.get(position);

        holder.dateText.setText(mediaItem.getDisplayString(context));
        holder.errorText.setVisibility(View.GONE);
        // Stops any read still pending for the holder's previous item. Clearing imageUri makes
        // late callbacks for that item fail the Uri check further down.
        if (holder.imageUri != null) {
            ThetaImageReader.cancel(holder.imageUri);
        }
        holder.imageUri = null;

        final MediaItem item = mediaItem;
        // The listener is looked up at click time rather than at bind time, so a listener set or
        // cleared after binding is still honoured. The weak reference may also have been cleared
        // by then.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickShareListener shareListener = getOnClickShareListener();
                if (shareListener != null) {
                    shareListener.onClickShare(item);
                }
            }
        });

        // The date header shows only on the first item of each calendar day. It compares
        // DAY_OF_YEAR and YEAR with the previous item, so two items dated the same day keep only
        // the first one's header. Position 0 always shows it.
        if (position > 0) {
            MediaItem previousItem = mediaItems.get(position - 1);
            Calendar dateCalendar1 = Calendar.getInstance();
            dateCalendar1.setTime(previousItem.getDate());
            Calendar dateCalendar2 = Calendar.getInstance();
            dateCalendar2.setTime(mediaItem.getDate());

            boolean isSameDate = (dateCalendar1.get(Calendar.DAY_OF_YEAR) == dateCalendar2.get(Calendar.DAY_OF_YEAR) &&
                    dateCalendar1.get(Calendar.YEAR) == dateCalendar2.get(Calendar.YEAR));
            if (isSameDate) {
                if (holder.dateText.getVisibility() != View.GONE) {
                    holder.dateText.setVisibility(View.GONE);
                }
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.dateText.setVisibility(View.VISIBLE);
        }

        // The item's index in the selection list, or -1 when it is not selected.
        int selectedNo = getSelectedNo(mediaItem);
        // Edited items show a decoded thumbnail file instead of the sphere preview, so the
        // progress bar is hidden right away.
        if (mediaItem.isEdited()) {
            holder.progressBar.setVisibility(View.INVISIBLE);

            if (mediaItem.getMediaType() == 1) {
                holder.setSelected(HomeListViewHolder.SelectedType.None);

                holder.photoTextureView.setVisibility(View.GONE);
                holder.movieIcon.setVisibility(View.GONE);
                holder.movieDuration.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
            } else if (mediaItem.getMediaType() == 3) {
                if (selectedNo >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, selectedNo);
                } else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }

                holder.photoTextureView.setVisibility(View.GONE);
                holder.movieIcon.setVisibility(View.VISIBLE);
                holder.movieDuration.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);
                // Minutes and the remaining seconds are each padded to at least two digits. For
                // example, 125000 ms gives toMinutes 2 and toSeconds 125 % 60 = 5, so "02:05". A
                // length of 100 minutes gives "100:00".
                String durationDisplayString = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaItem.getDurationInMilliSec()) % 60);
                holder.movieDuration.setText(durationDisplayString);
                holder.photoTextureView.setVisibility(View.INVISIBLE);
            }

            // Exported items show only the share button. Edited but unexported items show the
            // edited mark plus the projection icon and label taken from the item's projection
            // type.
            if (mediaItem.isExported()) {
                holder.editedMark.setVisibility(View.GONE);
                holder.projectionIcon.setVisibility(View.GONE);
                holder.projectionLabel.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.VISIBLE);
            } else {
                holder.editedMark.setVisibility(View.VISIBLE);
                MediaItem.ProjectionType projectionType = mediaItem.getProjectionType();
                holder.projectionIcon.setImageResource(projectionType.getResId());
                holder.projectionLabel.setText(
                        context.getResources().getText(projectionType.getTitleId()));
                holder.projectionIcon.setVisibility(View.VISIBLE);
                holder.projectionLabel.setVisibility(View.VISIBLE);
                holder.shareButton.setVisibility(View.GONE);
            }

            MediaEditEntry editEntry = mediaItem.getEditEntry();
            // Without an edit entry or a thumbnail path there is nothing to draw, so the image
            // view is hidden.
            if (editEntry == null || editEntry.thumbFilePath == null) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                // For type 1 items exported to an mp4 file, the duration is read from the exported
                // file and shown. A failure is only logged and leaves the duration view as set
                // above.
                if (mediaItem.getMediaType() == 1
                        && mediaItem.isExported()
                        && editEntry.exportedFilePath != null
                        && UriUtil.isMp4File(editEntry.exportedFilePath)) {
                    try {
                        Uri uri = editEntry.getExportedFileUri(context);
                        int duration = MovieUtil.getDuration(context, uri);
                        holder.movieDuration.setVisibility(View.VISIBLE);
                        String durationDisplayString = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
                        holder.movieDuration.setText(durationDisplayString);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                // Decodes the thumbnail file synchronously during binding. A null result from
                // decodeFile is passed straight to setImageBitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(editEntry.thumbFilePath);
                holder.imageView.setImageBitmap(bitmap);
            }
        } else {
            // Unedited items get no badges and no share button. Their selection marker depends on
            // media type.
            holder.editedMark.setVisibility(View.GONE);
            holder.projectionIcon.setVisibility(View.GONE);
            holder.projectionLabel.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);

            if (mediaItem.getMediaType() == 1) {
                // Type 1 cells show a plain check when selected, or a start marker when they are
                // the pending start of a range selection.
                if(selectedNo >= 0){
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
                }else if(position == getStartPosition() && getmSelectStart()) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
                }else{
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }
                holder.photoTextureView.setVisibility(View.INVISIBLE);
                holder.movieIcon.setVisibility(View.GONE);
                holder.movieDuration.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);

                // Recording the Uri on the holder links it to this item, for the cancel at the top
                // of the next bind and for the callback check.
                final Uri uri = mediaItem.getUri(context);
                holder.imageUri = uri;

                // A cache hit is applied at once without a reader call. A miss shows the progress
                // bar until the read completes.
                ImageInfo bitmap = getCacheBitmap(uri);
                if (bitmap != null) {
                    setPhotoTextureViewBitmap(holder, bitmap);
                } else {
                    try {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        ThetaImageReader.readThetaImage(
                                context, uri,
                                1000,
                                new ThetaImageReader.OnCompletionListener() {
                                    @Override
                                    public void onCompleted(final ImageInfo imageInfo) {
                                        // A non-null result is cached even if the holder has since
                                        // moved on, so scrolling back to the item hits the cache.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageInfo != null) {
                                                    addCacheBitmap(uri, imageInfo);
                                                }
                                                // Applies the result only if the holder was not
                                                // rebound to another Uri meanwhile. A null result
                                                // also reaches here and switches the cell to the
                                                // error state.
                                                if (uri.equals(holder.imageUri)) {
                                                    setPhotoTextureViewBitmap(holder, imageInfo);
                                                }
                                            }
                                        });
                                    }
                                });
                    } catch (Exception e) {
                        // A synchronous failure when starting the read shows the error state
                        // straight away instead of leaving the progress bar running.
                        e.printStackTrace();
                        setPhotoTextureViewBitmap(holder, null);
                    }
                }
            } else if (mediaItem.getMediaType() == 3) {
                // Type 3 cells show the selection number rather than a plain check, and their
                // sphere view is filled by the video variant of the reader.
                if (selectedNo >= 0) {
                    holder.setSelected(HomeListViewHolder.SelectedType.SelectedNo, selectedNo);
                }else {
                    holder.setSelected(HomeListViewHolder.SelectedType.None);
                }

                holder.photoTextureView.setVisibility(View.VISIBLE);
                holder.movieIcon.setVisibility(View.VISIBLE);
                holder.movieDuration.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                String durationDisplayString = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaItem.getDurationInMilliSec()),
                        TimeUnit.MILLISECONDS.toSeconds(mediaItem.getDurationInMilliSec()) % 60);
                holder.movieDuration.setText(durationDisplayString);

                final Uri uri = mediaItem.getUri(context);
                holder.imageUri = uri;
                holder.photoTextureView.setVisibility(View.INVISIBLE);

                ImageInfo bitmap = getCacheBitmap(uri);
                if (bitmap != null) {
                    setPhotoTextureViewBitmap(holder, bitmap);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Same flow as the type 1 read, but with no catch, so an exception thrown here
                    // propagates out of onBindViewHolder.
                    ThetaImageReader.readThetaImageForVideo(
                            context, uri,
                            1000,
                            new ThetaImageReader.OnCompletionListener() {
                                @Override
                                public void onCompleted(final ImageInfo imageInfo) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (imageInfo != null) {
                                                addCacheBitmap(uri, imageInfo);
                                            }
                                            if (uri.equals(holder.imageUri)) {
                                                setPhotoTextureViewBitmap(holder, imageInfo);
                                            }
                                        }
                                    });
                                }
                            });
                }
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

        if (!(holder instanceof HomeListViewHolder))
            return ;
        MediaItem mediaItem = mediaItems.get(position);
        HomeListViewHolder homeHolder = (HomeListViewHolder) holder;
        int selectedNo = getSelectedNo(mediaItem);

        // Type 1 markers depend only on this item and the pending range start, so the bound holder
        // is updated in place.
        if (mediaItem.getMediaType() == 1){
            if(selectedNo >= 0 || getmSelectStart()){
                if(position == getStartPosition() && getmSelectStart()) {
                    homeHolder.setSelected(HomeListViewHolder.SelectedType.SelectedStart);
                }else{
                    homeHolder.setSelected(HomeListViewHolder.SelectedType.SelectedCheck);
                }
            }else{
                homeHolder.setSelected(HomeListViewHolder.SelectedType.None);
            }
        }else{
            notifyItemChanged(position);//動画のときは選択された項目を個別に更新する

            // Selection numbers are indexes into selectedItems, so removing one shifts every later
            // number. For example, deselecting the first of A, B, C renumbers B from 1 to 0 and C
            // from 2 to 1, so every other selected item is rebound too.
            for(MediaItem selectedMediaItem: selectedItems){
                int index = mediaItems.indexOf(selectedMediaItem);
                if(index >= 0 && index != position) notifyItemChanged(index);
            }
        }
    }

    /**
     * Loads the decoded image with the XMP pose pitch and roll, then applies the stored initial
     * projection and view angles. A missing result or missing bitmap shows the error text instead.
     */
    private void setPhotoTextureViewBitmap(FlexibleViewHolder holder, ImageInfo imageInfo) {
        if (imageInfo != null && imageInfo.bitmap != null) {
            holder.photoTextureView.setBitmap(
                    imageInfo.bitmap, false,
                    (float) imageInfo.xmp.getPosePitchDegrees(),
                    (float) imageInfo.xmp.getPoseRollDegrees());

            String initialViewProjectionType = imageInfo.xmp.getInitialViewProjectionType();
            ViewProjectionType viewProjectionType = ViewProjectionType.Companion.getFromXmp(initialViewProjectionType);
            // Falls back to MIRROR_BALL when getFromXmp returns null for the stored projection
            // value.
            if (viewProjectionType == null) viewProjectionType = ViewProjectionType.MIRROR_BALL;
            holder.photoTextureView.setViewProjectionType(viewProjectionType);

            // The angle is reset before the initial pitch and yaw are applied, so a recycled view
            // does not keep the previous image's orientation.
            holder.photoTextureView.resetAngle();
            holder.photoTextureView.setPitch((float) imageInfo.xmp.getInitialPitchDegrees());
            holder.photoTextureView.setYaw((float) imageInfo.xmp.getInitialHeadDegrees());

            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.photoTextureView.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.photoTextureView.setVisibility(View.INVISIBLE);
            holder.errorText.setVisibility(View.VISIBLE);
        }
    }

    private ImageInfo getCacheBitmap(Uri uri) {
        return mBitmapCache.get(uri);
    }

    private void addCacheBitmap(Uri uri, ImageInfo imageInfo) {
        mBitmapCache.put(uri, imageInfo);
    }

    /**
     * Cached entries are keyed only by Uri, so this must be called when content at an already
     * cached Uri may have changed.
     */
    public void resetCache() {
        mBitmapCache.evictAll();
    }

}
