/*
 * Base RecyclerView adapter that holds the media list, the ordered selection list and the share
 * listener for subclasses. Selection works in two ways. Outside select mode, a tap toggles one
 * item. In select mode, a first tap marks a range start and a second tap adds the whole range. The
 * order of selectedItems is meaningful, because getSelectedNo returns an item's index there, which
 * subclasses display as its number.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.model.MediaItem;
import com.calnotor.utils.UriUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class HomeListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<MediaItem> mediaItems;

    protected ArrayList<MediaItem> selectedItems = new ArrayList<>();
    private boolean mSelectStart = false;
    private boolean mSelectMode = false;
    private int startPosition = -1;

    protected Context context;

    /**
     * Held weakly, so the adapter does not keep the listener alive. getOnClickShareListener may
     * return null after the listener is collected.
     */
    protected WeakReference<OnClickShareListener> weakOnClickShareListener;

    public interface OnClickShareListener {
        void onClickShare(MediaItem mediaItem);
    }

    /**
     * Leaves mediaItems null until setMediaItems is called.
     */
    public HomeListAdapter(Context context) {

        this.context = context;
    }

    public void setOnClickShareListener(OnClickShareListener listener) {
        weakOnClickShareListener = new WeakReference<>(listener);
    }

    public OnClickShareListener getOnClickShareListener() {
        if (weakOnClickShareListener == null) {
            return null;
        }
        return weakOnClickShareListener.get();
    }

    public HomeListAdapter(Context context, List<MediaItem> mediaItems) {
        this(context);
        this.mediaItems = mediaItems;
    }

    /**
     * Appends items not already selected, in the given order, so existing selection numbers stay
     * unchanged.
     */
    private void setSelectedRangeItems(ArrayList<MediaItem> items) {
        for(MediaItem item:items){
            if (selectedItems.contains(item)){
                continue;
            } else {
                Log.d("Adapter", "index: " + mediaItems.indexOf(item));
                selectedItems.add(item);
            }
        }
    }

    public void setSelectedItems(ArrayList<MediaItem> items){
        // Stores the passed list itself rather than a copy, so later changes by either side are
        // shared.
        selectedItems = items;
    }

    public ArrayList<MediaItem> getSelectedItems(){
        return selectedItems;
    }

    public MediaItem getFirstSelectedMediaItem() {
        MediaItem mediaItem = null;

        if (selectedItems.size() > 0) {
            mediaItem = selectedItems.get(0);
        }

        return mediaItem;
    }

    /**
     * Example in select mode: a tap on position 2 records it as the start, and a tap on 5 then
     * selects positions 2 to 5. A tap on an already selected item with no start pending deselects
     * it. Only the range path calls notifyDataSetChanged here.
     */
    public void setSelectedPosition(RecyclerView.ViewHolder holder, int position) {
        MediaItem item = mediaItems.get(position);

        if(!mSelectMode) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
        }else{
            if(!selectedItems.contains(item) || mSelectStart){
                if (mSelectStart){
                    rangeSelect(startPosition, position);
                }
                else {
                    startPosition = position;
                    mSelectStart = true;
                }
                notifyDataSetChanged();
            }else{
                selectedItems.remove(item);
            }
        }

    }

    public void rangeSelect(int start, int end){
        // Ordering the two ends lets the range be picked in either direction. Both ends are
        // included.
        int begin = Math.min(start, end);
        int last = Math.max(start, end);
        ArrayList<MediaItem> mediaItems = new ArrayList<>();

        for(int i = begin; i <= last; i++){
            MediaItem mediaItem = this.mediaItems.get(i);
            // Only unedited items whose Uri points to an existing file join a range, so edited or
            // missing items inside it are skipped.
            if(!mediaItem.isEdited() && UriUtil.uriFileExists(context, mediaItem.getUri(context))){
                mediaItems.add(mediaItem);
            }
        }

        setSelectedRangeItems(mediaItems);
        // Ends the pending range. startPosition keeps its last value, but it only matters while
        // mSelectStart is true.
        mSelectStart = false;
    }

    public List<MediaItem> getSelectedMediaItems() {
        // A copy, unlike getSelectedItems, which returns the live list.
        return new ArrayList<>(selectedItems);
    }

    public void clearSelectedMediaItems() {
        selectedItems.clear();
        mSelectStart = false;
        notifyDataSetChanged();
    }

    public int getSelectedNo(MediaItem mediaItem) {
        return selectedItems.indexOf(mediaItem);
    }

    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
        notifyDataSetChanged();
    }

    public void setmSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
        // Leaving select mode drops any pending range start but keeps the current selection.
        if(!mSelectMode){
            mSelectStart = false;
        }
        notifyDataSetChanged();
    }

    public boolean getmSelectStart(){
        return mSelectStart;
    }

    public int getStartPosition(){
        return startPosition;
    }

}
