/*
 * The URIs the user picked, in pick order, with the media types and count range allowed.
 */
package com.mirarel.internal.model;

import android.net.Uri;
import android.os.Bundle;

import com.mirarel.MimeType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectedUriCollection {

    private static final String STATE_SELECTION = "com.mirarel.internal.model.SelectedUriCollection.STATE_SELECTION";

    /**
     * LinkedHashSet keeps pick order and holds each URI only once; add returns false for a URI
     * that is already picked.
     */
    private final Set<Uri> mUris = new LinkedHashSet<>();
    private final Set<MimeType> mMimeTypeSet;
    private final int mMinCount;
    private final int mMaxCount;

    public SelectedUriCollection(Set<MimeType> mimeTypeSet, int minCount, int maxCount) {
        // A null type set becomes an empty set, so getMimeTypeSet never returns null.
        mMimeTypeSet = mimeTypeSet == null ? EnumSet.noneOf(MimeType.class) : mimeTypeSet;
        mMinCount = minCount;
        mMaxCount = maxCount;
    }

    /**
     * When state was saved, the saved selection replaces whatever was set before, such as a resume
     * list, so picks made before a rotation survive it.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        List<Uri> saved = savedInstanceState.getParcelableArrayList(STATE_SELECTION);
        // If the key is missing, the current selection stays as it is.
        if (saved != null) {
            mUris.clear();
            mUris.addAll(saved);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(mUris));
    }

    public void prepareSelectionRecordsFrom(List<Uri> uris) {
        mUris.clear();
        if (uris != null) {
            mUris.addAll(uris);
        }
    }

    /**
     * Does not check the maximum; callers test isCountOver first.
     */
    public boolean add(Uri uri) {
        return mUris.add(uri);
    }

    public boolean remove(Uri uri) {
        return mUris.remove(uri);
    }

    public void clear() {
        mUris.clear();
    }

    public boolean isEmpty() {
        return mUris.isEmpty();
    }

    public boolean isSelected(Uri uri) {
        return mUris.contains(uri);
    }

    public int count() {
        return mUris.size();
    }

    /** True when no more may be picked; a maximum of 0 or less sets no limit. */
    public boolean isCountOver() {
        // Example: with a maximum of 1 and one URI picked, this is true; with a maximum of 0, it
        // is always false.
        return mMaxCount > 0 && mUris.size() >= mMaxCount;
    }

    public boolean isCountInRange() {
        // Example: with a minimum of 0 and a maximum of 1, counts of 0 and 1 are in range and 2 is
        // not; a maximum of 0 or less puts no upper bound.
        return mUris.size() >= mMinCount && (mMaxCount <= 0 || mUris.size() <= mMaxCount);
    }

    public List<Uri> asList() {
        // A copy, so callers cannot change the selection through it.
        return new ArrayList<>(mUris);
    }

    public Set<MimeType> getMimeTypeSet() {
        return mMimeTypeSet;
    }
}
