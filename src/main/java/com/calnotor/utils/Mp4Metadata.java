/*
 * Treats a whole mp4 file as a root container whose children are the top-level atoms. load parses
 * every top-level atom, keeps references to moov and mdat, and records where mdat's payload starts
 * in the input. mpeg4_add_spherical strips uuid atoms from every trak in moov and adds a uuid atom
 * carrying the given payload to each trak whose handler is video. save recomputes sizes, works out
 * how far mdat's payload moves, and writes every atom from the input, with chunk offsets shifted
 * by that distance. InjectMpeg4 runs these steps on an input and an output path, and
 * getSpherical_xml builds an XML payload from the class's templates.
 */
package com.calnotor.utils;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 *   Represents a mp4 file offering methods to insert google spherical metadata, save the file and load
 *   the mp4 file.
 */
public class Mp4Metadata extends Mp4MetaContainerAtom {

    private final static long TIMER_DIF = 2080198800;

    /**
     * Both reference entries of contents and are set only by load; mpeg4_add_spherical edits
     * moov_atom in place.
     */
    private Mp4MetaAtom moov_atom;
    private Mp4MetaAtom mdat_atom;
    /**
     * Offset of mdat's payload in the input file, which save compares with its new offset.
     */
    private long mdat_position;

    /** Constructor */
    Mp4Metadata() {
        // header_size 0 means the root writes no header of its own; its size is just the sum of
        // the top-level atoms.
        contents = new ArrayList<Mp4MetaAtom>();
        content_size = 0;
        header_size = 0;
        moov_atom = null;
        mdat_atom = null;
        mdat_position = 0;
    }

    /** Loads atom data from a mp4 file. Returns `null` if it fails to do so. */
    public static Mp4Metadata load(RandomAccessFile f) throws IOException {

        // Starting at 0 reads from the file pointer, which is 0 for a freshly opened file; a
        // single malformed top-level atom fails the whole load.
        ArrayList<Mp4MetaAtom> atoms = Mp4MetaAtom.load_multiple(f, 0, f.length());
        if (atoms == null) {
            Log.e("Mp4Metadata", "Error, failed to load .mp4 file.");
            return null;
        } else if (atoms.size() == 0) {
            Log.e("Mp4Metadata", "Error, no atoms found.");
            return null;
        }

        Mp4Metadata metadata = new Mp4Metadata();
        metadata.contents = atoms;

        // If moov repeats, the last occurrence wins; for mdat the first occurrence is kept.
        for (Mp4MetaAtom atom : metadata.contents) {
            if (atom.name.equals("moov")) {
                metadata.moov_atom = atom;
            }
            if (atom.name.equals("mdat") && metadata.mdat_atom == null) {
                metadata.mdat_atom = atom;
            }
        }

        if (metadata.moov_atom == null) {
            Log.e("Mp4Metadata", "Error, file does not contain moov atom.");
            return null;
        }

        if (metadata.mdat_atom == null) {
            Log.e("Mp4Metadata", "Error, file does not contain mdat atom.");
            return null;
        }

        metadata.mdat_position = metadata.mdat_atom.position;

        // For example, an mdat at 1000 with an 8-byte header gives an mdat_position of 1008.
        metadata.mdat_position = metadata.mdat_position + metadata.mdat_atom.header_size;
        // load_multiple leaves the top-level atoms contiguous up to the file end, so this sum
        // equals the file length when reading began at offset 0.
        metadata.content_size = 0;
        for (Mp4MetaAtom atom : metadata.contents) {
            metadata.content_size = metadata.content_size + atom.size(atom);
        }
        return metadata;
    }

    /** Cannot merge mpeg4 files. */
    boolean merge(Mp4Metadata metadata, Mp4MetaAtom element){
        Log.e("Mp4Metadata", "Cannot merge mpeg4 files");
        return false;
    }

    /** Writes out the atoms data to file stream */
    void save(Mp4Metadata metadata, RandomAccessFile file_in, RandomAccessFile file_out) throws IOException {

        // Resizing first makes the sizes of added or removed uuid atoms count in every trak and in
        // moov before any header is written.
        metadata.resize(metadata);

        // Sums the sizes of the atoms before the first mdat, plus mdat's header, to get the
        // payload's new offset. Example: if a 1000-byte moov precedes mdat and grows by 100, the
        // new offset is 1108, and 1108 minus 1008 gives a correction of 100.
        long position = 0;
        for (Mp4MetaAtom atom : metadata.contents) {
            if (atom.name.equals(tag_mdat)) {
                position = position + atom.header_size;
                break;
            }
            position = position + atom.size(atom);
        }
        position = position - metadata.mdat_position;

        // Top-level atoms are written in order; stco and co64 leaves inside them add the
        // correction to each chunk offset.
        for (Mp4MetaAtom atom : metadata.contents) {
            if (atom instanceof Mp4MetaContainerAtom) {
                Mp4MetaContainerAtom container = (Mp4MetaContainerAtom) atom;
                container.save(container, file_in, file_out, position);
            } else if (atom instanceof Mp4MetaAtom) {
                atom.save(atom, file_in, file_out, position);
            } else if(atom instanceof Mp4Metadata) {
                Mp4Metadata save = (Mp4Metadata)  atom;
                save.save(save, file_in, file_out, position);
            }
        }
    }

