/*
 * Holds an atom whose children are parsed into a list, so the atom tree can be edited and written
 * back out. load reads the header at a position and then loads the children within the atom's own
 * byte range through Mp4MetaAtom.load_multiple, which calls back here for nested containers.
 * remove and add edit the child lists, and resize recomputes content_size from the bottom up. save
 * writes this atom's header, then each child in order, handing the offset correction down to the
 * leaves that rewrite chunk offsets. save takes its header sizes from content_size, so resize must
 * run after add before anything is saved.
 */
package com.calnotor.utils;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Storage class for a mp4 container atom.
 */
public class Mp4MetaContainerAtom extends Mp4MetaAtom {

    /** Constructor */
    Mp4MetaContainerAtom(){
        name = "";
        position = 0;
        header_size = 0;
        content_size = 0;
        contents = new ArrayList<>();
    }

    /**
     *   Loads next atom in a mp4 file occurring on or after the specified stream position,
     *   assumes 'stsd' atoms are leafs.
     *   Returns null on error.
     */
    public static Mp4MetaContainerAtom load(RandomAccessFile f, long position, long bounds) throws IOException {

        // A position of 0 means reading continues from the current file pointer, so an atom at
        // true offset 0 is read only if the pointer is already there.
        if(position == 0){
            position = f.getFilePointer();
            Log.d("Mp4MetaContainerAtom", "container_atom_load position = " + position);
        }
        byte[] buf4 = new byte[4];

        f.seek(position);
        read_byte(f, buf4, 0, 4);
        // getInt is big-endian and signed, so a 32-bit size above 0x7FFFFFFF turns negative and
        // then fails the size < 8 check.
        long size = ByteBuffer.wrap(buf4).getInt();

        read_byte(f, buf4, 0, 4);
        String name = new String(buf4, "UTF-8").substring(0, 4);

        // Returns null for names outside containers; Mp4MetaAtom.load only calls this method after
        // checking the same list.
        if(! Arrays.asList(containers).contains(name))
            return null;

        long header_size;
        // A size field of 1 means a 64-bit size follows, so the header grows to 16 bytes; for
        // example, a 64-bit size of 40 gives content_size 24.
        if(size == 1){
            byte[] buf8 = new byte[8];
            read_byte(f, buf8, 0, 8);
            size = ByteBuffer.wrap(buf8).getLong();
            header_size = 16;
        }
        else{
            header_size = 8;
        }

        if(size < 8){
            Log.e("Mp4MetaContainerAtom", "Error, invalid size in " + name + " at " + position);
            return null;
        }

        // The atom must end within its parent's range; an atom at 100 of size 50 with bounds 140
        // is rejected.
        if(position + size > bounds){
            Log.e("Mp4MetaContainerAtom", "Error: Container atom size exceeds bounds.");
            return null;
        }


        Mp4MetaContainerAtom atom = new Mp4MetaContainerAtom();
        atom.name = name;
        atom.position = position;
        atom.header_size = header_size;
        atom.content_size = size - header_size;
        // Children fill the range from just after the header to this atom's end; if any child
        // fails to load, the whole container fails.
        atom.contents = Mp4MetaAtom.load_multiple(f, position + header_size, position + size);
        if(atom.contents == null)
            return null;

        return atom;
    }

    /** re-computes size information for the this container atom, calls itself recursively. */
    void resize(Mp4MetaContainerAtom atom){
        // Nested containers are resized before their size is added, so totals are correct at every
        // depth; header_size is kept as loaded. For example, children of sizes 8 and 24 give
        // content_size 32.
        atom.content_size = 0;
        for (Object item : atom.contents) {
            if (item instanceof Mp4MetaContainerAtom) {
                Mp4MetaContainerAtom resizeAtom = (Mp4MetaContainerAtom) item;
                resizeAtom.resize(resizeAtom);
            }
            Log.d("Mp4MetaContainerAtom", "content_size = " + atom.content_size + " name = " + ((Mp4MetaAtom) item).name + " element size = " + ((Mp4MetaAtom) item).size((Mp4MetaAtom) item));
            atom.content_size += ((Mp4MetaAtom) item).size((Mp4MetaAtom) item);
        }
    }

