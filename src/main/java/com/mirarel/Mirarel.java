/*
 * Entry point of the media picker: Mirarel.from(activity).choose(types)...forResult(code) starts
 * the picker screen; obtainResult and its siblings read what it returned.
 */
package com.mirarel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mirarel.internal.entity.ViewResourceSpec;
import com.mirarel.ui.PhotoSelectionActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The calling activity is held only through a weak reference, so a builder kept after the activity
 * ends does not keep the activity alive.
 */
public final class Mirarel {

    private final WeakReference<Activity> mContext;

    private Mirarel(Activity activity) {
        mContext = new WeakReference<>(activity);
    }

    public static Mirarel from(Activity activity) {
        return new Mirarel(activity);
    }

    public SelectionSpecBuilder choose(Set<MimeType> mimeTypes) {
        return new SelectionSpecBuilder(this, mimeTypes);
    }

    /**
     * This returns null when the result intent carries no selection extra.
     */
    public static List<Uri> obtainResult(Intent data) {
        return data.getParcelableArrayListExtra(PhotoSelectionActivity.EXTRA_RESULT_SELECTION);
    }

    public static String obtainResultDirectory(Intent data) {
        return data.getStringExtra(PhotoSelectionActivity.EXTRA_RESULT_DIRECTORY);
    }

    /**
     * When the result has no position, this falls back to 0, the top of the list.
     */
    public static int obtainFirstVisiblePosition(Intent data) {
        return data.getIntExtra(PhotoSelectionActivity.EXTRA_RESULT_FIRST_VISIBLE_POSITION, 0);
    }

    Activity getActivity() {
        return mContext.get();
    }

    /**
     * The builder collects the options for one picker launch. Each setter returns the builder so
     * calls chain, and nothing is started until forResult.
     */
    public static final class SelectionSpecBuilder {
        private final Mirarel mMirarel;
        private final Set<MimeType> mMimeTypes;
        private final ViewResourceSpec mViewSpec = new ViewResourceSpec();
        /**
         * The library's own picker screen is used unless a subclass is set here.
         */
        private Class<? extends PhotoSelectionActivity> mActivityClass = PhotoSelectionActivity.class;
        private int mMinCount;
        /**
         * Without count(), the picker is asked for at least 0 items and at most 1.
         */
        private int mMaxCount = 1;
        private List<Uri> mResumeList;
        private String mResumeDirectory;
        private int mResumePosition;
        private int mResumePositionOffset;
        private int mResumeSelectMode;
        private String mDefaultDirectory;

        SelectionSpecBuilder(Mirarel mirarel, Set<MimeType> mimeTypes) {
            mMirarel = mirarel;
            mMimeTypes = mimeTypes;
        }

        public SelectionSpecBuilder photoSelectionActivityClass(Class<? extends PhotoSelectionActivity> activityClass) {
            mActivityClass = activityClass;
            return this;
        }

        public SelectionSpecBuilder count(int min, int max) {
            mMinCount = min;
            mMaxCount = max;
            return this;
        }

        /**
         * This lets a later launch reopen the picker with an earlier selection, folder, scroll
         * position and select mode. The first three come back through the obtain methods.
         */
        public SelectionSpecBuilder resume(List<Uri> selection, String directory, int firstVisiblePosition,
                                           int firstVisiblePositionOffset, int selectMode) {
            mResumeList = selection;
            mResumeDirectory = directory;
            mResumePosition = firstVisiblePosition;
            mResumePositionOffset = firstVisiblePositionOffset;
            mResumeSelectMode = selectMode;
            return this;
        }

        public SelectionSpecBuilder capture(boolean enable) {
            mViewSpec.setEnableCapture(enable);
            return this;
        }

        public SelectionSpecBuilder bindCountViewWith(int backgroundColorRes, int textColorRes) {
            mViewSpec.setCountViewColors(backgroundColorRes, textColorRes);
            return this;
        }

        public SelectionSpecBuilder enableSelectedView(boolean enable) {
            mViewSpec.setEnableSelectedView(enable);
            return this;
        }

        public SelectionSpecBuilder restrictOrientation(int orientation) {
            mViewSpec.setOrientation(orientation);
            return this;
        }

        public SelectionSpecBuilder defaultDirectory(String directory) {
            mDefaultDirectory = directory;
            return this;
        }

        public void forResult(int requestCode) {
            Activity activity = mMirarel.getActivity();
            // If the activity has already been collected, the launch is dropped without any error.
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity, mActivityClass);
            // The set is copied into an ArrayList so it can go into the intent as a Serializable,
            // and enum constants serialize by name.
            intent.putExtra(PhotoSelectionActivity.EXTRA_MIME_TYPES, new ArrayList<>(mMimeTypes));
            intent.putExtra(PhotoSelectionActivity.EXTRA_MIN_COUNT, mMinCount);
            intent.putExtra(PhotoSelectionActivity.EXTRA_MAX_COUNT, mMaxCount);
            // The view spec is Parcelable, so it travels as one extra and the picker rebuilds it
            // from the parcel.
            intent.putExtra(PhotoSelectionActivity.EXTRA_VIEW_SPEC, mViewSpec);
            // The selection is added only when resume() supplied one. It is copied because
            // putParcelableArrayListExtra needs an ArrayList.
            if (mResumeList != null) {
                intent.putParcelableArrayListExtra(PhotoSelectionActivity.EXTRA_RESUME_LIST, new ArrayList<>(mResumeList));
            }
            // The other resume values and the default directory are always put in, as null or 0
            // when they were not set.
            intent.putExtra(PhotoSelectionActivity.EXTRA_RESUME_DIRECTORY, mResumeDirectory);
            intent.putExtra(PhotoSelectionActivity.EXTRA_RESUME_FIRST_VISIBLE_POSITION, mResumePosition);
            intent.putExtra(PhotoSelectionActivity.EXTRA_RESUME_FIRST_VISIBLE_POSITION_OFSET, mResumePositionOffset);
            intent.putExtra(PhotoSelectionActivity.EXTRA_RESUME_SELECT_MODE, mResumeSelectMode);
            intent.putExtra(PhotoSelectionActivity.EXTRA_DEFAULT_DIRECTORY, mDefaultDirectory);
            // The picker's answer comes back to this activity's onActivityResult under
            // requestCode, and the static obtain methods read it.
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
