package com.calnotor.utils;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Mp4MetaAtom's correspond to a MPEG4 'atoms', (e.g., boxes). Responsible for modifying metadata, loading, and saving atoms from meta data files.
 */
public class Mp4MetaAtom {

    /**
     * Google spherical xml definition
     */
    protected static byte[] spherical_uuid_id = new byte[]{
        (byte) 0xFF, (byte) 0xCC, (byte) 0x82, (byte) 0x63, (byte) 0xF8, (byte) 0x55, (byte) 0x4A, (byte) 0x93,
        (byte) 0x88, (byte) 0x14, (byte) 0x58, (byte) 0x7A, (byte) 0x02, (byte) 0x52, (byte) 0x1F, (byte) 0xDD
    };
    protected static String spherical_xml_header =
            "<?xml version=\"1.0\"?>\n" +
                    "<rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">\n";
    protected static String spherical_xml_contents_1 =
            "  <GSpherical:Spherical>true</GSpherical:Spherical>\n" +
                    "  <GSpherical:Stitched>true</GSpherical:Stitched>\n";
    protected static String spherical_xml_version =
            "  <GSpherical:StitchingSoftware>RICOH THETA::THETA+ for Android %s</GSpherical:StitchingSoftware>\n";
    protected static String spherical_xml_contents_2 =
            "  <GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>\n" +
                    "  <GSpherical:SourceCount>1</GSpherical:SourceCount>\n";
    protected static String spherical_xml_timestamp =
            "  <GSpherical:Timestamp>%d</GSpherical:Timestamp>\n";
    protected static String spherical_xml_footer =
            "</rdf:SphericalVideo>";

    /**
     * Strings containing MPEG4 tags
     */
    protected static String tag_stco = "stco";
    protected static String tag_co64 = "co64";
    protected static String tag_free = "free";
    protected static String tag_mdat = "mdat";
    protected static String tag_xml = "xml ";
    protected static String tag_hdlr = "hdlr";
    protected static String tag_ftyp = "ftyp";
    protected static String tag_moov = "moov";
    protected static String tag_udta = "udta";
    protected static String tag_meta = "meta";
    protected static String tag_trak = "trak";
    protected static String tag_mdia = "mdia";
    protected static String tag_minf = "minf";
    protected static String tag_stbl = "stbl";
    protected static String tag_uuid = "uuid";

    /**
     * Atoms with these names are parsed as containers and their children are loaded recursively.
     * Every other name is read as a leaf, and its payload is copied as-is on save.
     */
    protected static String[] containers = { tag_moov, tag_udta, tag_trak, tag_mdia, tag_minf, tag_stbl };

    protected String name = "";
    /**
     * Absolute input offset of the atom's size field. Together with header_size it locates the
     * payload.
     */
    protected long position = 0;
    /**
     * Either 8, or 16 when a 64-bit size follows the name. A value of 0 means save writes no
     * header.
     */
    protected long header_size = 0;
    protected long content_size = 0;
    /**
     * Stays null for leaves. save uses this field to tell leaves from containers.
     */
    protected ArrayList<Mp4MetaAtom> contents = null;

    /**
     * In-memory payload (16-byte id followed by the XML) for atoms built by spherical_uuid. It is
     * null for atoms loaded from a file.
     */
    private byte[] uuids = null;

    /** Constructor */
    Mp4MetaAtom(){}


    /**
     * Returns position where the atom contents begin.
     */
    long content_start(Mp4MetaAtom atom){
        // For example, an atom at 1,000 with a 16-byte header has its payload at 1,016.
        return atom.position + atom.header_size;
    }

    /**
     * Loads next atom in an mp4 file occurring on or after the specified stream position,
     * assumes 'mvex' and 'stsd' atoms are leafs. Returns null on error
     * @param f RandomAccessFile containing video data
     * @param position start position for reading mp4 data file
     * @param bounds end position for reading mp4 data file
     * @return loaded atom, or null on error
     * @throws IOException
     */
    public static Mp4MetaAtom load(RandomAccessFile f, long position, long bounds) throws IOException {

        byte[] buf4 = new byte[4];
        // A position of 0 means continue from the current file pointer. For the first top-level
        // atom the pointer is also 0.
        if(position == 0){
            position = f.getFilePointer();
            Log.d("Mp4MetaAtom", "atom_load position = " + position);
        }
        f.seek(position);

        read_byte(f, buf4, 0, 4);
        // The size is big-endian, which is ByteBuffer's default order. getInt is signed, so values
        // of 2^31 or more come out negative and are rejected below.
        long size = ByteBuffer.wrap(buf4).getInt();

        read_byte(f, buf4, 0, 4);
        String name = new String(buf4, "ISO-8859-1").substring(0, 4);

        // Container names go to the container loader, which rereads the header from the same
        // position.
        if(Arrays.asList(containers).contains(name)) {
            return Mp4MetaContainerAtom.load(f, position, bounds);
        }

        long header_size;
        // A size of 1 means the real size is a 64-bit value after the name, making the header 16
        // bytes.
        if(size == 1){
            byte[] buf8 = new byte[8];
            read_byte(f, buf8, 0, 8);
            size = ByteBuffer.wrap(buf8).getLong();
            header_size = 16;
        }
        else{
            header_size = 8;
        }

        // A size under 8 cannot hold its own header. A size of 0 is rejected here as well.
        if(size < 8){
            Log.e("Mp4MetaAtom", "Error, invalid size in " + name + " at " + position);
            return null;
        }

        // Keeps the atom inside its parent, or inside the file for top-level atoms, so no sibling
        // scan runs past that end.
        if(position + size > bounds){
            Log.e("Mp4MetaAtom", "Error: Leaf atom size exceeds bounds.");
            return null;
        }

        Mp4MetaAtom atom = new Mp4MetaAtom();
        atom.name = name;
        atom.position = position;
        atom.header_size = header_size;
        atom.content_size = size - header_size;
        atom.contents = null;
        return atom;
    }



