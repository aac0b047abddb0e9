/*
 * Holds a snapshot of editing settings: decoration stacks, filter, projection, background,
 * trimming and image-correction values, plus a weak link to the Editable. The constructors fill
 * defaults, and setFromMediaEditEntryData overwrites them from stored entry data. clone returns a
 * copy that gets its own trimming rectangle and correction values, while other references stay
 * shared.
 */
package com.calnotor.edit;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.Trimming;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class Memento implements Cloneable {

    protected Stack<Stamp> mDecorStack;
    protected Stack<Stamp> mRemoveDecorStack;
    protected WeakReference<? extends Editable> mEditableReference;
    protected ImageFilter.FilterType mFilterType = ImageFilter.FilterType.NONE;
    protected Projection.ProjectionType mProjectionType;
    protected Projection.BackgroundType mBackgroundType;
    protected int mBackgroundColor;
    protected Trimming.TrimmingType mTrimmingType;
    protected int mTrimmingOriginalOrientation;
    protected int mTrimmingOrientation;
    protected Rect mTrimmingRect;
    protected ImageCorrectionItems mImageCorrectionItems;

    public Memento() {
        this(Projection.ProjectionType.MIRROR_BALL);
    }

    /**
     * Defaults: no background, ORIGINAL trimming, undefined orientations and fresh correction
     * items. The no-argument constructor uses MIRROR_BALL projection.
     */
    public Memento(Projection.ProjectionType projectionType) {
        mProjectionType = projectionType;
        mBackgroundType = Projection.BackgroundType.NONE;
        mTrimmingType = Trimming.TrimmingType.ORIGINAL;
        mTrimmingOriginalOrientation = Configuration.ORIENTATION_UNDEFINED;
        mTrimmingOrientation = Configuration.ORIENTATION_UNDEFINED;
        mImageCorrectionItems = new ImageCorrectionItems();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. Both stacks and the editable reference therefore
        // stay shared with the source.
        Object object = super.clone();

        if (object instanceof Memento) {
            Memento memento = (Memento) object;
            memento.mTrimmingRect = new Rect(memento.mTrimmingRect);
            // copy the correction values so the clone does not share them with this instance
            memento.mImageCorrectionItems = new ImageCorrectionItems();
            memento.mImageCorrectionItems.setValues(mImageCorrectionItems);
        }

        return object;
    }

    /**
     * Assigns the entry data's objects by reference. Later changes to the trimming rect or
     * correction items through either side are visible to the other.
     */
    public void setFromMediaEditEntryData(MediaEditEntryData mediaEditEntryData) {
        mFilterType = mediaEditEntryData.filterType;
        mProjectionType = mediaEditEntryData.projectionType;
        mBackgroundType = mediaEditEntryData.backgroundType;
        mBackgroundColor = mediaEditEntryData.backgroundColor;
        mTrimmingType = mediaEditEntryData.trimmingType;
        mTrimmingOriginalOrientation = mediaEditEntryData.trimmingOriginalOrientation;
        mTrimmingOrientation = mediaEditEntryData.trimmingOrientation;
        mTrimmingRect = mediaEditEntryData.trimmingRect;
        mImageCorrectionItems = mediaEditEntryData.imageCorrectionItems;
    }

    /**
     * Holds the Editable weakly, so this snapshot does not keep it alive.
     */
    public void setEditableReference(Editable editable) {
        mEditableReference = new WeakReference<Editable>(editable);
    }
}
