/*
 * Holds a snapshot of edit settings: filter, projection and background, BGM with its start time,
 * trimming type, orientations and rectangle, image correction values and video trim type, each
 * starting from a default. setFromMediaEditEntryData fills it from stored entry data, and clone
 * gives a copy whose trim rectangle and correction items are new objects, while other reference
 * fields stay shared with the source. The editable it belongs to is held only through a weak
 * reference.
 */
package com.pelvilia.edit;

import android.graphics.Rect;

import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.VideoTrimType;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;

/**
 * 編集情報の保存と復帰を行う.
 *
 */
public class Memento implements Cloneable {

    /** 編集情報に対する参照 */
    protected WeakReference<? extends Editable> mEditableReference;

    /** フィルタ種別 */
    protected FilterType mFilterType = FilterType.NONE;

    /** 投影種別 */
    protected Projection.ProjectionType mProjectionType =
            Projection.ProjectionType.MIRROR_BALL;

    /** 背景種別 */
    protected Projection.BackgroundType mBackgroundType =
            Projection.BackgroundType.NONE;

    /** 背景色 */
    protected int mBackgroundColor;

    /** BGM種別 */
    protected BgmType mBgmType = BgmType.NONE;

    /** BGM */
    protected Bgm mBgm;

    /** BGM開始時刻 */
    protected long mBGMStartTime;

    /** トリミングの有無 */
    protected Trimming.TrimmingType mTrimmingType =
            Trimming.TrimmingType.ORIGINAL;

    /** トリミング矩形の元向き */
    protected int mTrimmingOriginalOrientation = 0;

    /** トリミング矩形の向き */
    protected int mTrimmingOrientation = 0;

    /** トリミング矩形 */
    protected Rect mTrimmingRect;

    /** 画像補正値 */
    protected ImageCorrectionItems mImageCorrectionItems = new ImageCorrectionItems();

    /** 動画切り抜き種別 */
    protected VideoTrimType mVideoTrimType = VideoTrimType.TRIMMING;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, so the two mutable objects below are
        // replaced to keep the copy and the source from sharing them.
        Object obj = super.clone();
        if (obj instanceof Memento) {
            Memento clonedObj = (Memento) obj;
            clonedObj.mTrimmingRect = new Rect(clonedObj.mTrimmingRect);
            clonedObj.mImageCorrectionItems = new ImageCorrectionItems();
            // The new items object takes its values from this memento's items, so later changes to
            // either side stay separate.
            clonedObj.mImageCorrectionItems.setValues(mImageCorrectionItems);
        }
        return obj;
    }

    /**
     * MediaEditEntryDataからMementoを構築します。
     */
    public void setFromMediaEditEntryData(MediaEditEntryData data, Bgm bgm) {
        mFilterType = data.filterTypeVideo;
        mProjectionType = data.projectionType;
        mBackgroundType = data.backgroundType;
        mBackgroundColor = data.backgroundColor;
        mBgmType = data.bgmType;
        mBgm = bgm;
        mBGMStartTime = data.bgmStartTime;
        // The correction items and, below, the trimming rectangle are the very objects held by
        // data, so changing them changes data too until clone makes separate ones.
        mImageCorrectionItems = data.imageCorrectionItems;
        mVideoTrimType = data.videoTrimType;
        mTrimmingType = data.trimmingType;
        mTrimmingOriginalOrientation = data.trimmingOriginalOrientation;
        mTrimmingOrientation = data.trimmingOrientation;
        mTrimmingRect = data.trimmingRect;

    }

    /**
     * Editable参照を設定します。
     *
     * @param editable 編集情報
     */
    public void setEditableReference(final Editable editable) {
        // The weak reference does not keep the editable alive; a caller using mEditableReference
        // must expect get() to return null.
        mEditableReference = new WeakReference<>(editable);
    }
}