    /**
     *   Helper function,
     *   Returns a list of atom's occurring on or after the specified stream position,
     *   Returns null on error.
     */
    public static ArrayList<Mp4MetaAtom> load_multiple(RandomAccessFile f, long position, long bounds) throws IOException {
        // An empty range gives an empty list. Any failed atom discards the whole list, so callers
        // get null and never a partial list.
        ArrayList<Mp4MetaAtom> atoms = new ArrayList<>();
        while(position < bounds){
            Mp4MetaAtom atom = Mp4MetaAtom.load(f, position, bounds);
            if(atom == null){
                Log.e("Mp4MetaAtom", "Error, failed to load atom.");
                return null;
            }

            atoms.add(atom);

            // The next sibling starts right after this one. The size is at least 8, so the loop
            // always advances.
            position = atom.position + atom.size(atom);
            Log.d("Mp4MetaAtom", "Pos = " + position + " name = " + atom.name);
        }
        return atoms;
    }


    /**
     *   Writes out the atoms data to file stream.
     *   @param atom Mp4MetaAtom object to save
     *   @param file_in Mp4 file to retrieve data from
     *   @param file_out Mp4 file to write atom data to
     *   @param correction correction value
     */
    void save(Mp4MetaAtom atom, RandomAccessFile file_in, RandomAccessFile file_out, long correction) throws IOException {

        // The header width follows what was read, so a 16-byte header keeps the 64-bit form even
        // if the size would fit in 32 bits.
        if (atom.header_size == 16) {
            file_out.writeInt(1);
            file_out.writeBytes(atom.name);
            file_out.writeLong(atom.size(atom));
        } else if (atom.header_size == 8) {
            file_out.writeInt((int) atom.size(atom));
            file_out.writeBytes(atom.name);
        }

        // The leaf payload is read from the input starting at its original content offset.
        if (atom.content_start(atom) != 0) {
            file_in.seek(atom.content_start(atom));
        }

        /* Update 'stco' atom if it exists */
        if (atom.name.equals(tag_stco)) {
            // Chunk offset tables are rewritten with the shift applied. Everything else is copied
            // byte for byte.
            stco_copy(file_in, file_out, atom, (int) correction);
        } else if (atom.name.equals(tag_co64)) {
            co64_copy(file_in, file_out, atom, correction);
        } else if (atom.contents != null) {
            Log.d("Mp4MetaAtom", "self.contents is not null");
        } else if (atom.name.equals(tag_uuid) && atom.uuids != null){
            // Atoms built by spherical_uuid write their in-memory payload instead of reading from
            // the input.
            file_out.write(atom.uuids);
        } else {
            tag_copy(file_in, file_out, atom.content_size);
        }
    }

    /**
     * Copies previous data into the new video.
     * @param file_in Mp4 file to retrieve data from
     * @param file_out Mp4 file to write atom data to
     * @param size data size
     * @throws IOException
     */
    private void tag_copy(RandomAccessFile file_in, RandomAccessFile file_out, long size) throws IOException {

        // Copies in chunks of 0x4000000 bytes (67,108,864) to bound memory. For example,
        // 150,000,000 bytes go as two full chunks plus a final 15,782,272 bytes. The buffer is
        // allocated at full chunk size even for small copies.
        long roughly_mega_byte = 0x4000000;
        long remaining = size;
        byte[] sample = new byte[(int) roughly_mega_byte];
        while (remaining > roughly_mega_byte) {
            read_byte(file_in, sample, 0, (int) roughly_mega_byte);
            file_out.write(sample);
            remaining = remaining - roughly_mega_byte;
        }
        // Whatever is left, at most one full chunk, is copied here. A size of 0 writes nothing.
        sample = new byte[(int) remaining];
        read_byte(file_in, sample, 0, (int) remaining);
        file_out.write(sample);
    }

    /**
     *   Writes out the data to file stream,
     *   The stco atom contains a list of indexes (offsets) which must be increased if new metadata is inserted into the file.
     *   @param file_in Mp4 file to retrieve data from
     *   @param file_out Mp4 file to write atom data to
     *   @param atom Mp4MetaAtom object to save
     *   @param correction correction value
     */
    private void co64_copy(RandomAccessFile file_in, RandomAccessFile file_out, Mp4MetaAtom atom, long correction) throws IOException {
        index_copy(file_in, file_out, atom, ">Q", 8, correction);
    }

