/*
 * Keeps one shared undo/redo history of image edits. Each filter, projection, trimming, stamp and
 * correction setter writes into the live Memento and pushes a clone onto the undo stack, so every
 * snapshot holds the full settings in force after that step, while stamp changes live only as
 * add/remove deltas on the pushed snapshot. undo and redo move snapshots between the two stacks
 * and apply either the settings or the stamp delta to the Editable, which every entry reaches
 * through a weak reference. invalidate rebuilds the view by applying the current settings and then
 * replaying all stamp deltas from oldest to newest.
 */
package com.calnotor.edit;

import android.graphics.Rect;
import android.util.Log;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.Trimming;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class Editor {

    /**
     * Created eagerly and reached only through getEditor, since the constructor is private.
     */
    private static Editor sSingleton = new Editor();
    private final static String TAG = "Editor";
    /**
     * Only setEdited sets this flag, and the two clear methods reset it; undo, redo and the
     * setters leave it alone.
     */
    private boolean mIsEdited;

    /**
     * The bottom entry is the base snapshot and the top is the latest step; Stack iterates from
     * index 0 upward, so loops over it run oldest first.
     */
    private Stack<Memento> mUndoStack = new Stack<Memento>();
    /**
     * Filled only by undo and emptied by pushMemento, so any new edit discards the redo branch.
     */
    private Stack<Memento> mRedoStack = new Stack<Memento>();
    /**
     * Live state read by all getters; its stamp stacks are nulled after each push so a delta is
     * recorded only once.
     */
    private Memento        mMemento   = new Memento();

    /**
     * The undo stack may hold UNDO_STACK_SIZE + 1 entries, the base plus 10 undoable steps; the
     * 12th push drops the oldest.
     */
    private final static int UNDO_STACK_SIZE = 10;

    private Editor() {
    }

    public static Editor getEditor() {
        return sSingleton;
    }

    /**
     * A null argument is ignored. The new weak reference is written into the live memento and
     * every stacked snapshot, so undo, redo and replay all reach the same Editable.
     */
    public void setEditable(Editable editable) {
        if (editable != null) {
            mMemento.mEditableReference = new WeakReference<>(editable);
            if (!mUndoStack.empty()) {
                for (Memento memento : mUndoStack) {
                    memento.mEditableReference = new WeakReference<>(editable);
                }
            } else {
                // With an empty history, the current settings are pushed as the base snapshot that
                // later undos fall back to.
                pushMemento();
            }
            if (!mRedoStack.empty()) {
                for (Memento memento : mRedoStack) {
                    memento.mEditableReference = new WeakReference<>(editable);
                }
            }
        }
    }

    /**
     * Returns null when no reference is set or the Editable has been garbage-collected.
     */
    public Editable getEditable() {
        return mMemento.mEditableReference != null ? mMemento.mEditableReference.get() : null;
    }

    /**
     * The fresh memento has no editable reference, so nothing is drawn until setEditable is
     * called, which then seeds a new base since the undo stack is empty.
     */
    public void clear(Projection.ProjectionType type) {
        initEditStates();
        mUndoStack.clear();
        mRedoStack.clear();
        mMemento = new Memento(type);
        mIsEdited = false;
    }

    /**
     * Installs the given memento as live state with empty stacks; a later setEditable pushes it as
     * the base, and invalidateForInitMemento can display it meanwhile.
     */
    public void clearToInitMemento(Memento memento) {
        mUndoStack.clear();
        mRedoStack.clear();
        mMemento = memento;
        mIsEdited = false;
        initEditStates();
    }

    public boolean isEdited() {
        return mIsEdited;
    }

    public void setEdited(boolean edited) {
        this.mIsEdited = edited;
    }

    /**
     * True only when there is more than the base entry, so the base snapshot is left in place.
     */
    public boolean isUndoEnable() {
        return (mUndoStack.size() > 1);
    }

    public boolean isRedoEnable() {
        return !mRedoStack.empty();
    }

    /**
     * Does nothing while the undo stack is empty.
     */
    public void invalidate() {
        if (!mUndoStack.empty()) {
            Memento memento = mMemento;
            if(memento != null) {
                Editable editable = null;
                if (mMemento.mEditableReference != null) {
                    editable = mMemento.mEditableReference.get();
                }
                if (editable != null) {
                    editable.setFilter(mMemento.mFilterType);
                    editable.setProjection(mMemento.mProjectionType, mMemento
                                           .mBackgroundType, mMemento.mBackgroundColor);
                    editable.setTrimming(mMemento.mTrimmingType, mMemento
                                         .mTrimmingOriginalOrientation,
                                         mMemento.mTrimmingOrientation, mMemento.mTrimmingRect);
                    // Settings are applied and drawn first; stamps are replayed afterwards.
                    editable.draw();
                    // Each entry's adds run before its removes, oldest entry first, so a stamp
                    // added in one step and removed in a later one ends up absent.
                    Iterator<Memento> ite = mUndoStack.iterator();
                    while (ite.hasNext()) {
                        Memento restoredMemento = ite.next();
                        Editable restoredEditable = null;
                        if (restoredMemento.mEditableReference != null) {
                            restoredEditable = restoredMemento.mEditableReference.get();
                        }

                        if (restoredEditable != null) {
                            Stack<Stamp> decorStack = restoredMemento.mDecorStack;
                            if (decorStack != null) {
                                for (Stamp stamp : decorStack) {
                                    restoredEditable.addStamp(stamp, false);
                                }
                            }
                            Stack<Stamp> removeDecorStack = restoredMemento.mRemoveDecorStack;
                            if (removeDecorStack != null) {
                                for (Stamp stamp : removeDecorStack) {
                                    restoredEditable.removeStamp(stamp);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Undo Drawing
     */
    public void undo() {
        // The popped entry moves to the redo stack whether or not an Editable is still reachable.
        if (!mUndoStack.empty()) {
            Memento memento = mUndoStack.pop();
            mRedoStack.push(memento);

            Editable editable = null;

            Stack<Stamp> decorStack = memento.mDecorStack;
            Stack<Stamp> removeDecorStack = memento.mRemoveDecorStack;
            // A stamp entry is undone by reversing its delta; mMemento stays as is because
            // settings did not change at that step.
            if (decorStack != null || removeDecorStack != null) {
                if (memento.mEditableReference != null) {
                    editable = memento.mEditableReference.get();
                } else {
                    editable = null;
                }
                if (editable != null) {
                    // Reversal: stamps the step added are removed and stamps it removed are added
                    // back, e.g. a step that added A and removed B leaves A gone and B shown.
                    if (decorStack != null) {
                        for (Stamp stamp : decorStack) {
                            editable.removeStamp(stamp);
                        }
                    }
                    if (removeDecorStack != null) {
                        for (Stamp stamp : removeDecorStack) {
                            editable.addStamp(stamp, false);
                        }
                    }
                    editable.draw();

                }
            } else {
                // A settings entry is undone by taking the settings of the entry now on top.
                try {
                    if (!mUndoStack.empty()) {
                        mMemento = (Memento) mUndoStack.peek().clone();
                        // The copy's deltas are nulled so the live memento does not carry the top
                        // entry's stamp change into the next push.
                        mMemento.mDecorStack = null;
                        mMemento.mRemoveDecorStack = null;

                    } else {
                        // With no entry left, defaults are used but the weak reference is kept so
                        // the Editable can still be reached.
                        mMemento = new Memento();
                        mMemento.mEditableReference = memento.mEditableReference;
                    }
                    if (mMemento.mEditableReference != null) {
                        editable = mMemento.mEditableReference.get();
                    }

                    if (editable != null) {
                        editable.setFilter(mMemento.mFilterType);
                        editable.setProjection(mMemento.mProjectionType, mMemento
                                               .mBackgroundType, mMemento.mBackgroundColor);
                        editable.setTrimming(mMemento.mTrimmingType, mMemento
                                             .mTrimmingOriginalOrientation, mMemento
                                             .mTrimmingOrientation, mMemento.mTrimmingRect);
                        editable.draw();
                    } else {

                        Log.e(TAG, "Can't get the editable to restore.");
                    }
                } catch (CloneNotSupportedException e) {

                    Log.e(TAG, e.getMessage());
                }

            }
        }
    }

    /**
     * Redo Drawing
     */
    public void redo() {
        if (!mRedoStack.empty()) {
            // The redone entry becomes the live state, settings and delta alike.
            mMemento = mRedoStack.pop();
            Editable editable = null;
            if (mMemento.mEditableReference != null) {
                editable = mMemento.mEditableReference.get();
            }
            if (editable != null) {
                Stack<Stamp> decorStack = mMemento.mDecorStack;
                Stack<Stamp> removeDecorStack = mMemento.mRemoveDecorStack;
                // An entry with no delta is a settings step, so its settings are applied;
                // otherwise only its stamp delta is replayed forward.
                if (decorStack == null && removeDecorStack == null) {
                    editable.setFilter(mMemento.mFilterType);
                    editable.setProjection(mMemento.mProjectionType, mMemento
                                           .mBackgroundType, mMemento.mBackgroundColor);
                    editable.setTrimming(mMemento.mTrimmingType, mMemento
                                         .mTrimmingOriginalOrientation, mMemento
                                         .mTrimmingOrientation, mMemento.mTrimmingRect);
                } else {
                    if (decorStack != null) {
                        for (Stamp stamp : decorStack) {
                            editable.addStamp(stamp, false);
                        }
                    }
                    if (removeDecorStack != null) {
                        for (Stamp stamp : removeDecorStack) {
                            editable.removeStamp(stamp);
                        }
                    }
                }
                editable.draw();
            } else {

                Log.e(TAG, "Can't get the editable to restore.");
            }
            try {
                // The clone keeps the delta for later undo and replay, while the live copy drops
                // it. Trimming here discards the oldest entry directly, without the delta merge
                // pushMemento performs.
                mUndoStack.push((Memento) mMemento.clone());
                mMemento.mDecorStack = null;
                mMemento.mRemoveDecorStack = null;
                if (mUndoStack.size() > UNDO_STACK_SIZE + 1) {
                    mUndoStack.remove(0);
                }
            } catch (CloneNotSupportedException e) {

                Log.e(TAG, e.getMessage());
            }

        }
    }

    /**
     * Returns 0 when the Editable is unreachable.
     */
    public int getEditableType() {
        Editable editable = null;
        if (mMemento.mEditableReference != null) {
            editable = mMemento.mEditableReference.get();
        }
        if (editable != null) {
            return editable.getEditableType();
        } else {
            return 0;
        }
    }

    public void setFilter(ImageFilter.FilterType filterType) {
        mMemento.mFilterType = filterType;
        pushMemento();
    }

    public ImageFilter.FilterType getFilterType() {
        return mMemento.mFilterType;
    }

    public void setProjection(Projection.ProjectionType projectionType,
                              Projection.BackgroundType backgroundType, int backgroundColor) {
        mMemento.mProjectionType = projectionType;
        mMemento.mBackgroundType = backgroundType;
        mMemento.mBackgroundColor = backgroundColor;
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

    public void setTrimming(Trimming.TrimmingType trimmingType,
                            int trimmingOriginalOrientation, int trimmingOrientation,
                            Rect trimmingRect) {
        mMemento.mTrimmingType = trimmingType;
        mMemento.mTrimmingOriginalOrientation = trimmingOriginalOrientation;
        mMemento.mTrimmingOrientation = trimmingOrientation;
        // The Rect is stored as passed, so the snapshot pushed next shares this reference with the
        // caller.
        mMemento.mTrimmingRect = trimmingRect;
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
     * Both arguments must be non-null because clone is called on them. The clones are shallow:
     * later pushes or pops on the caller's stacks leave the snapshot unchanged, but the Stamp
     * objects are shared.
     */
    public void setDecor(Stack<Stamp> decor, Stack<Stamp> removeDecor) {
        mMemento.mDecorStack = (Stack<Stamp>) decor.clone();
        mMemento.mRemoveDecorStack = (Stack<Stamp>) removeDecor.clone();
        pushMemento();
    }

    public void setImageCorrectionItems(ImageCorrectionItems imageCorrectionItems) {
        // Values are copied into the memento's own items object instead of keeping the caller's
        // object.
        mMemento.mImageCorrectionItems.setValues(imageCorrectionItems);
        pushMemento();
    }

    /**
     * Returns the live object, so changing it alters the current state without pushing a snapshot.
     */
    public ImageCorrectionItems getImageCorrectionItems() {
        return mMemento.mImageCorrectionItems;
    }

    public void draw() {
        Editable editable = null;
        if (mMemento.mEditableReference != null) {
            editable = mMemento.mEditableReference.get();
        }
        if (editable != null) {
            editable.draw();
        }
    }

    /**
     * Pushes a clone of the live memento, trims the history and clears redo; redo is cleared even
     * if cloning fails.
     */
    private void pushMemento() {
        try {
            mUndoStack.push((Memento) mMemento.clone());
            // After the push the delta exists only on the snapshot, so the next push does not
            // record it again.
            mMemento.mDecorStack = null;
            mMemento.mRemoveDecorStack = null;
            if (mUndoStack.size() > UNDO_STACK_SIZE + 1) {
                dropOldestMemento();
            }
        } catch (CloneNotSupportedException e) {

            Log.e(TAG, e.getMessage());
        }
        mRedoStack.clear();
    }

    /**
     * Removes the oldest snapshot and carries its stamp changes into the new base entry so that
     * invalidate still replays them.
     */
    private void dropOldestMemento() {
        // The entry above the dropped one becomes the new base and absorbs the dropped delta.
        // Example: dropped adds A and removes B, base adds B and removes C; B leaves the removed
        // list, so added becomes A, B and removed becomes C, and replay gives the same result as
        // both steps did.
        Memento dropped = mUndoStack.remove(0);
        Memento base = mUndoStack.firstElement();
        Stack<Stamp> added = new Stack<Stamp>();
        Stack<Stamp> removed = new Stack<Stamp>();
        if (dropped.mDecorStack != null) {
            added.addAll(dropped.mDecorStack);
        }
        if (dropped.mRemoveDecorStack != null) {
            removed.addAll(dropped.mRemoveDecorStack);
        }
        if (base.mDecorStack != null) {
            for (Stamp stamp : base.mDecorStack) {
                removed.remove(stamp);
                if (!added.contains(stamp)) {
                    added.push(stamp);
                }
            }
        }
        if (base.mRemoveDecorStack != null) {
            removed.addAll(base.mRemoveDecorStack);
        }
        // A base with nothing merged keeps null deltas, so undo still treats it as a settings
        // entry.
        if (!added.isEmpty() || !removed.isEmpty()) {
            base.mDecorStack = added;
            base.mRemoveDecorStack = removed;
        }
    }

    /**
     * Resets the twelve edit-state singletons by calling init on each; both clear methods run it.
     */
    void initEditStates() {
        AnimationEditMainState.getInstance().init();
        AnimationEditPositionState.getInstance().init();
        AnimationEditPropertyState.getInstance().init();
        AnimationLastEditState.getInstance().init();
        AnimationSelectState.getInstance().init();
        ImageCorrectionEditState.getInstance().init();
        ProjectionEditState.getInstance().init();
        StampEditState.getInstance().init();
        StampTextSelectState.getInstance().init();
        TextEditState.getInstance().init();
        TypeCropEditState.getInstance().init();
        ShareEditState.getInstance().init();
    }

    /**
     * Same rebuild as invalidate, but it runs even with an empty undo stack, so a memento
     * installed by clearToInitMemento can be shown before any snapshot exists.
     */
    public void invalidateForInitMemento() {
        Memento memento = mMemento;
        if(memento != null) {
            Editable editable = null;
            if (mMemento.mEditableReference != null) {
                editable = mMemento.mEditableReference.get();
            }
            if (editable != null) {
                editable.setFilter(mMemento.mFilterType);
                editable.setProjection(mMemento.mProjectionType, mMemento
                        .mBackgroundType, mMemento.mBackgroundColor);
                editable.setTrimming(mMemento.mTrimmingType, mMemento
                                .mTrimmingOriginalOrientation,
                        mMemento.mTrimmingOrientation, mMemento.mTrimmingRect);
                editable.draw();
                Iterator<Memento> ite = mUndoStack.iterator();
                while (ite.hasNext()) {
                    Memento restoredMemento = ite.next();
                    Editable restoredEditable = null;
                    if (restoredMemento.mEditableReference != null) {
                        restoredEditable = restoredMemento.mEditableReference.get();
                    }

                    if (restoredEditable != null) {
                        Stack<Stamp> decorStack = restoredMemento.mDecorStack;
                        if (decorStack != null) {
                            for (Stamp stamp : decorStack) {
                                restoredEditable.addStamp(stamp, false);
                            }
                        }
                        Stack<Stamp> removeDecorStack = restoredMemento.mRemoveDecorStack;
                        if (removeDecorStack != null) {
                            for (Stamp stamp : removeDecorStack) {
                                restoredEditable.removeStamp(stamp);
                            }
                        }
                    }
                }
            }
        }
    }
}
