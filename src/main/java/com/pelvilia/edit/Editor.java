/*
 * Keeps one shared set of edit settings (filter, projection, trimming, BGM, image correction and
 * video trim type) in a current Memento, plus thumbnail, frame-rate and duration data for the edit
 * screens. Most setters change the current Memento and then push a clone onto a bounded undo
 * stack, which also empties the redo stack. The target Editable is held weakly, so the editor
 * never keeps a view alive. invalidateForInitMemento pushes the stored settings back into the live
 * Editable and redraws it.
 */
package com.pelvilia.edit;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.VideoTrimType;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

public class Editor {
    private static final Logger LOG = new Logger(Editor.class.getSimpleName());
    /**
     * The undo stack holds this many entries plus one, since the newest snapshot is the current
     * state rather than a step back.
     */
    private static final int UNDO_STACK_SIZE = 10;
    /**
     * Created eagerly when the class loads, so getEditor never returns null and every caller
     * shares the same stacks and Memento.
     */
    private static Editor sSingleton = new Editor();

    private Stack<Memento> mUndoStack;
    private Stack<Memento> mRedoStack;

    /**
     * Current settings. Setters change it in place, and pushMemento records a clone of it.
     */
    private Memento mMemento;
    /**
     * Only setEdited, clear and clearToInitMemento change this. Pushing a snapshot does not mark
     * the edit as done.
     */
    private boolean mIsEdited;
    private Bitmap[] mBitmaps;
    private Bitmap[] mFilteredBitmaps;
    private float mFrameRate;
    private int mDuration;

    private Editor() {
        LOG.i("Editor()");
        mUndoStack = new Stack<>();
        mRedoStack = new Stack<>();

        mMemento = new Memento();
    }

    public static Editor getEditor() {
        return sSingleton;
    }

    public void clear() {
        LOG.i("clear()");
        mUndoStack.clear();
        mRedoStack.clear();

        mMemento = new Memento();

        mIsEdited = false;
    }

    /**
     * Adopts the given Memento as the current state without pushing it, so the undo stack starts
     * empty. It also resets every edit-state singleton, which clear does not do.
     */
    public void clearToInitMemento(Memento initMemento) {
        mUndoStack.clear();
        mRedoStack.clear();

        mMemento = initMemento;

        mIsEdited = false;

        initEditStates();
    }

    public boolean isEdited() {
        return mIsEdited;
    }

    public void setEdited(boolean isEdited) {
        mIsEdited = isEdited;
    }

    /**
     * Returns 0 when no Editable was set or its weak reference has been cleared.
     */
    public int getEditableType() {
        LOG.i("getEditableType()");
        Editable editable = null;
        if (mMemento.mEditableReference != null) {
            editable = mMemento.mEditableReference.get();
        }

        if (editable != null) {
            return editable.getEditableType();
        }
        return 0;
    }

    public void setFilter(FilterType type) {
        LOG.i(String.format("setFilter(type:%s)", type));
        mMemento.mFilterType = type;
        pushMemento();
    }

    public FilterType getFilterType() {
        return mMemento.mFilterType;
    }

    public void setProjection(Projection.ProjectionType type, Projection.BackgroundType bgType,
                              int bgColor) {
        LOG.i(String.format("setProjection(type:%s, bgType:%s, bgColor:%d)",
                type, bgType, bgColor));
        mMemento.mProjectionType = type;
        mMemento.mBackgroundType = bgType;
        mMemento.mBackgroundColor = bgColor;
        pushMemento();
    }

    public Projection.ProjectionType getProjectionType() {
        return mMemento.mProjectionType;
    }

    public Projection.BackgroundType getBackgroundType() {
        return mMemento.mBackgroundType;
    }

    public int getBackgroundColor() {
        return mMemento.mBackgroundColor;
    }

    public void setTrimming(Trimming.TrimmingType type, int originalOrientation,
                            int orientation, Rect rect) {
        LOG.i(String.format("setTrimming(type:%s,originalOrientation:%d,rect:%s)",
                type, orientation, rect));

        mMemento.mTrimmingType = type;
        mMemento.mTrimmingOriginalOrientation = originalOrientation;
        mMemento.mTrimmingOrientation = orientation;
        mMemento.mTrimmingRect = rect;
        pushMemento();
    }

    public Trimming.TrimmingType getTrimmingType() {
        return mMemento.mTrimmingType;
    }

    public int getTrimmingOriginalOrientation() {
        return mMemento.mTrimmingOriginalOrientation;
    }

    public int getTrimmingOrientation() {
        return mMemento.mTrimmingOrientation;
    }

    public Rect getTrimmingRect() {
        return mMemento.mTrimmingRect;
    }

    /**
     * Unlike the other setters, this records the BGM without pushing a snapshot, so the undo and
     * redo stacks are left as they are.
     */
    public void setBgm(BgmType bgmType, Bgm bgm, long bgmStartTime) {
        LOG.i(String.format("setBgm(bgmType:%s,bgm:%s,bgmStartTime:%s)",
                bgmType,bgm,bgmStartTime));

        mMemento.mBgmType = bgmType;
        mMemento.mBgm = bgm;
        mMemento.mBGMStartTime = bgmStartTime;
    }

    public BgmType getBgmType() {
        return mMemento.mBgmType;
    }

    public Bgm getBgm() {
        return mMemento.mBgm;
    }

    public long getBgmStartTime() {
        return mMemento.mBGMStartTime;
    }

