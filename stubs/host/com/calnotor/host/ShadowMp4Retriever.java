// Host stand-in (Robolectric) for the device's media metadata reader (MediaMetadataRetriever): a real MP4 file's length, video size and a blank frame of that size where no test registered them with Robolectric's ShadowMediaMetadataRetriever.
package com.calnotor.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMp4Retriever extends ShadowMediaMetadataRetriever {
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        // the caller may close its descriptor on return: the file is named by the host's link to it
        File link = new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
        try {
            path = link.exists() ? link.toPath().toRealPath().toString() : null;
        } catch (IOException e) {
            path = null;
        }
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
        if (value != null || path == null || !new File(path).isFile()) {
            return value;
        }
        try (IsoFile mp4 = new IsoFile(path)) {
            if (mp4.getMovieBox() == null) {
                return null;
            }
            MovieHeaderBox header = mp4.getMovieBox().getMovieHeaderBox();
            for (TrackBox track : mp4.getMovieBox().getBoxes(TrackBox.class)) {
                TrackHeaderBox video = track.getTrackHeaderBox();
                if (!"vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    continue;
                }
                if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) {
                    return String.valueOf((int) video.getWidth());
                } else if (keyCode == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) {
                    return String.valueOf((int) video.getHeight());
                }
            }
            if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) {
                return String.valueOf(header.getDuration() * 1000 / header.getTimescale());
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
