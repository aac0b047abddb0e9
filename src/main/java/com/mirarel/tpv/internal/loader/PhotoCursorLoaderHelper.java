/*
 * Builds a SQL selection and its bound arguments for image queries. The selection is a fixed
 * aspect-ratio clause plus an OR of path-suffix tests, one for each extension of every given
 * MimeType. It has one "%ext" argument per placeholder, in the same order.
 */
package com.mirarel.tpv.internal.loader;

import com.mirarel.MimeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PhotoCursorLoaderHelper {

    /**
     * Integer arithmetic keeps only images exactly twice as wide as tall: 4000x2000 gives
     * 4000000/2000 = 2000 and passes, while 4000x3000 gives 1333 and fails.
     */
    public static final String PHOTO_SELECTION_SPHERE = "(width * 1000 / height = 2000)";
    public static final String PHOTO_SELECTION_MIME  = "(_data LIKE ?)";
    // Closes the selection's parenthesis so that a GROUP BY clause can be appended
    public static final String PHOTO_BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
    public static final String PHOTO_BUCKET_ORDER_BY = "MAX(datetaken) DESC";
    public static final String PHOTO_ORDER_BY        = "_id DESC";

    private String   mSelection;
    private String[] mSelectionArg;

    public PhotoCursorLoaderHelper(Set<MimeType> mimeTypes) {
        final List<String> tmpSelectionArg = new ArrayList<>();
        final StringBuilder selection      = new StringBuilder().append(PHOTO_SELECTION_SPHERE);
        final StringBuilder mimeSelection  = new StringBuilder();

        for (MimeType mimeType: mimeTypes) {
            for (String extension: mimeType.getExtensions()) {
                if (mimeSelection.length() > 0) mimeSelection.append(" OR ");
                mimeSelection.append(PHOTO_SELECTION_MIME);

                tmpSelectionArg.add("%" + extension);
            }
        }

        // With extensions jpg and png this yields "(width ...) AND ((_data LIKE ?) OR (_data LIKE
        // ?))" with arguments {"%jpg", "%png"}. With no extensions only the aspect clause remains.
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
