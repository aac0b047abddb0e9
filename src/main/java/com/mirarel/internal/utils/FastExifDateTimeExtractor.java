/*
 * Reads the EXIF DateTime string from a JPEG by walking the stream forward once, without decoding
 * the image. extractImpl steps through JPEG segments until it finds an APP1 segment with the Exif
 * signature, then extractFromIfd follows the TIFF header and the chain of IFDs looking for tag
 * 0x0132. Helper wraps the stream, decodes shorts and ints in the current byte order and counts
 * bytes read since its last reset, which turns TIFF offsets into forward skips. Every I/O error,
 * short read or early end of stream becomes a null result.
 */
package com.mirarel.internal.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FastExifDateTimeExtractor {
    private static final int BUFFER_SIZE = 2048;

    /**
     * Opens and always closes the file; a missing or unreadable file returns null like any other
     * failure.
     */
    public static String extract(String filePath) {
        //noinspection TryFinallyCanBeTryWithResources
        try {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE);
            //noinspection TryFinallyCanBeTryWithResources
            try {
                return extractImpl(inputStream);
            } finally {
                inputStream.close();
            }

        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Does not close the caller's stream and leaves it positioned wherever parsing stopped.
     */
    public static String extract(InputStream inputStream) {
        try {
            return extractImpl(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static String extractImpl(InputStream inputStream) throws IOException {
        Helper helper = new Helper(inputStream);

        // The stream must begin with the JPEG start-of-image marker; reaching start-of-scan
        // (0xFFDA) means no EXIF data came before the image data.
        if (helper.readUnsignedShort() != 0xFFD8) return null;
        while (true) {
            int marker = helper.readUnsignedShort();
            if (marker == 0xFFDA) return null;
            else if (marker == 0xFFE1) {
                // The segment length counts its own two bytes, so after the length and the six
                // signature bytes, segmentLength - 8 bytes of the segment remain.
                int segmentLength = helper.readUnsignedShort();

                String datetime;
                if (helper.testSignature()) {
                    // Position 0 now marks the start of the TIFF header, which is the base all IFD
                    // offsets are measured from.
                    helper.resetPosition();
                    datetime = FastExifDateTimeExtractor.extractFromIfd(helper);
                    if (datetime != null) return datetime;
                    // Skips the rest of this APP1 segment using the bytes consumed from the TIFF
                    // start; if the parser already read past the segment end the negative skip
                    // throws, ending with null.
                    helper.skip((segmentLength - 8) - helper.getPosition());
                } else {
                    helper.skip((segmentLength - 8));
                }

            } else if ((marker >= 0xFF01) && (marker <= 0xFFFE)) {
                int segmentLength = helper.readUnsignedShort();
                helper.skip((segmentLength - 2));
            } else {
                return null;
            }
        }
    }

    private static String extractFromIfd(Helper helper) throws IOException {
        int byteOrder = helper.readUnsignedShort();
        // "II" selects little-endian and "MM" big-endian for every later value; the next short
        // must then be 42 in that order.
        if (byteOrder == 0x4949) helper.setOrder(ByteOrder.LITTLE_ENDIAN);
        else if (byteOrder == 0x4D4D) helper.setOrder(ByteOrder.BIG_ENDIAN);
        else return null;

        if (helper.readUnsignedShort() != 0x002A) return null;

        long IFD = helper.readUnsignedInt();
        // Offsets are from the TIFF start, so skipping offset minus position lands on the IFD; an
        // offset behind the current position makes skip throw.
        helper.skip((IFD) - helper.getPosition());

        while (true) {
            if (IFD == 0) return null;
            int fieldCount = helper.readUnsignedShort();
            // Each entry is 12 bytes: tag, type, count and a 4-byte value or offset, so the skips
            // of 10, 8 and 4 below consume exactly the unread rest.
            for (int F = 0; (F < fieldCount); F++) {
                int TAG = helper.readUnsignedShort();
                if (TAG == 0x0132) {
                    int FORMAT = helper.readUnsignedShort();
                    if (FORMAT == 2) {
                        long datetimeLength = helper.readUnsignedInt();
                        // Type 2 is ASCII, and a count of 20 is the 19-character date-time plus
                        // its terminating NUL, which is not read.
                        if (datetimeLength == 20) {
                            long datetimePointer = helper.readUnsignedInt();
                            byte[] bytDATETIME = new byte[19];
                            helper.skip(datetimePointer - helper.getPosition());
                            helper.read(bytDATETIME);
                            return new String(bytDATETIME, StandardCharsets.US_ASCII);
                        } else {
                            helper.skip(4);
                        }
                    } else {
                        helper.skip(8);
                    }
                } else {
                    helper.skip(10);
                }
            }
            // After all entries comes the offset of the next IFD; 0 ends the chain with null on
            // the next loop pass.
            IFD = helper.readUnsignedInt();
            helper.skip(IFD - helper.getPosition());
        }
    }

    private static class Helper {
        private final InputStream mInputStream;
        private final byte[] SIGNATURE = {'E', 'x', 'i', 'f', 0, 0};
        /**
         * Six bytes, enough for the signature test and for any short or int decode.
         */
        private final byte[] mByteArray = new byte[6];
        private final ByteBuffer mByteBuffer = ByteBuffer.wrap(mByteArray);
        private long mPosition = 0;

        private Helper(InputStream inputStream) {
            mInputStream = inputStream;
        }

        private ByteOrder getOrder() {
            return mByteBuffer.order();
        }

        private long getPosition() {
            return mPosition;
        }

        private void read(byte[] buffer) throws IOException {
            read(buffer, buffer.length);
        }

        /**
         * Advances the position by what was actually read, but any count other than length throws,
         * so a partial read fails the whole extraction.
         */
        private void read(byte[] buffer, int length) throws IOException {
            int count = mInputStream.read(buffer, 0, length);
            if (count > 0) mPosition += count;
            if (count != length) throw new IOException();
        }

        private long readUnsignedInt() throws IOException {
            read(mByteArray, 4);
            ((Buffer) mByteBuffer).position(0);
            // Masking widens without sign extension, e.g. a stored -1 becomes 4294967295.
            return ((long) mByteBuffer.getInt()) & 0xFFFFFFFFL;
        }

        private int readUnsignedShort() throws IOException {
            read(mByteArray, 2);
            ((Buffer) mByteBuffer).position(0);
            // The same masking turns the JPEG marker bytes FF D8, read as short -40, into 0xFFD8
            // (65496).
            return ((int) mByteBuffer.getShort()) & 0x0000FFFF;
        }

        private void resetPosition() {
            mPosition = 0;
        }

        private void setOrder(ByteOrder order) {
            mByteBuffer.order(order);
        }

        /**
         * InputStream.skip may return 0 before the end of stream, so a one-byte read tells a stall
         * from the end and still advances by one; a zero or negative request skips nothing.
         */
        private void skip(long bytes) throws IOException {
            long remaining = bytes;
            while (remaining > 0) {
                long count = mInputStream.skip(remaining);
                if (count <= 0) {
                    if (mInputStream.read() < 0) break;
                    count = 1;
                }
                mPosition += count;
                remaining -= count;
            }
            // Reaching end of stream before all bytes are skipped counts as a failure and ends
            // the whole extraction with null.
            if (remaining != 0) throw new IOException();
        }

        /**
         * Consumes all six bytes whether or not they match, which the segment-length arithmetic in
         * extractImpl accounts for.
         */
        private boolean testSignature() throws IOException {
            read(mByteArray, 6);
            return Arrays.equals(mByteArray, SIGNATURE);
        }
    }
}