    /** Inserts 'uuid' atom containing a spherical data in the mp4 file. Returns false on error. */
    boolean mpeg4_add_spherical(Mp4Metadata metadata, RandomAccessFile file_in, byte[] spherical_data) throws IOException {

        /* Remove any existing uuid atoms from each trak, then add a new uuid atom to each video trak */
        for (Mp4MetaAtom trak : metadata.moov_atom.contents) {
            // uuid atoms are removed from every trak, video or not; only video traks get a new
            // one.
            if (trak.name.equals("trak")) {
                Mp4MetaContainerAtom trakAtom = (Mp4MetaContainerAtom) trak;
                trakAtom.remove(trakAtom, "uuid");
                for (Mp4MetaAtom mdia : trak.contents) {
                    if (mdia.name.equals("mdia")) {
                        boolean is_video = false;
                        for (Mp4MetaAtom minf : mdia.contents) {
                            if (!minf.name.equals("hdlr"))
                                continue;
                            else {
                                byte[] buf = new byte[1024];
                                // Skips the hdlr version, flags and pre_defined fields (8 bytes)
                                // to read the 4-byte handler type.
                                file_in.seek(minf.content_start(minf) + 8);
                                read_byte(file_in, buf, 0, 4);
                                if (new String(buf, "UTF-8").substring(0, 4).equals("vide")) {
                                    is_video = true;
                                    break;
                                }
                            }
                        }

                        // One uuid atom is added per trak whose mdia handler is video.
                        if (is_video && !trakAtom.add(trakAtom, spherical_uuid(spherical_data)))
                            return false;
                        // Only the first mdia of a trak is examined.
                        break;
                    }
                }
            }
        }
        // add does not update sizes, so resize makes content_size reflect the changes.
        metadata.resize(metadata);
        return true;
    }

    /** Inserts google spherical metadata into a mp4. */
    public void InjectMpeg4(String in_file_path, String out_file_path, byte[] spherical_data){
        RandomAccessFile infile = null;
        RandomAccessFile outfile = null;
        try {
            File file = new File(in_file_path);
            infile  = new RandomAccessFile(file, "r");
            Mp4Metadata metadata = Mp4Metadata.load(infile);
            if (metadata == null) {
                return;
            }
            if ( metadata.mpeg4_add_spherical(metadata, infile, spherical_data) == false) {
                Log.e("Mp4Metadata", "Failed to insert spherical data");
                return;
            }
            // The output is deleted and recreated because opening a RandomAccessFile in "rw" mode
            // does not truncate it, and old bytes could remain past the new end.
            File outputfile = new File(out_file_path);
            if (outputfile.exists()) {
                outputfile.delete();
            }
            outputfile.createNewFile();
            outfile = new RandomAccessFile(outputfile, "rw");
            metadata.save(metadata, infile, outfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The output is synced and closed before the input is closed. Exceptions are only
            // printed, so callers get no sign of failure.
            if (outfile != null) {
                try {
                    outfile.getFD().sync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    outfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (infile !=null) {
                try {
                    infile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins header, contents_1, the version line, contents_2, the timestamp line and footer in
     * that order, using the platform default charset. The timestamp written is the argument plus
     * TIMER_DIF. spherical_uuid prefixes the result with spherical_uuid_id when it is given as
     * spherical_data.
     */
    public byte[] getSpherical_xml(long timestamp, String version){
        byte[] header_xml = spherical_xml_header.getBytes();
        byte[] contents1_xml = spherical_xml_contents_1.getBytes();
        byte[] contents2_xml = spherical_xml_contents_2.getBytes();
        byte[] footer_xml = spherical_xml_footer.getBytes();
        byte[] timestamp_xml = String.format(spherical_xml_timestamp, timestamp + TIMER_DIF).getBytes();
        byte[] version_text = String.format(spherical_xml_version, version).getBytes();

        ByteBuffer byteBuffer = ByteBuffer.allocate( header_xml.length + contents1_xml.length +
                                                     version_text.length + contents2_xml.length +
                                                     timestamp_xml.length + footer_xml.length);
        byteBuffer.clear();

        byteBuffer.put(header_xml);
        byteBuffer.put(contents1_xml);
        byteBuffer.put(version_text);
        byteBuffer.put(contents2_xml);
        byteBuffer.put(timestamp_xml);
        byteBuffer.put(footer_xml);

        return byteBuffer.array();
    }
}
