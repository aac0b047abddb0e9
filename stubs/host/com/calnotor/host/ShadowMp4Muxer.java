// Host stand-in (Robolectric) for the device's MP4 muxer (MediaMuxer): writes the encoders' samples, track by track, into a real MP4 file with mp4parser.
package com.calnotor.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private FileOutputStream out;
    private final List<Track> tracks = new ArrayList<>();
    private boolean started;

    /** One track: its format and its samples with their presentation times. */
    private static final class Track extends AbstractTrack {
        private final SampleDescriptionBox description = new SampleDescriptionBox();
        private final TrackMetaData meta = new TrackMetaData();
        private final String handler;
        private final long defaultDuration;
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> times = new ArrayList<>();

        /**
         * The sample entries get no codec configuration from the format's csd buffers, unlike
         * MediaMuxer, which writes that data into the file.
         */
        Track(MediaFormat format) {
            super(format.getString(MediaFormat.KEY_MIME));
            meta.setTimescale(1_000_000);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                AudioSampleEntry aac = new AudioSampleEntry(AudioSampleEntry.TYPE3);
                aac.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                aac.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                aac.setSampleSize(16);
                aac.setDataReferenceIndex(1);
                description.addBox(aac);
                handler = "soun";
                defaultDuration = 1024L * 1_000_000 / aac.getSampleRate();
            } else {
                VisualSampleEntry avc = new VisualSampleEntry(VisualSampleEntry.TYPE3);
                avc.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                avc.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                avc.setDataReferenceIndex(1);
                description.addBox(avc);
                meta.setWidth(avc.getWidth());
                meta.setHeight(avc.getHeight());
                handler = "vide";
                defaultDuration = 200_000;
            }
        }

        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        /** Each sample lasts until the next one; the last as long as the one before it. */
        public long[] getSampleDurations() {
            long[] durations = new long[samples.size()];
            for (int i = 0; i < durations.length; i++) {
                durations[i] = i + 1 < durations.length ? Math.max(0, times.get(i + 1) - times.get(i))
                        : i > 0 ? durations[i - 1] : defaultDuration;
            }
            return durations;
        }

        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        public String getHandler() {
            return handler;
        }

        public List<Sample> getSamples() {
            return samples;
        }

        public void close() {
        }
    }

    /**
     * The output format argument is ignored in both constructors, and stop always writes an MP4.
     * MediaMuxer instead writes the format it is asked for, such as WebM or 3GPP.
     */
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new FileOutputStream(path);
    }

    @Implementation
    protected void __constructor__(FileDescriptor fd, int format) throws IOException {
        // a device's muxer keeps its own descriptor, the caller may close its one on return: the host opens the file anew
        File own = new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
        out = own.exists() ? new FileOutputStream(own) : new FileOutputStream(fd);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        tracks.add(new Track(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        if (tracks.isEmpty()) {
            throw new IllegalStateException("Muxer has no track.");
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started) {
            throw new IllegalStateException("Can't write, muxer is not started");
        }
        ByteBuffer sample = data.duplicate();
        sample.limit(info.offset + info.size).position(info.offset);
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        copy.put(sample).flip();
        Track target = tracks.get(track);
        synchronized (target) {
            // info.flags are ignored, so no key-frame table is written, unlike MediaMuxer, which
            // marks the samples flagged as key frames.
            target.samples.add(new SampleImpl(copy));
            target.times.add(info.presentationTimeUs);
        }
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        started = false;
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        try {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    @Implementation
    protected void release() throws IOException {
        if (started) {
            stop();
        }
        out.close();
    }
}
