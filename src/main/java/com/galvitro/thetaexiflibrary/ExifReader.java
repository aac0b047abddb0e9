/*
 * Loads a JPEG file into memory, walks its markers until it finds the Exif APP1 segment, and
 * slices out the TIFF data. It then follows pointers from the primary IFD to the Exif IFD, from
 * there to the maker note IFD, and from there to the pose sub IFD. It stops quietly at the first
 * link that is missing and leaves the later IFDs null. All IFD offsets are relative to the TIFF
 * slice, which takes the byte order of its header. getOmniInfo decodes the angles from the pose
 * IFD. Any read past the data surfaces as ExifReadException.
 */
package com.galvitro.thetaexiflibrary;

import com.galvitro.thetaexiflibrary.entity.EntryField;
import com.galvitro.thetaexiflibrary.entity.OmniInfo;
import com.galvitro.thetaexiflibrary.util.FieldDataAnalizer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the Exif APP1 segment of a JPEG file: the primary IFD, the Exif IFD, and the maker note
 * IFD with its sub IFD (tag 0x4001) that holds the camera pose (OmniInfo).
 */
public class ExifReader {

    private static final short TAG_EXIF_POINTER = (short) 0x8769;
    static final short TAG_MAKER_NOTE = (short) 0x927c;
    private static final short TAG_POSE_POINTER = (short) 0x4001;
    private static final short TAG_ACCELEROMETER = (short) 0x0003;
    private static final short TAG_COMPASS = (short) 0x0004;
    /** The maker note starts with an 8-byte maker name before its IFD. */
    private static final int MAKER_NOTE_HEADER = 8;

    /**
     * Index 0 is the TIFF header, so IFD offsets index this buffer directly.
     */
    private ByteBuffer tiff;
    private Ifd primaryIfd;
    private Ifd exifIfd;
    private Ifd makerNoteIfd;
    private Ifd poseIfd;

