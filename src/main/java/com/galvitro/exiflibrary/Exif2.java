/*
 * Parses a TIFF-structured Exif block from a ByteBuffer whose offsets count from its start,
 * collecting IFD0, the Exif IFD, the maker-note IFD with its receptor IFD, and the
 * interoperability IFD into one RmknSegment2. parserRmkn drives the walk: the header sets the
 * buffer's byte order, then each pointer tag's value is used as an absolute position to jump to
 * the next IFD. parserIfd and parserMakerNote share the 12-byte entry layout and read out-of-line
 * values from the main buffer after checkDataRange, restoring its position afterwards.
 */
package com.galvitro.exiflibrary;

import com.galvitro.exiflibrary.values.exif.DataType2;
import com.galvitro.exiflibrary.values.exif.Ifd2;
import com.galvitro.exiflibrary.values.exif.IfdEntry2;
import com.galvitro.exiflibrary.values.exif.IfdType2;
import com.galvitro.exiflibrary.values.exif.RmknSegment2;
import com.galvitro.exiflibrary.values.exif.Segment2;
import com.galvitro.exiflibrary.values.exif.Tag2;
import com.galvitro.exiflibrary.values.exif.TiffHeader2;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class Exif2 {

    public static final String THETA_SC2_MODEL_NAME = "RICOH THETA SC2";

    public Exif2() {
    }

    public RmknSegment2 parserRmkn(ByteBuffer byteBuffer) {
        RmknSegment2 rmknSegment = new RmknSegment2();

        // The header read moves the position 8 bytes on, and IFD0 is read from there rather than
        // from the header's offset field.
        parserTiffHeader(byteBuffer);

        Ifd2 ifd0 = parserIfd(byteBuffer);
        rmknSegment.addSegment(new Segment2(IfdType2.IFD_TYPE_PRIMARY, ifd0));

        ByteBuffer exifPointerBuffer = ifd0.getTagByteBuffer(Tag2.EXIF_POINTER);
        // Pointer values are positions from the buffer start; 0 means the IFD is absent.
        long exifIfdPos = exifPointerBuffer != null ? exifPointerBuffer.getInt() : 0;

        if (exifIfdPos != 0) {
            int exifOffsetPos = (int) exifIfdPos;
            byteBuffer.position(exifOffsetPos);

            Ifd2 exifIfd = parserIfd(byteBuffer);
            rmknSegment.addSegment(new Segment2(IfdType2.IFD_TYPE_EXIF, exifIfd));

            ByteBuffer makerNoteBuffer = exifIfd.getTagByteBuffer(Tag2.MAKER_NOTE);

            if (makerNoteBuffer != null) {
                // The first 8 bytes of the maker-note value are skipped before its entry count is
                // read.
                makerNoteBuffer.position(8);
                byteBuffer.position(exifOffsetPos);
                // Maker-note entries come from makerNoteBuffer, but their out-of-line data offsets
                // are resolved in the main buffer.
                Ifd2 makerNoteIfd = parserMakerNote(makerNoteBuffer, byteBuffer);
                rmknSegment.addSegment(new Segment2(IfdType2.IFD_TYPE_MAKER_NOTE, makerNoteIfd));

                ByteBuffer receptorPointerBuffer = makerNoteIfd.getTagByteBuffer(Tag2.RECEPTOR_POINTER);
                long receptorPointerPos = receptorPointerBuffer != null ? receptorPointerBuffer.getInt() : 0;
                if (receptorPointerPos != 0) {
                    byteBuffer.position((int) receptorPointerPos);
                    Ifd2 rmknIfd = parserIfd(byteBuffer);
                    rmknSegment.addSegment(new Segment2(IfdType2.IFD_TYPE_RECEPTOR, rmknIfd));
                }
            }

            ByteBuffer interopPointerBuffer = exifIfd.getTagByteBuffer(Tag2.INTEROP_POINTER);
            long interopPointerPos = interopPointerBuffer != null ? interopPointerBuffer.getInt() : 0;
            if (interopPointerPos != 0) {
                byteBuffer.position((int) interopPointerPos);
                Ifd2 interopIfd = parserIfd(byteBuffer);
                rmknSegment.addSegment(new Segment2(IfdType2.IFD_TYPE_INTEROP, interopIfd));
            }
        }

        return rmknSegment;
    }

    /**
     * Reads an entry count, that many 12-byte entries (tag, type, count, inline value or offset),
     * then a 4-byte next-IFD pointer; a count read as zero or negative yields an IFD with no
     * entries.
     */
    private Ifd2 parserIfd(ByteBuffer byteBuffer) {
        Ifd2 ifd = new Ifd2();

        short size = byteBuffer.getShort();

        for (int i = 1; i <= size; i++) {
            int position = byteBuffer.position();

            // Each entry is copied into its own wrapped buffer, so decoding its fields leaves
            // byteBuffer exactly 12 bytes further on.
            byte[] byteData = new byte[12];
            byteBuffer.get(byteData);
            ByteBuffer byteDataBuffer = ByteBuffer.wrap(byteData).order(byteBuffer.order());

            short tagId = byteDataBuffer.getShort();
            short dataTypeId = byteDataBuffer.getShort();
            DataType2 dataType = DataType2.getValue(dataTypeId);
            int count = byteDataBuffer.getInt();
            int dataOffset = 0;
            int length = dataType.getLength(count);
            byte[] data;

            // Values of up to 4 bytes sit in the entry itself; all 4 bytes are kept even when
            // fewer are used, and dataOffset stays 0.
            if (length <= 4) {
                data = new byte[4];
                byteDataBuffer.get(data);
            } else {
                // Larger values are read from dataOffset, and the position is restored so the next
                // entry follows this one.
                dataOffset = byteDataBuffer.getInt();

                checkDataRange(byteBuffer, dataOffset, length);
                int pos = byteBuffer.position();
                byteBuffer.position(dataOffset);
                data = new byte[length];
                byteBuffer.get(data);
                byteBuffer.position(pos);
            }

            IfdEntry2 ifdEntry = new IfdEntry2(position, tagId, dataType, count, dataOffset, data);

            ifd.addEntry(ifdEntry);
        }

        int nextIfdPos = byteBuffer.getInt();
        ifd.setNextIfdPointer(nextIfdPos);

        return ifd;
    }

    /**
     * Same entry layout as parserIfd, stepping through the maker-note buffer instead of the main
     * one.
     */
    private Ifd2 parserMakerNote(ByteBuffer makerNoteByteBuffer, ByteBuffer byteBuffer) {
        Ifd2 ifd = new Ifd2();

        short size = makerNoteByteBuffer.getShort();

        for (int i = 1; i <= size; i++) {
            int position = makerNoteByteBuffer.position();

            byte[] byteData = new byte[12];
            makerNoteByteBuffer.get(byteData);
            ByteBuffer byteDataBuffer = ByteBuffer.wrap(byteData).order(byteBuffer.order());

            short tagId = byteDataBuffer.getShort();
            short dataTypeId = byteDataBuffer.getShort();
            DataType2 dataType = DataType2.getValue(dataTypeId);
            int count = byteDataBuffer.getInt();
            int dataOffset = 0;
            int length = dataType.getLength(count);
            byte[] data;

            if (length <= 4) {
                data = new byte[4];
                byteDataBuffer.get(data);
            } else {
                dataOffset = byteDataBuffer.getInt();
                checkDataRange(byteBuffer, dataOffset, length);
                int pos = byteBuffer.position();
                byteBuffer.position(dataOffset);
                data = new byte[length];
                byteBuffer.get(data);
                byteBuffer.position(pos);
            }

            IfdEntry2 ifdEntry = new IfdEntry2(position, tagId, dataType, count, dataOffset, data);
            ifd.addEntry(ifdEntry);
        }

        int nextIfdPos = makerNoteByteBuffer.getInt();
        ifd.setNextIfdPointer(nextIfdPos);

        return ifd;
    }

    /**
     * Throws when [dataOffset, dataOffset + length) does not fit under the limit; comparing length
     * with limit - dataOffset avoids int overflow. E.g. limit 100, offset 90, length 20: 20 > 10,
     * so it throws.
     */
    private static void checkDataRange(ByteBuffer byteBuffer, int dataOffset, int length) {
        int limit = byteBuffer.limit();
        if (dataOffset < 0 || dataOffset > limit || length < 0 || length > limit - dataOffset) {
            throw new BufferUnderflowException();
        }
    }

    private TiffHeader2 parserTiffHeader(ByteBuffer byteBuffer) {
        ByteOrder byteOrder;
        byte[] byteData = new byte[2];
        byteBuffer.get(byteData);
        String order = new String(byteData, StandardCharsets.UTF_8);
        // Any marker other than MM is treated as little-endian; every later read on byteBuffer
        // uses this order.
        if (order.equals("MM")) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        }
        byteBuffer.order(byteOrder);

        short tag = byteBuffer.getShort();
        int offset = byteBuffer.getInt();
        return new TiffHeader2(byteOrder, tag, offset);
    }
}