    /** removes all children that have a specified atom name (e.g., 'uuid'), calls itself recursively. */
    void remove(Mp4MetaContainerAtom atom, String element){

        ArrayList<Mp4MetaAtom> list = new ArrayList<>();

        // The child list and content_size are rebuilt together, and kept containers are pruned
        // before their size is summed. The children of a removed container are not visited.
        atom.content_size = 0;
        for (Object item : atom.contents) {
            Mp4MetaAtom child = (Mp4MetaAtom) item;
            if(! child.name.equals(element)){
                list.add(child);

                if (item instanceof Mp4MetaContainerAtom) {
                    Mp4MetaContainerAtom remove = (Mp4MetaContainerAtom) item;
                    remove.remove(remove, element);
                }
                atom.content_size += ((Mp4MetaAtom) item).size((Mp4MetaAtom) item);
            }
        }
        atom.contents = list;
    }

    /** Adds specified atom, checks if an entry with the same name is present, if present try to merge if if it is a
     * container atom, if not, error. Returns false if an error occurs.
     */
    boolean add(Mp4MetaContainerAtom atom, Mp4MetaAtom element){

        // Only the first child with the same name is checked: a container absorbs the element's
        // children through merge, a leaf makes the call fail, and with no match the element goes
        // at the end. content_size is not updated here.
        for (Mp4MetaAtom child : atom.contents) {
            if (child.name.equals(element.name)) {
                if(child instanceof Mp4MetaContainerAtom) {
                    Mp4MetaContainerAtom container = (Mp4MetaContainerAtom) child;
                    return container.merge(container, element);
                }
                Log.e("Mp4MetaContainerAtom", "Error, cannot merge leafs.");
                return false;
            }
        }
        atom.contents.add(element);
        return true;
    }

    /** Copy atom only merges container atoms. */
    boolean merge(Mp4MetaContainerAtom container, Mp4MetaAtom element){
        if(container.name.equals(element.name) == false) {
            Log.e("Mp4MetaContainerAtom", "assert(self.name == element.name)");
            return true;
        }

        if(element instanceof Mp4MetaContainerAtom == false) {
            Log.e("Mp4MetaContainerAtom", "assert(isinstance(element, container_atom))");
            return true;
        }

        // Each child goes through add, so same-named nested containers merge recursively; the loop
        // stops at the first failed add, and children added before it stay.
        for (Mp4MetaAtom child : element.contents) {
            if (!container.add(container, child))
                return false;
        }

        return true;
    }

    /** Writes out the atoms data to file stream. Calls itself recursively.
     */
    void save(Mp4MetaContainerAtom atom, RandomAccessFile file_in, RandomAccessFile file_out, long correction) throws IOException {

        // A header_size other than 8 or 16 writes no header. The 8-byte form casts the size to
        // int.
        if(atom.header_size == 16){
            file_out.writeInt(1);
            file_out.writeBytes(atom.name);
            file_out.writeLong(atom.size(atom));
        } else if(atom.header_size == 8){
            file_out.writeInt((int) atom.size(atom));
            file_out.writeBytes(atom.name);
        }


        // Children are written in list order; containers recurse, and leaves copy or rewrite their
        // content from file_in.
        for (Mp4MetaAtom entry : atom.contents) {
            if(entry instanceof Mp4MetaContainerAtom){
                Mp4MetaContainerAtom save = (Mp4MetaContainerAtom) entry;
                save.save(save, file_in, file_out, correction);
            }
            else if(entry instanceof Mp4MetaAtom){
                Mp4MetaAtom save = entry;
                save.save(save, file_in, file_out, correction);
            }
            else if(entry instanceof Mp4Metadata) {
                Mp4Metadata save = (Mp4Metadata) entry;
                save.save(save, file_in, file_out, correction);
            }
        }
    }

}
