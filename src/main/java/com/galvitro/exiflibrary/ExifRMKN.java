/*
 * Reads 16-bit tag values from the MAPP1_SPHERE IFD of a block whose TIFF header sits at offset 0,
 * reusing Exif's segment parsing.
 */
package com.galvitro.exiflibrary;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvitro.exiflibrary.values.exif.IFD;
import com.galvitro.exiflibrary.values.exif.Tag;

public class ExifRMKN extends  Exif{

    public ExifRMKN(byte[] inputBytes) {
        this(null, inputBytes, false);
    }

    ExifRMKN(Context context, @NonNull byte[] inputBytes, boolean addTagsOnly) {
        super(context, inputBytes, addTagsOnly);
        loadAttributes();
    }

    private boolean parseHeader() {
        Segment tiffSegment = mSegment;
        tiffSegment.base = 0;
        return tiffSegment.parseTIFFHeader();
    }

    private void loadAttributes() {
        // If the header fails to parse, tag positions are never recorded.
        if (!parseHeader()) {
            return;
        }

        parseTagPos();
    }

    public short getAttribute(Tag tag) {
        Segment tiffSegment = mSegment;
        IFD ifd = IFD.MAPP1_SPHERE;
        int tagPos = tiffSegment.getTagOffset(ifd, tag);
        // The tag offset is relative to the segment base, so the read seeks to the base and then
        // skips forward.
        mBuffer.seek(tiffSegment.base);
        mBuffer.skip(tagPos);
        return (short) mBuffer.get16();
    }
}
