/*
 * Static helper that assembles four bytes of an array into an unsigned 32-bit number, held in a
 * long so values over 2^31 stay positive.
 */
package com.galvitro.thetaexiflibrary.util;

public final class DataProcessingUtil {

    private DataProcessingUtil() {
    }

    /** The unsigned big-endian 32-bit value at index. */
    public static long byteToLong(byte[] bytes, int index) {
        // Each byte is masked with 0xFFL so it is not sign-extended; for example, bytes FF 00 00
        // 01 give 4278190081. An index within three of the array's end throws.
        return ((bytes[index] & 0xFFL) << 24) | ((bytes[index + 1] & 0xFFL) << 16)
                | ((bytes[index + 2] & 0xFFL) << 8) | (bytes[index + 3] & 0xFFL);
    }
}
