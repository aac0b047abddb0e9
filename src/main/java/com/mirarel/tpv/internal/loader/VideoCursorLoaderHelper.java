/*
 * Builds a SQL selection and its bound arguments for video queries. The selection is a fixed
 * aspect-ratio clause plus an OR of path-suffix tests, one for each extension of every given
 * MimeType. It has one "%ext" argument per placeholder, in the same order.
 */
package com.mirarel.tpv.internal.loader;

import com.mirarel.MimeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VideoCursorLoaderHelper {

    /**
     * A video passes either the 2:1 test or the second test. For 1920x1080, the second test
     * computes 1920000/16*9 = 1080000, which equals 1080*1000, so it passes. For 3840x1920, the
     * first test gives 3840000/1920 = 2000, so it passes.
     */
    public static final String VIDEO_SELECTION_SPHERE = "(width * 1000 / height = 2000 OR width * 1000 / 16 * 9 = height * 1000)";
    public static final String VIDEO_SELECTION_MIME  = "(_data LIKE ?)";
    // Closes the selection's parenthesis so that a GROUP BY clause can be appended
    public static final String VIDEO_BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
    public static final String VIDEO_BUCKET_ORDER_BY = "MAX(datetaken) DESC";
    public static final String VIDEO_ORDER_BY        = "_id DESC";

    private String   mSelection;
    private String[] mSelectionArg;

    public VideoCursorLoaderHelper(Set<MimeType> mimeTypes) {
        final List<String> tmpSelectionArg = new ArrayList<>();
        final StringBuilder selection      = new StringBuilder().append(VIDEO_SELECTION_SPHERE);
        final StringBuilder mimeSelection  = new StringBuilder();

        for (MimeType mimeType: mimeTypes) {
            for (String extension: mimeType.getExtensions()) {
                if (mimeSelection.length() > 0) mimeSelection.append(" OR ");
                mimeSelection.append(VIDEO_SELECTION_MIME);

                tmpSelectionArg.add("%" + extension);
            }
        }

        // With the single extension mp4 this yields "(width ...) AND ((_data LIKE ?))" with the
        // argument {"%mp4"}. With no extensions only the aspect clause remains.
        if (mimeSelection.length() > 0) {
            mimeSelection.insert(0, " AND (");
            selection.append(mimeSelection.append(")"));
        }

        mSelection = new String(selection);

        // This is null rather than an empty array when there are no placeholders, so callers that
        // merge in extra arguments must check for null.
        if (!tmpSelectionArg.isEmpty()) {
            mSelectionArg = tmpSelectionArg.toArray(new String[tmpSelectionArg.size()]);
        } else {
            mSelectionArg = null;
        }
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArg() {
        return mSelectionArg;
    }
}