    /**
     *   Writes out the data to file stream,
     *   The stco atom contains a list of indexes (offsets) which must be increased if new metadata is inserted into the file.
     *   @param file_in Mp4 file to retrieve data from
     *   @param file_out Mp4 file to write atom data to
     *   @param atom Mp4MetaAtom object to save
     *   @param correction correction value
     */
    private void stco_copy(RandomAccessFile file_in, RandomAccessFile file_out, Mp4MetaAtom atom, int correction) throws IOException {
        index_copy(file_in, file_out, atom, ">I", 4, correction);
    }

    /**
     * Writes out the data to file stream
     * @param file_in Mp4 file to retrieve data from
     * @param file_out Mp4 file to write atom data to
     * @param atom Mp4MetaAtom object to save
     * @param byte_order byte order
     * @param increment increment size
     * @param correction byte correction
     * @throws IOException
     */
    private void index_copy(RandomAccessFile file_in, RandomAccessFile file_out, Mp4MetaAtom atom, String byte_order, int increment, long correction) throws IOException {

        if (atom.contents == null) {
            file_in.seek(atom.content_start(atom));
        }

        byte[] buf4 = new byte[4];
        // Layout: 4-byte version and flags, a 4-byte entry count, then count offsets of increment
        // bytes each.
        read_byte(file_in, buf4, 0, 4);
        int flag = ByteBuffer.wrap(buf4).getInt();

        read_byte(file_in, buf4, 0, 4);
        int count = ByteBuffer.wrap(buf4).getInt();

        // Bounds the count by the atom's own size, so a corrupt count cannot allocate more than
        // the atom holds. For example, content_size 408 with 4-byte entries allows at most 100.
        long max_count = (atom.content_size - 8) / increment;
        if (count < 0 || count > max_count) {
            Log.e("Mp4MetaAtom", "Error, invalid entry count in " + atom.name + ": " + count);
            throw new IOException("Invalid entry count in " + atom.name + ": " + count);
        }

        ByteBuffer byte_input;
        if(byte_order.equals(">I")){
            // 8 bytes for flags and count, plus one slot per entry.
            byte_input = ByteBuffer.allocate(4 * count + 8);
        } else {
            byte_input = ByteBuffer.allocate(8 * count + 8);
        }
        byte_input.putInt(flag);
        byte_input.putInt(count);
        int buf_size = 8;

        byte[] buf;
        ByteBuffer wrap;
        for(int i = 0; i < count; ++i){
            // Add the corrections offset to the xref index,
            // NOTE: 32 bit addresses of the stco data are assumed.
            if(byte_order.equals(">I")){
                buf = new byte[4];
                read_byte(file_in, buf, 0, increment);
                wrap = ByteBuffer.wrap(buf);
                // Each chunk offset moves by correction, the distance mdat's payload shifts in the
                // output.
                byte_input.putInt((int) wrap.getInt() + (int) correction);
                buf_size += 4;
            }
            else{
                buf = new byte[8];
                read_byte(file_in, buf, 0, increment);
                wrap = ByteBuffer.wrap(buf);
                byte_input.putLong(wrap.getLong() + correction);
                buf_size += 8;
            }
        }

        // buf_size ends equal to the buffer's full capacity, so the whole table is written.
        file_out.write(byte_input.array(), 0, buf_size);
    }

    /**
     * Computes total atom size in bytes when this atom is to be saved.
     * @param atom Mp4MetaAtom object to read size info from
     * @return returns total size where size = (header_size + content_size)
     */
    long size(Mp4MetaAtom atom){
        // For containers this is only current after resize.
        return atom.header_size + atom.content_size;
    }

    /**
     * Returns UUID atom with specified payload
     * @return Mp4MetaAtom
     */
    Mp4MetaAtom spherical_uuid(byte[] payload){
        // Builds an in-memory uuid atom: an 8-byte header, the 16-byte id, then the payload. For
        // example, a 500-byte payload gives content_size 516 and a total size of 524.
        Mp4MetaAtom atom = new Mp4MetaAtom();
        atom.name = tag_uuid;
        atom.header_size = 8;
        atom.content_size = 0;

        ByteBuffer byteBuffer = ByteBuffer.allocate(spherical_uuid_id.length + payload.length);
        byteBuffer.clear();

        byteBuffer.put(spherical_uuid_id);
        byteBuffer.put(payload);

        atom.uuids = byteBuffer.array();
        atom.content_size = atom.uuids.length;

        return atom;
    }

    /**
     * Reads in a data, if insufficient bytes are read an error is displayed
     * @param f rw stream to read data from
     * @param buf byte buffer to put data into
     * @param offset offset for start of reading
     * @param size bytes to read
     * @throws IOException
     */
    protected static void read_byte(RandomAccessFile f, byte[] buf, int offset, int size) throws IOException {

        // A short read is logged, not thrown, so callers continue with whatever the buffer held
        // past the bytes read.
        int read = f.read(buf, offset, size);
        if(read != size)
            Log.e("Mp4MetaAtom", "file read[" + size + "] error read count = " + read);
    }

}
