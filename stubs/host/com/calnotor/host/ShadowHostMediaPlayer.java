// Host stand-in (Robolectric) for the device's media player (MediaPlayer): Robolectric's player, which knows a source only where a test told it, here learns the length of the file it is given (an MP4 or M4A as the metadata reader does, or a WAV) and its video track's size (an MP4's) from a path, a file, content or resource uri, or a descriptor, and reports the size once prepared, to its getters and the video-size listener, as a device does; a source that is no readable media file fails with an IOException as on a device. It plays by the clock and shows no picture.
package com.calnotor.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {
    /** The length in ms of the source being set, -1 if it is no readable media file. */
    private int duration = -1;
    /** The video track's size of the source being set, 0 × 0 if it has none. */
    private int width;
    private int height;

    @RealObject
    private MediaPlayer player;

    /** Learns the length and the video size of the file being set. */
    private void read(ByteBuffer file) {
        Map<Integer, String> mp4 = ShadowMp4Retriever.metadata(file);
        String length = mp4.get(MediaMetadataRetriever.METADATA_KEY_DURATION);
        duration = length != null ? Integer.parseInt(length) : wavDuration(file);
        width = Integer.parseInt(mp4.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0"));
        height = Integer.parseInt(mp4.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0"));
    }

    /** A WAV's length from its header and data size; -1 for anything else. */
    private static int wavDuration(ByteBuffer file) {
        ByteBuffer wav = file == null ? null : file.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (wav == null || wav.remaining() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return -1;    // neither "RIFF" ... "WAVE"
        }
        int byteRate = wav.getInt(28);
        for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + wav.getInt(chunk + 4)) {
            if (wav.getInt(chunk) == 0x61746164) {    // "data"
                return (int) ((wav.getInt(chunk + 4) & 0xffffffffL) * 1000 / byteRate);
            }
        }
        return -1;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        read(ShadowMp4Retriever.read(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        read(ShadowMp4Retriever.read(context, uri));
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        read(ShadowMp4Retriever.read(fd));
        super.setDataSource(fd, offset, length);
    }

    /** The source plays for its file's length; a source that is no readable media file fails as on a device. */
    @Override
    public void setDataSource(DataSource source) throws IOException {
        if (duration >= 0) {
            addMediaInfo(source, new MediaInfo(duration, 0));
        } else if (getMediaInfo(source) == null) {
            throw new IOException("setDataSource failed: " + ReflectionHelpers.getField(source, "dataSource") + " is no readable media file");
        }
        super.setDataSource(source);
    }

    /** Once prepared, a device knows the video's size and tells the video-size listener before the prepared one. */
    private void prepared() {
        ReflectionHelpers.setField(this, "videoWidth", width);
        ReflectionHelpers.setField(this, "videoHeight", height);
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        if (listener != null) {
            listener.onVideoSizeChanged(player, width, height);
        }
    }

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        prepared();
    }

    /** prepareAsync ends here. */
    @Override
    public void invokePreparedListener() {
        prepared();
        super.invokePreparedListener();
    }
}
