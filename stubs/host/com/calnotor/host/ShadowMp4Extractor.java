// Host stand-in (Robolectric) for the device's media extractor (MediaExtractor): reads a real MP4 file's tracks, samples and sample times with mp4parser; other sources stay with Robolectric's ShadowMediaExtractor.
package com.calnotor.host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class ShadowMp4Extractor extends ShadowMediaExtractor {
    private List<Track> tracks;
    private long[][] times;
    private int[] next;
    private boolean[] selected;

    /** Reads the file if it is an MP4 with tracks; false leaves the source to Robolectric's shadow. */
    private boolean open(FileInputStream in) {
        try {
            // read whole, as a device's extractor keeps its own descriptor: the caller may close its one on return
            ByteBuffer data = ByteBuffer.allocate((int) in.getChannel().size());
            while (data.hasRemaining() && in.getChannel().read(data, data.position()) > 0) ;
            if (!ShadowMp4Retriever.isMp4(data)) {
                return false;
            }
            Movie movie = MovieCreator.build(new MemoryDataSourceImpl(data.rewind()));
            if (movie.getTracks().isEmpty()) {
                return false;
            }
            tracks = movie.getTracks();
        } catch (Exception | Error e) {
            return false;
        }
        times = new long[tracks.size()][];
        for (int t = 0; t < tracks.size(); t++) {
            long[] durations = tracks.get(t).getSampleDurations();
            long timescale = tracks.get(t).getTrackMetaData().getTimescale();
            times[t] = new long[durations.length];
            long sum = 0;
            for (int i = 0; i < durations.length; i++) {
                times[t][i] = sum * 1_000_000 / timescale;
                sum += durations[i];
            }
        }
        next = new int[tracks.size()];
        selected = new boolean[tracks.size()];
        return true;
    }

    private boolean open(String path) {
        File file = new File(path);
        try {
            return file.isFile() && open(new FileInputStream(file));
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        boolean read = false;
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            read = open(uri.getPath());
        } else {
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
                read = pfd != null && open(new FileInputStream(pfd.getFileDescriptor()));
            } catch (Exception e) {
                read = false;
            }
        }
        if (!read) {
            super.setDataSource(context, uri, headers);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (!open(path)) {
            super.setDataSource(path);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) {
        if (!open(path)) {
            super.setDataSource(path, headers);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd) {
        if (!open(new FileInputStream(fd))) {
            super.setDataSource(fd);
        }
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return tracks == null ? super.getTrackCount() : tracks.size();
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        if (tracks == null) {
            return super.getTrackFormat(index);
        }
        Track track = tracks.get(index);
        SampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
        MediaFormat format;
        // Any audio track is given here as AAC and any video track as AVC or HEVC, judged from the
        // sample entry's type alone, and the format carries no codec-specific data (csd-0).
        // MediaExtractor instead reports the track's own type together with its codec data.
        if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, (int) audio.getSampleRate(), audio.getChannelCount());
        } else {
            VisualSampleEntry video = (VisualSampleEntry) entry;
            String mime = video.getType().startsWith("hv") || video.getType().startsWith("he")
                    ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            format = MediaFormat.createVideoFormat(mime, video.getWidth(), video.getHeight());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(times[index].length * 1_000_000f / Math.max(1, durationUs(index))));
        }
        format.setLong(MediaFormat.KEY_DURATION, durationUs(index));
        int max = 0;
        for (Sample sample : track.getSamples()) {
            max = (int) Math.max(max, sample.getSize());
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
        return format;
    }

    private long durationUs(int index) {
        Track track = tracks.get(index);
        return track.getDuration() * 1_000_000 / track.getTrackMetaData().getTimescale();
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (tracks == null) {
            super.selectTrack(index);
        } else {
            selected[index] = true;
        }
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        if (tracks == null) {
            super.unselectTrack(index);
        } else {
            selected[index] = false;
        }
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    @Override
    protected int getSampleTrackIndex() {
        if (tracks == null) {
            return super.getSampleTrackIndex();
        }
        int first = -1;
        for (int t = 0; t < tracks.size(); t++) {
            if (selected[t] && next[t] < times[t].length && (first < 0 || times[t][next[t]] < times[first][next[first]])) {
                first = t;
            }
        }
        return first;
    }

    @Implementation
    protected long getSampleTime() {
        // For a source left to Robolectric's shadow, this getter and the two below answer -1 here,
        // unlike MediaExtractor, which reports the current sample.
        int t = tracks == null ? -1 : getSampleTrackIndex();
        return t < 0 ? -1 : times[t][next[t]];
    }

    @Implementation
    protected int getSampleFlags() {
        int t = tracks == null ? -1 : getSampleTrackIndex();
        return t < 0 ? -1 : isSync(t, next[t]) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        int t = tracks == null ? -1 : getSampleTrackIndex();
        return t < 0 ? -1 : tracks.get(t).getSamples().get(next[t]).getSize();
    }

    private boolean isSync(int track, int sample) {
        long[] sync = tracks.get(track).getSyncSamples();
        return sync == null || Arrays.binarySearch(sync, sample + 1) >= 0;
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (tracks == null) {
            return super.readSampleData(buffer, offset);
        }
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        ByteBuffer sample = tracks.get(t).getSamples().get(next[t]).asByteBuffer();
        int size = sample.remaining();
        buffer.limit(buffer.capacity()).position(offset);
        buffer.put(sample);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (tracks == null) {
            return super.advance();
        }
        int t = getSampleTrackIndex();
        if (t < 0) {
            return false;
        }
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    /** Moves every selected track to its sync sample before (or after, or nearest to) timeUs, as mode asks. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // A source left to Robolectric's shadow is not moved here at all, unlike MediaExtractor,
        // which seeks its selected tracks.
        if (tracks == null) {
            return;
        }
        for (int t = 0; t < tracks.size(); t++) {
            if (!selected[t]) {
                continue;
            }
            int before = 0;
            int after = times[t].length;
            for (int i = 0; i < times[t].length; i++) {
                if (isSync(t, i) && times[t][i] <= timeUs) {
                    before = i;
                }
                if (isSync(t, i) && times[t][i] >= timeUs && after == times[t].length) {
                    after = i;
                }
            }
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                next[t] = after;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after < times[t].length
                    && times[t][after] - timeUs < timeUs - times[t][before]) {
                next[t] = after;
            } else {
                next[t] = before;
            }
        }
    }
}