    public void setImageCorrectionItems(ImageCorrectionItems correctionItems) {
        // Copies the values into the Memento's own items object instead of replacing the
        // reference.
        mMemento.mImageCorrectionItems.setValues(correctionItems);
        pushMemento();
    }

    public ImageCorrectionItems getImageCorrectionItems() {
        return mMemento.mImageCorrectionItems;
    }

    /**
     * A null editable is ignored. Otherwise every stored snapshot is pointed at the new Editable,
     * so any later restore targets the current view.
     */
    public void setEditable(Editable editable) {
        LOG.i("setEditable()");
        if (editable != null) {
            mMemento.mEditableReference = new WeakReference<>(editable);
            // 新規で編集したときにrundoできないので
            if (!mUndoStack.empty()) {
                Iterator<Memento> iterator = mUndoStack.iterator();
                while (iterator.hasNext()) {
                    iterator.next().mEditableReference = new WeakReference<>(editable);
                }
            } else {
                // With no history yet, the first snapshot is pushed here, so later edits have a
                // base state to go back to.
                pushMemento();
            }
            if (!mRedoStack.empty()) {
                Iterator<Memento> iterator = mRedoStack.iterator();
                while (iterator.hasNext()) {
                    iterator.next().mEditableReference = new WeakReference<>(editable);
                }
            }
        }
    }

    public Editable getEditable() {
        return mMemento.mEditableReference != null ? mMemento.mEditableReference.get() : null;
    }

    private void pushMemento() {
        try {
            LOG.i("pushMemento()");
            // Pushes a clone, because later setters keep changing mMemento in place. If cloning
            // fails, only a warning is logged, but the redo stack is still cleared.
            mUndoStack.push((Memento)mMemento.clone());
            // Drops the oldest entry, at the bottom of the stack. For example, a 12th push removes
            // index 0 and leaves 11 entries.
            if (mUndoStack.size() > UNDO_STACK_SIZE + 1) {
                mUndoStack.remove(0);
            }
        } catch (CloneNotSupportedException e) {
            LOG.w(e.getMessage(), e);
        }
        mRedoStack.clear();
    }

    public void setThumbnails(Bitmap[] bitmaps) {
        LOG.i("setThumbnails()");
        mBitmaps = bitmaps;
        // Copies only the array of references. filterThumbnails can then replace entries in
        // mFilteredBitmaps while mBitmaps keeps the unfiltered originals for the next filter. A
        // null array fails here on length.
        mFilteredBitmaps = Arrays.copyOf(mBitmaps, mBitmaps.length);
    }

    public Bitmap[] getThumbnails() {
        return mFilteredBitmaps;
    }

    public void filterThumbnails(FilterType filter) {
        LOG.i(String.format("filterThumbnails(filter:%s)", filter));
        // Does nothing until setThumbnails has been called. Each pass filters from the originals,
        // so filters never stack on one another.
        if (mBitmaps != null) {
            for (int i = 0; i < mBitmaps.length; i++) {
                mFilteredBitmaps[i] = filter.doFilter(mBitmaps[i]);
            }
        }
    }

    public void setFrameRate(float frameRate) {
        LOG.i(String.format("setFrameRate(frameRate:%s)", frameRate));
        mFrameRate = frameRate;
    }

    public float getFrameRate() {
        LOG.i("setFrameRate()");
        return mFrameRate;
    }

    public void setDuration(int duration) {
        LOG.i(String.format("setDuration(duration:%d)", duration));
        mDuration = duration;
    }

    public float getDuration() {
        LOG.i("getDuration()");
        return mDuration;
    }

    public VideoTrimType getVideoTrimType() {
        // A Memento with no trim type set reports TRIMMING.
        if(mMemento.mVideoTrimType == null) {
            return VideoTrimType.TRIMMING;
        }
        return mMemento.mVideoTrimType;
    }

    public void setVideoTrimType(VideoTrimType videoTrimType) {
        LOG.i("setVideoTrimType()");
        mMemento.mVideoTrimType = videoTrimType;
        pushMemento();
    }

    /**
     * Resets each edit-screen state singleton in a fixed order, whatever the current Memento
     * holds.
     */
    public void initEditStates(){
        LOG.i("initEditStates()");
        ProjectionEditState.getInstance().init();
        FilterEditState.getInstance().init();
        ImageCorrectionEditState.getInstance().init();
        TrimEditState.getInstance().init();
        BgmMainState.getInstance().init();
        BgmEditState.getInstance().init();
        TypeCropEditState.getInstance().init();
    }

    public void invalidateForInitMemento(){
        if(mMemento != null) {
            Editable editable = null;
            if(mMemento.mEditableReference != null){
                editable = mMemento.mEditableReference.get();
            }
            // Skipped when the Editable has been garbage-collected. Otherwise it applies filter,
            // projection, trimming and BGM from the Memento, then draws once after all four are
            // set.
            if(editable != null){
                editable.setFilter(mMemento.mFilterType);
                editable.setProjection(mMemento.mProjectionType, mMemento.mBackgroundType, mMemento.mBackgroundColor);
                editable.setTrimming(mMemento.mTrimmingType, mMemento.mTrimmingOriginalOrientation, mMemento.mTrimmingOrientation, mMemento.mTrimmingRect);
                editable.setBgm(mMemento.mBgmType, mMemento.mBgm, mMemento.mBGMStartTime);
                editable.draw();
            }
        }
    }
}
