/*
 * Buffered file stream that counts consumed bytes in position and decodes 2-, 4- and 8-byte
 * integers in a settable byte order, big-endian by default. Callers such as header parsers switch
 * the order with setOrder and then read fields in sequence.
 */
package com.galvitro.lib.rexif.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileReader extends BufferedInputStream {

    private static final int BYTE_SIZE_8 = 0x8;

    private ByteOrder order = ByteOrder.BIG_ENDIAN;

    private long position = 0;

    public FileReader(final File file) throws FileNotFoundException {
        super(new FileInputStream(file));
    }

    @Override
    public long skip(long n) throws IOException {
        // Loops because a single skip may move fewer bytes than asked; it stops early at end of
        // stream, and position grows only by bytes actually skipped, while the return value is
        // always the requested count.
        long requested = n;
        do {
            long skipped = super.skip(n);
            if (skipped <= 0) {
                // end of stream reached
                break;
            }
            position += skipped;
            n -= skipped;
        } while (n > 0);
        return requested;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    public void setOrder(final ByteOrder order ) {
        this.order = order;
    }

    public long getPosition() {
        return position;
    }

    public int readByteSize() throws IOException {
        // Counts one byte even when read returns -1 at end of stream.
        position += 1;
        return super.read();
    }

    public short read2Byte() throws IOException {
        return ByteBuffer.wrap(readByteArray(2)).order(this.order).getShort();
    }

    public int read4Byte() throws IOException {
        return ByteBuffer.wrap(readByteArray(4)).order(this.order).getInt();
    }

    public long read8Byte() throws IOException {
        return ByteBuffer.wrap(readByteArray(BYTE_SIZE_8)).order(order).getLong();
    }

    public byte[] readByteArray(int size) throws IOException {
        // position grows by size whatever the read call returns.
        position += size;
        byte[] data = new byte[size];
        super.read(data, 0, size);
        return data;
    }
}
