/*
 * The selection of the Files table for the picker: the image rows the photo helper admits OR the
 * video rows the video helper admits, each limited to its media type.
 */
package com.mirarel.internal.loader;

import android.provider.MediaStore;

import com.mirarel.MimeType;
import com.mirarel.tpv.internal.loader.PhotoCursorLoaderHelper;
import com.mirarel.tpv.internal.loader.VideoCursorLoaderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

final class MediaSelection {

    /**
     * SQL with "?" placeholders; selectionArgs holds their values in the same order.
     */
    final String selection;
    final String[] selectionArgs;

    MediaSelection(Set<MimeType> mimeTypes) {
        Set<MimeType> images = EnumSet.noneOf(MimeType.class);
        Set<MimeType> videos = EnumSet.noneOf(MimeType.class);
        // A type that is neither image nor video goes to neither helper and selects nothing.
        for (MimeType type : mimeTypes) {
            if (type.isImage()) images.add(type);
            else if (type.isVideo()) videos.add(type);
        }
        List<String> parts = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!images.isEmpty()) {
            PhotoCursorLoaderHelper helper = new PhotoCursorLoaderHelper(images);
            // The MEDIA_TYPE test stops the image helper's rules from matching video rows, and the
            // video helper's rules from matching image rows.
            parts.add("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    + " AND " + helper.getSelection() + ")");
            // Arguments are appended in the same order as the clauses, so each placeholder gets
            // its own value; a null from the helper adds none.
            if (helper.getSelectionArg() != null) args.addAll(Arrays.asList(helper.getSelectionArg()));
        }
        if (!videos.isEmpty()) {
            VideoCursorLoaderHelper helper = new VideoCursorLoaderHelper(videos);
            parts.add("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    + " AND " + helper.getSelection() + ")");
            if (helper.getSelectionArg() != null) args.addAll(Arrays.asList(helper.getSelectionArg()));
        }
        // An empty type set yields "0", a false condition that matches no row. Example: {JPEG,
        // MP4} gives "((media_type=1 AND …) OR (media_type=3 AND …))".
        selection = parts.isEmpty() ? "0" : "(" + String.join(" OR ", parts) + ")";
        selectionArgs = args.toArray(new String[0]);
    }
}