    public ExifReader(File file) throws IOException, ExifReadException {
        byte[] bytes = new byte[(int) file.length()];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.readFully(bytes);
        }
        read(ByteBuffer.wrap(bytes));
    }

    private void read(ByteBuffer file) throws ExifReadException {
        try {
            // ByteBuffer.wrap defaults to big-endian, which is the byte order of JPEG markers and
            // lengths.
            if (file.getChar() != '\uffd8') throw new ExifReadException("SOI not found.");
            while (true) {
                // The length counts its own two bytes, but not the marker.
                char marker = file.getChar();
                int length = file.getChar();
                // Reaching the start of scan data or the end of the image means no APP1 Exif
                // segment came first.
                if (marker == '\uffda' || marker == '\uffd9') throw new ExifReadException("Exif not found.");
                if (marker == '\uffe1' && length >= 8 && file.getInt(file.position()) == 0x45786966) {
                    // The TIFF data starts 6 bytes after the length field.
                    int start = file.position() + 6;
                    ByteBuffer segment = file.duplicate();
                    // The limit removes the 2 length bytes and the 6 header bytes. A length of 100
                    // leaves 92 bytes of TIFF data.
                    segment.position(start).limit(start + length - 8);
                    tiff = segment.slice();
                    break;
                }
                // The position is past the length field, so length - 2 bytes remain in the
                // segment.
                file.position(file.position() + length - 2);
            }
            char order = tiff.getChar(0);
            // 'II' switches to little-endian. 'MM' keeps the big-endian default.
            if (order == ('I' << 8 | 'I')) tiff.order(ByteOrder.LITTLE_ENDIAN);
            else if (order != ('M' << 8 | 'M')) throw new ExifReadException("Invalid byte order.");
            // The offset of the first IFD is at byte 4 of the TIFF header.
            primaryIfd = readIfd(tiff.getInt(4));
            EntryField exifPointer = primaryIfd.getEntryField(TAG_EXIF_POINTER);
            if (exifPointer == null) return;
            // The pointer's value bytes are copied raw from the file, so they are read in the TIFF
            // byte order.
            exifIfd = readIfd(ByteBuffer.wrap(exifPointer.getValue()).order(tiff.order()).getInt());
            EntryField makerNote = exifIfd.getEntryField(TAG_MAKER_NOTE);
            // A maker note no longer than its 8-byte header holds no IFD.
            if (makerNote == null || makerNote.getCount() <= MAKER_NOTE_HEADER) return;
            // The maker note offset, taken as unsigned and then skipped past the header, gives the
            // start of its IFD.
            makerNoteIfd = readIfd((int) toUnsigned(makerNote.getOffset()) + MAKER_NOTE_HEADER);
            EntryField posePointer = makerNoteIfd.getEntryField(TAG_POSE_POINTER);
            if (posePointer != null) {
                poseIfd = readIfd(ByteBuffer.wrap(posePointer.getValue()).order(tiff.order()).getInt());
            }
        } catch (RuntimeException e) {
            // A truncated or corrupt segment runs past its buffer.
            throw new ExifReadException(e);
        }
    }

    /**
     * An IFD is an unsigned 16-bit entry count followed by 12-byte entries: tag (2), type (2),
     * count (4) and value or offset (4).
     */
    private Ifd readIfd(int offset) {
        Ifd ifd = new Ifd();
        int count = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // For an IFD at offset 8, entry 2 starts at 8 + 2 + 2 * 12 = 34.
            int pos = offset + 2 + i * 12;
            short tag = tiff.getShort(pos);
            short type = tiff.getShort(pos + 2);
            int valueCount = tiff.getInt(pos + 4);
            byte[] field = new byte[4];
            for (int b = 0; b < 4; b++) field[b] = tiff.get(pos + 8 + b);
            // The probe carries no value. It only asks FieldDataAnalizer for the value's byte
            // length.
            EntryField probe = new EntryField(tag, type, valueCount, field, null);
            int length = FieldDataAnalizer.getDataLength(probe);
            byte[] value;
            int valueOffset;
            if (length <= 4) {
                // A value of 4 bytes or fewer sits inline in the field. A negative length yields
                // an empty array.
                value = new byte[Math.max(length, 0)];
                System.arraycopy(field, 0, value, 0, value.length);
                valueOffset = pos + 8;
            } else {
                // Larger values sit at an offset read in the TIFF byte order. Reading past the end
                // of the buffer throws, and read wraps that into ExifReadException.
                valueOffset = tiff.getInt(pos + 8);
                value = new byte[length];
                ByteBuffer dup = tiff.duplicate();
                dup.position(valueOffset);
                dup.get(value);
            }
            // The value/offset field is kept big-endian, as DataProcessingUtil reads it.
            ByteBuffer be = ByteBuffer.allocate(4);
            // For an out-of-line value in a little-endian file, the offset bytes 1A 00 00 00
            // become offset 26 and are stored as 00 00 00 1A.
            be.putInt(length <= 4 ? valueOffset : tiff.getInt(pos + 8));
            // A repeated tag replaces the earlier entry.
            ifd.put(new EntryField(tag, type, valueCount, length <= 4 ? field : be.array(), value));
        }
        return ifd;
    }

    /**
     * The mask keeps offsets of 2^31 and above positive.
     */
    private long toUnsigned(byte[] bigEndian) {
        return ByteBuffer.wrap(bigEndian).getInt() & 0xFFFFFFFFL;
    }

    public ByteOrder getByteOrder() {
        return tiff.order();
    }

    public Ifd getPrimaryIfd() {
        return primaryIfd;
    }

    public Ifd getExifIfd() {
        return exifIfd;
    }

    public Ifd getMakerNoteIfd() {
        return makerNoteIfd;
    }

    /** The pose in the maker note's sub IFD; null when the file holds none. */
    public OmniInfo getOmniInfo() {
        // Null when the maker note has no pose sub IFD.
        if (poseIfd == null) return null;
        OmniInfo info = new OmniInfo();
        EntryField accel = poseIfd.getEntryField(TAG_ACCELEROMETER);
        // Two signed rationals, each made of a 4-byte numerator and a 4-byte denominator. The
        // numerator is widened to double first, so a zero denominator gives Infinity or NaN
        // instead of an exception.
        if (accel != null && accel.getCount() >= 2) {
            ByteBuffer v = ByteBuffer.wrap(accel.getValue()).order(tiff.order());
            info.setHorizontalAngle((double) v.getInt(0) / v.getInt(4));
            info.setElevationAngle((double) v.getInt(8) / v.getInt(12));
        }
        EntryField compass = poseIfd.getEntryField(TAG_COMPASS);
        if (compass != null && compass.getCount() >= 1) {
            ByteBuffer v = ByteBuffer.wrap(compass.getValue()).order(tiff.order());
            // An unsigned rational, masked so that large values stay positive. 1805 / 10 gives
            // 180.5.
            info.setOrientationAngle((double) (v.getInt(0) & 0xFFFFFFFFL) / (v.getInt(4) & 0xFFFFFFFFL));
        }
        return info;
    }

    /** The entries of one IFD by tag. */
    public static class Ifd {
        /**
         * LinkedHashMap keeps entries in the order they were read.
         */
        private final Map<Short, EntryField> entries = new LinkedHashMap<>();

        void put(EntryField field) {
            entries.put(field.getTag(), field);
        }

        /**
         * Returns null when the tag is absent.
         */
        public EntryField getEntryField(short tag) {
            return entries.get(tag);
        }
    }
}
