package com.galvitro.thetaexiflibrary.util;

import com.galvitro.thetaexiflibrary.entity.EntryField;

public final class FieldDataAnalizer {

    /** Bytes per value of TIFF types 1..12 (index = type). */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private FieldDataAnalizer() {
    }

    /** Length in bytes of the entry's value: size of its type times its count. */
    public static int getDataLength(EntryField field) {
        int type = field.getType();
        int size = type > 0 && type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1;
        return size * field.getCount();
    }
}
