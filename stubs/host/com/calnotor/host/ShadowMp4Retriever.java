// Host stand-in (Robolectric) for the device's media metadata reader (MediaMetadataRetriever): a real MP4 file's length, tracks (video, audio), video size and a blank frame of that size, read from a path, a descriptor or a uri opened through the ContentResolver; sources a test registered with Robolectric's ShadowMediaMetadataRetriever keep their answers.
package com.calnotor.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4Retriever extends ShadowMediaMetadataRetriever {
    /** The file's answers, read when the source is set: the caller may close or change its source afterwards. */
    private Map<Integer, String> answers = new HashMap<>();

    /** A file's bytes, or null where there is no such file. */
    static ByteBuffer read(String path) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            return null;
        }
    }

    /** A descriptor's file, read through the host's link to it (as a device's reader keeps its own). */
    static ByteBuffer read(FileDescriptor fd) {
        return read("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
    }

    /** A file, content or resource uri's bytes, opened through the ContentResolver as a device does. */
    static ByteBuffer read(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : ByteBuffer.wrap(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the bytes open with an MP4's `ftyp` box and each top-level box ends within them (mp4parser loops on a box past the end). */
    static boolean isMp4(ByteBuffer data) {
        if (data.limit() < 8 || data.getInt(4) != 0x66747970) {
            return false;
        }
        for (long at = 0, size; at < data.limit(); at += size) {
            long left = data.limit() - at;
            if (left < 8) {
                return false;
            }
            size = data.getInt((int) at) & 0xffffffffL;
            if (size == 1) {
                size = left < 16 ? 0 : data.getLong((int) at + 8);    // a 64-bit size follows the type
            } else if (size == 0) {
                size = left;    // the last box runs to the end of the file
            }
            if (size < 8 || size > left) {
                return false;
            }
        }
        return true;
    }

    /** What a device's reader answers from an MP4 file's boxes, by key (the first video track's size); none for anything else. */
    static Map<Integer, String> metadata(ByteBuffer data) {
        Map<Integer, String> found = new HashMap<>();
        if (data == null || !isMp4(data)) {
            return found;
        }
        try (IsoFile mp4 = new IsoFile(new MemoryDataSourceImpl(data.duplicate()))) {
            if (mp4.getMovieBox() == null) {
                return found;
            }
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            found.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(header.getDuration() * 1000 / header.getTimescale()));
            for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                String handler = track.getMediaBox().getHandlerBox().getHandlerType();
                if ("soun".equals(handler)) {
                    found.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                } else if ("vide".equals(handler)) {
                    found.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    found.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf((int) track.getTrackHeaderBox().getWidth()));
                    found.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf((int) track.getTrackHeaderBox().getHeight()));
                }
            }
        } catch (Exception e) {
            return found;    // the answers read before the fault
        }
        return found;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        answers = metadata(read(path));
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        answers = metadata(read(context, uri));
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        answers = metadata(read(fd));
    }

    /** The host decodes no picture: a real MP4's video track gives a blank frame of its size. */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        String width = frame != null ? null : extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return width == null || height == null ? frame
                : Bitmap.createBitmap(Integer.parseInt(width), Integer.parseInt(height), Bitmap.Config.ARGB_8888);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        return value != null ? value : answers.get(keyCode);
    }
}
