/*
 * Turns a source movie into an edited MP4 through a loop that feeds the video decoder from
 * MediaExtractor and renders each kept decoded frame from a SurfaceTexture into the H.264
 * encoder's input surface. It then drains the encoder into a VideoAudioMuxer that it shares with
 * an AudioDecodeEncodeTask running on its own thread. Parameters decides which source times are
 * kept and how each maps to output time, and the same ranges are handed to the audio task.
 * export() wraps encode(), adds spherical XMP for sphere edits and saves to the gallery, deleting
 * its temporary files on every path. The volatile mCanceled flag is set by cancel() from another
 * thread and is polled by the frame loop, the encoder drain and export().
 */
package com.pelvilia.export;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.OpenableColumns;
import android.view.Surface;

import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.utils.FileUtil;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.export.codec.AudioDecodeEncodeTask;
import com.pelvilia.export.codec.VideoAudioMuxer;
import com.pelvilia.export.filter.Filter;
import com.pelvilia.export.gles.CropShadedProgram;
import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.ExportShadeProgram;
import com.pelvilia.export.gles.FlatShadedProgram;
import com.pelvilia.export.gles.WindowSurface;
import com.pelvilia.export.renderer.CropMovieRenderer;
import com.pelvilia.export.renderer.EquirectangularRenderer;
import com.pelvilia.export.renderer.ExportRenderer;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.WipeType;
import com.pelvilia.utils.Audio360Util;
import com.bellatra.theta.movie.TelopModel;
import com.bellatra.theta.opengl.filter.FilterType;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Exports an edited video: decodes the source with MediaExtractor/MediaCodec, redraws each kept
 * frame through the export renderer (flat sphere or crop along the view points), encodes it as
 * H.264, re-encodes the sound (the movie's own or the BGM) as AAC, muxes both into an MP4 and
 * saves it to the gallery. export() blocks until done; call it off the UI thread.
 */
public class Exporter {
    private static final Logger LOG = new Logger(Exporter.class.getSimpleName());

    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Used in the default bit-rate formula and as the encoder's rate hint; frames are actually
     * timed by their source presentation times, not by this rate.
     */
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Multiplied by the channel count, so a stereo track is encoded at 128000 bit/s.
     */
    private static final int AUDIO_BIT_RATE_PER_CHANNEL = 64000;
    /**
     * Poll timeout in microseconds for every dequeue call, so one poll blocks for at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * How long awaitFrame waits for one rendered decoder frame before the export is failed.
     */
    private static final long FRAME_WAIT_MS = 2500;

    /**
     * Only EXCEPTION_OCCUR is reported by the code shown; a cancel reports nothing.
     */
    public enum REASON_CODE {
        SUCCESS,
        EXCEPTION_OCCUR,
        UNKNOWN,
    }

    /**
     * Progress of one export: headComplete once the pipeline runs, progressExport per frame,
     * progressAnalyze and progressWrite while the file is saved, then complete or failed.
     */
    public interface Listener {
        /**
         * Called once, after the codecs have started (and the audio thread too, if there is
         * sound), and before the first frame is decoded.
         */
        void headComplete();

        /**
         * total is the output duration and current is the output time of the frame just submitted,
         * both in microseconds.
         */
        void progressExport(long total, long current);

        void progressAnalyze();

        /**
         * Called as (1, 0) before the gallery save and as (1, 1) after it succeeds.
         */
        void progressWrite(long total, long current);

        /**
         * Called only after the gallery returned a Uri.
         */
        void complete();

        /**
         * Not called when the export ends because of cancel().
         */
        void failed(REASON_CODE reasonCode);
    }

    /**
     * The camera of one view (index 0 the main view, 1 the wipe view), filled by the preview
     * renderer and refreshed per frame from the view points.
     */
    public static class GLParameters {
        public float[] lookAt = new float[3];
        public float[] direction = new float[3];
        public float[] up = new float[3];
        public float radYaw;
        public float radPitch;
        public float radRoll;
        public float fovy;
        public int frameSize;
        public boolean isTransformEnable;
        public Vector3 transformRotation = new Vector3(0.0);
        public RectF transformTrimRect;

        public void dump() {
            LOG.d("GLParameters lookAt:" + Arrays.toString(lookAt) + " direction:" + Arrays.toString(direction)
                    + " up:" + Arrays.toString(up) + " yaw:" + radYaw + " pitch:" + radPitch + " roll:" + radRoll
                    + " fovy:" + fovy + " frameSize:" + frameSize + " transform:" + isTransformEnable);
        }
    }

    /**
     * What to export. Times are in microseconds of the source movie: with isCutVideo the span
     * startTime..endTime is removed, otherwise only startTime..endTime is kept.
     */
    public static class Parameters {
        private final EditType mEditType;
        private final long mStartTime;
        private final long mEndTime;
        private final Projection.ProjectionType mProjectionType;
        private final FilterType mFilterType;
        private final BgmType mBgmType;
        /**
         * When non-null, this sound replaces the movie's own track and is exported even if mIsMute
         * is set.
         */
        private final Uri mBgmUri;
        private final long mBgmStartTime;
        /**
         * Silences only the movie's own track; it has no effect on a BGM.
         */
        private final boolean mIsMute;
        private final Projection.BackgroundType mBackgroundType;
        private final int mBackgroundColor;
        private final Bitmap mBackgroundImage;
        /**
         * Zero or negative lets encode() derive the bit rate from the frame size.
         */
        private final int mVideoBitRate;
        private final boolean mIsAudio360;
        private final ImageCorrectionItems mCorrectionItems;
        private final boolean mIsCutVideo;
        /**
         * Fallback source length when the video track format has no KEY_DURATION.
         */
        private final long mDuration;
        /**
         * Two instances are created up front and handed out by reference, so callers fill them in
         * place.
         */
        private final GLParameters[] mGlParameters = new GLParameters[]{new GLParameters(), new GLParameters()};

        public Parameters(EditType editType, long startTime, long endTime,
                          Projection.ProjectionType projectionType, FilterType filterType,
                          BgmType bgmType, Uri bgmUri, long bgmStartTime, boolean isMute,
                          Projection.BackgroundType backgroundType, int backgroundColor,
                          Bitmap backgroundImage, int videoBitRate, boolean isAudio360,
                          ImageCorrectionItems correctionItems, boolean isCutVideo, long duration) {
            mEditType = editType;
            mStartTime = startTime;
            mEndTime = endTime;
            mProjectionType = projectionType;
            mFilterType = filterType;
            mBgmType = bgmType;
            mBgmUri = bgmUri;
            mBgmStartTime = bgmStartTime;
            mIsMute = isMute;
            mBackgroundType = backgroundType;
            mBackgroundColor = backgroundColor;
            mBackgroundImage = backgroundImage;
            mVideoBitRate = videoBitRate;
            mIsAudio360 = isAudio360;
            mCorrectionItems = correctionItems;
            mIsCutVideo = isCutVideo;
            mDuration = duration;
        }

        public EditType getEditType() {
            return mEditType;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public Projection.ProjectionType getProjectionType() {
            return mProjectionType;
        }

        public FilterType getFilterType() {
            return mFilterType;
        }

        public BgmType getBgmType() {
            return mBgmType;
        }

        public Uri getBgmUri() {
            return mBgmUri;
        }

        public long getBgmStartTime() {
            return mBgmStartTime;
        }

        public boolean isMute() {
            return mIsMute;
        }

        public Projection.BackgroundType getBackgroundType() {
            return mBackgroundType;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getBackgroundImage() {
            return mBackgroundImage;
        }

        public int getVideoBitRate() {
            return mVideoBitRate;
        }

        public boolean isAudio360() {
            return mIsAudio360;
        }

        public ImageCorrectionItems getCorrectionItems() {
            return mCorrectionItems;
        }

        public boolean isCutVideo() {
            return mIsCutVideo;
        }

        public long getDuration() {
            return mDuration;
        }

        public GLParameters[] getGlParameters() {
            return mGlParameters;
        }

        /** Whether the frame at source time timeUs is part of the output. */
        boolean isKept(long timeUs) {
            if (mIsCutVideo) {
                // Removes the half-open span [start, end). With start 2 s and end 5 s, a frame at
                // 4.999 s is dropped and one at 5 s is kept.
                return timeUs < mStartTime || timeUs >= mEndTime;
            }
            // Trim mode keeps both ends inclusive.
            return timeUs >= mStartTime && timeUs <= mEndTime;
        }

        /** Output time of a kept frame at source time timeUs. */
        long toOutputTime(long timeUs) {
            if (mIsCutVideo) {
                // With a cut of 2 s to 5 s, a frame at 1 s stays at 1 s and a frame at 6 s moves
                // back by 3 s to 3 s. Only kept frames are meant to be passed here.
                return timeUs < mStartTime ? timeUs : timeUs - (mEndTime - mStartTime);
            }
            // With a trim starting at 2 s, a frame at 3 s is written at 1 s.
            return timeUs - mStartTime;
        }

        /** Length of the output for a source of sourceDurationUs. */
        long getOutputDuration(long sourceDurationUs) {
            if (mIsCutVideo) {
                // The end is clamped to the source length: for a 10 s source with a cut of 2 s to
                // 5 s, the output is 10 - 3 = 7 s.
                return sourceDurationUs - (Math.min(mEndTime, sourceDurationUs) - mStartTime);
            }
            // For a 10 s source trimmed from 2 s to 12 s, the output is min(12, 10) - 2 = 8 s.
            // This value is the progress total and is also passed to the audio task.
            return Math.min(mEndTime, sourceDurationUs) - mStartTime;
        }
    }

    /**
     * Written by cancel() on another thread and read by the frame loop, the encoder drain and
     * export(), hence volatile.
     */
    private volatile boolean mCanceled = false;
    /**
     * Exists only while encode() runs; it is cleared in encode()'s finally block.
     */
    private AudioDecodeEncodeTask mAudioTask;

    public Exporter() {
    }

    /** Stops a running export; export() then returns null. */
    public void cancel() {
        // The flag is set first so the loops stop even if the audio task has not been created yet;
        // encode() checks the flag again right after creating the task.
        mCanceled = true;
        // Read into a local so that a concurrent reset to null between the check and the call
        // cannot throw.
        AudioDecodeEncodeTask audioTask = mAudioTask;
        if (audioTask != null) {
            audioTask.cancel();
        }
    }

    /**
     * Name under which an export of src is saved: the source name up to its first dot, the local
     * time and ".MP4", e.g. "R0010001_20240102030405.MP4".
     */
    public static String getExporterFileName(Context context, Uri src) {
        String name = null;
        if (src != null && "content".equals(src.getScheme())) {
            // For a content Uri the display name is asked for; a failing query is only logged and
            // the last path segment is used instead.
            try (Cursor cursor = context.getContentResolver().query(src,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                LOG.e("getExporterFileName", e);
            }
        }
        if (name == null && src != null) {
            name = src.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            // Without any name, a random UUID name is used, with no timestamp.
            return UUID.randomUUID().toString() + ".MP4";
        }
        // Cuts at the first dot, so "a.b.mp4" becomes "a".
        int dotIndex = name.indexOf('.');
        String pre = dotIndex < 0 ? name : name.substring(0, dotIndex);
        // The time is formatted in the device's default time zone; Locale.US keeps the digits
        // ASCII.
        return pre + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".MP4";
    }

    /**
     * Exports src at width x height (the view size; a crop export is trimmed to trimRect of it)
     * and saves the result in the gallery. Returns the saved movie's Uri, or null on failure or
     * cancel; the listener hears failed() with the reason.
     */
    public Uri export(Context context, Uri src, int width, int height, Parameters parameters,
                      Listener listener, SightOfTimeSet sightOfTimeSet, int verticalHeight,
                      WipeType wipeType, RectF wipeRect, QuaternionDataTable quaternionDataTable,
                      RectF trimRect, List<TelopModel> telopList) {
        // Both temporary files get unique names in the cache and are deleted in the finally block
        // whatever happens; xmpFile may never be written.
        File encodedFile = FileUtil.getCacheTempFile(context, "export_" + UUID.randomUUID() + ".MP4");
        File xmpFile = FileUtil.getCacheTempFile(context, "export_xmp_" + UUID.randomUUID() + ".MP4");
        try {
            encode(context, src, width, height, parameters, listener, sightOfTimeSet,
                    wipeType, wipeRect, quaternionDataTable, trimRect, telopList, encodedFile);
            // A canceled export returns null without calling failed().
            if (mCanceled) {
                return null;
            }
            listener.progressAnalyze();
            File result = encodedFile;
            // Only sphere edits get the spherical XMP; if injection fails, the plain encoded file
            // is saved instead.
            if (parameters.getEditType() == EditType.SPHERE
                    && injectXmp(context, src, encodedFile, xmpFile)) {
                result = xmpFile;
            }
            listener.progressWrite(1, 0);
            Uri uri = FileUtil.saveGalleryFromLocalFile(context, result, getExporterFileName(context, src),
                    context.getString(R.string.calnotor_save_file_path));
            // A failed gallery save is reported as EXCEPTION_OCCUR.
            if (uri == null) {
                listener.failed(REASON_CODE.EXCEPTION_OCCUR);
                return null;
            }
            listener.progressWrite(1, 1);
            listener.complete();
            return uri;
        } catch (Exception e) {
            LOG.e("export failed", e);
            // An exception caused by a cancel is not reported to the listener.
            if (!mCanceled) {
                listener.failed(REASON_CODE.EXCEPTION_OCCUR);
            }
            return null;
        } finally {
            encodedFile.delete();
            xmpFile.delete();
        }
    }

    /** Copies the source's spherical XMP into the export; false if that cannot be done. */
    private boolean injectXmp(Context context, Uri src, File encoded, File out) {
        try {
            // Stays empty if the package lookup fails, and the injection then runs with an empty
            // version name.
            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LOG.e("versionName", e);
            }
            // seconds since the epoch, as the dual-fisheye conversion passes it
            long date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime() / 1000;
            // Success needs both a true result from the util and a non-empty output file, so an
            // empty output falls back to the plain encode.
            return Audio360Util.injectionXmp(context, src, encoded.getAbsolutePath(), out.getAbsolutePath(), date, versionName)
                    && out.length() > 0;
        } catch (Throwable t) {
            LOG.e("injectXmp", t);
            return false;
        }
    }

    private static int even(float value) {
        // Truncates, clears the lowest bit and keeps at least 2, since H.264 encoders need even
        // sizes: 1079.6 gives 1078, and 0.5 gives 2.
        return Math.max(2, ((int) value) & ~1);
    }

    /** Runs the decode-render-encode-mux pipeline into outFile. */
    private void encode(Context context, Uri src, int width, int height, Parameters parameters,
                        Listener listener, SightOfTimeSet sightOfTimeSet, WipeType wipeType, RectF wipeRect,
                        QuaternionDataTable quaternionDataTable, RectF trimRect, List<TelopModel> telopList,
                        File outFile) throws Exception {
        // Everything starts as null so the finally block releases only what was actually created.
        MediaExtractor videoExtractor = null;
        MediaExtractor soundExtractor = null;
        MediaCodec videoDecoder = null;
        MediaCodec videoEncoder = null;
        MediaCodec soundDecoder = null;
        MediaCodec soundEncoder = null;
        VideoAudioMuxer muxer = null;
        EglCore eglCore = null;
        WindowSurface inputSurface = null;
        ExportShadeProgram program = null;
        SurfaceTexture surfaceTexture = null;
        Surface decoderSurface = null;
        HandlerThread frameThread = null;
        Thread audioThread = null;
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(context, src, null);
            int videoTrack = selectTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                throw new IllegalArgumentException("no video track in " + src);
            }
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            // Prefers the track's own duration and falls back to the length the caller gave.
            long sourceDurationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : parameters.getDuration();
            long outputDurationUs = parameters.getOutputDuration(sourceDurationUs);

            // sound: the BGM, or else the movie's own track unless muted
            Uri soundUri = parameters.getBgmUri();
            int soundTrack = -1;
            long soundStartUs = 0;
            long soundEndUs = 0;
            long cutStartUs = -1;
            long cutEndUs = -1;
            // A sound extractor is opened only for a BGM or for unmuted movie sound. Without an
            // audio track, soundTrack stays -1 and the output has video only.
            if (soundUri != null || !parameters.isMute()) {
                soundExtractor = new MediaExtractor();
                soundExtractor.setDataSource(context, soundUri != null ? soundUri : src, null);
                soundTrack = selectTrack(soundExtractor, "audio/");
                if (soundTrack >= 0) {
                    MediaFormat format = soundExtractor.getTrackFormat(soundTrack);
                    long soundDurationUs = format.containsKey(MediaFormat.KEY_DURATION)
                            ? format.getLong(MediaFormat.KEY_DURATION) : sourceDurationUs;
                    // A BGM plays from its start offset to the end of the BGM.
                    if (soundUri != null) {
                        soundStartUs = parameters.getBgmStartTime();
                        soundEndUs = soundDurationUs;
                    } else if (parameters.isCutVideo()) {
                        soundEndUs = soundDurationUs;
                        cutStartUs = parameters.getStartTime();
                        cutEndUs = parameters.getEndTime();
                    } else {
                        soundStartUs = parameters.getStartTime();
                        soundEndUs = Math.min(parameters.getEndTime(), soundDurationUs);
                    }
                    // An empty range, such as a BGM start beyond its length, drops the sound track
                    // entirely.
                    if (soundEndUs <= soundStartUs) {
                        soundTrack = -1;
                    }
                }
            }

            // A crop edit without trimRect is encoded at the full view size.
            boolean isCrop = parameters.getEditType() == EditType.CROP && trimRect != null;
            // For example, a width of 1920 with a trim width of 0.5 gives 960, and a height of
            // 1080 with a trim height of 0.3333 gives 359.96, which becomes 358.
            int encodeWidth = isCrop ? even(width * trimRect.width()) : even(width);
            int encodeHeight = isCrop ? even(height * trimRect.height()) : even(height);

            // The second argument is the track count: 2 when a sound track will be added by the
            // audio task, otherwise 1.
            muxer = new VideoAudioMuxer(outFile.getAbsolutePath(), soundTrack >= 0 ? 2 : 1);

            MediaFormat encodeFormat = MediaFormat.createVideoFormat(VIDEO_MIME, encodeWidth, encodeHeight);
            encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The default for 1920 x 960 is 1920 * 960 * 30 / 4 = 13,824,000 bit/s.
            encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, parameters.getVideoBitRate() > 0
                    ? parameters.getVideoBitRate() : encodeWidth * encodeHeight * FRAME_RATE / 4);
            encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoEncoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // createInputSurface must come after configure and before start. Making the EGL
            // surface current here lets the shader programs below be built in this context.
            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            inputSurface = new WindowSurface(eglCore, videoEncoder.createInputSurface(), true);
            inputSurface.makeCurrent();
            videoEncoder.start();

            ExportRenderer renderer;
            // A crop edit draws through a background-aware crop program along the view points;
            // every other edit type draws the flat equirectangular output.
            if (parameters.getEditType() == EditType.CROP) {
                CropShadedProgram cropProgram = new CropShadedProgram(Filter.of(parameters.getFilterType()), parameters.getCorrectionItems());
                applyBackground(cropProgram, parameters);
                program = cropProgram;
                renderer = new CropMovieRenderer(sightOfTimeSet, wipeType, wipeRect,
                        trimRect != null ? trimRect : new RectF(0, 0, 1, 1), telopList);
            } else {
                program = new FlatShadedProgram(Filter.of(parameters.getFilterType()), parameters.getCorrectionItems());
                renderer = new EquirectangularRenderer();
            }
            float[] mvpMatrix = new float[16];
            // The crop renderer is initialised with the untrimmed view size, while the flat
            // renderer gets the encode size.
            renderer.init(program, mvpMatrix, isCrop ? width : encodeWidth, isCrop ? height : encodeHeight, parameters);
            renderer.setQuaternionDataTable(quaternionDataTable);

            // Frame-available callbacks run on their own looper thread because this thread blocks
            // in awaitFrame waiting for them.
            int textureId = program.createTextureObject();
            surfaceTexture = new SurfaceTexture(textureId);
            final Object frameLock = new Object();
            // A one-element array, so the lambda can change it.
            final boolean[] frameAvailable = new boolean[1];
            frameThread = new HandlerThread("ExporterFrames");
            frameThread.start();
            surfaceTexture.setOnFrameAvailableListener(st -> {
                synchronized (frameLock) {
                    frameAvailable[0] = true;
                    frameLock.notifyAll();
                }
            }, new Handler(frameThread.getLooper()));
            decoderSurface = new Surface(surfaceTexture);

            // Only trim mode seeks; it goes back to the previous sync frame so decoding starts at
            // a key frame, and frames before startTime are decoded but not rendered, because
            // isKept rejects them.
            videoExtractor.selectTrack(videoTrack);
            if (!parameters.isCutVideo() && parameters.getStartTime() > 0) {
                videoExtractor.seekTo(parameters.getStartTime(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // Decoded frames go straight to decoderSurface and so to the SurfaceTexture, not into
            // byte buffers.
            videoDecoder.configure(videoFormat, decoderSurface, null, 0);
            videoDecoder.start();

            if (soundTrack >= 0) {
                MediaFormat soundFormat = soundExtractor.getTrackFormat(soundTrack);
                soundDecoder = MediaCodec.createDecoderByType(soundFormat.getString(MediaFormat.KEY_MIME));
                soundDecoder.configure(soundFormat, null, null, 0);
                int channelCount = soundFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // The AAC encoder keeps the source's sample rate and channel count.
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME,
                        soundFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelCount);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE_PER_CHANNEL * channelCount);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
                soundEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                soundEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                soundDecoder.start();
                soundEncoder.start();
                // Runs on its own thread and writes the sound track into the shared muxer. The
                // video trim or cut bounds, the sound range and the output duration decide what it
                // keeps.
                mAudioTask = new AudioDecodeEncodeTask(soundFormat, soundTrack,
                        parameters.getStartTime(), parameters.getEndTime(), soundStartUs, soundEndUs,
                        soundExtractor, soundDecoder, soundEncoder, muxer, soundUri, this,
                        cutStartUs, cutEndUs, outputDurationUs);
                // Covers a cancel() that arrived before mAudioTask was assigned, when cancel()
                // could not reach the task.
                if (mCanceled) {
                    mAudioTask.cancel();
                }
                audioThread = new Thread(mAudioTask, "ExporterAudio");
                audioThread.start();
            }

            listener.headComplete();

            float[] stMatrix = new float[16];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            int frameNumber = 0;
            int[] videoTrackIndex = new int[]{-1};
            // Each pass feeds at most one sample, drains whatever the encoder has ready, and takes
            // at most one decoded frame.
            while (!encodeDone && !mCanceled) {
                if (!inputDone) {
                    int inIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = videoDecoder.getInputBuffer(inIndex);
                        int size = videoExtractor.readSampleData(buffer, 0);
                        long sampleTime = videoExtractor.getSampleTime();
                        // Trim mode stops feeding after the end time; cut mode reads to the end of
                        // the source.
                        boolean pastEnd = !parameters.isCutVideo() && sampleTime > parameters.getEndTime();
                        if (size < 0 || pastEnd) {
                            // End of stream is sent as an empty buffer with the end-of-stream
                            // flag.
                            videoDecoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            videoDecoder.queueInputBuffer(inIndex, 0, size, sampleTime, 0);
                            videoExtractor.advance();
                        }
                    }
                }

                // Non-blocking drain, so the encoder never fills up while the decoder waits on it.
                encodeDone = drainVideoEncoder(videoEncoder, muxer, videoTrackIndex, audioThread, false);

                if (!decodeDone) {
                    int outIndex = videoDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (outIndex >= 0) {
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        long ptsUs = info.presentationTimeUs;
                        // releaseOutputBuffer with true sends the frame to the SurfaceTexture;
                        // with false the frame is dropped.
                        boolean render = info.size > 0 && parameters.isKept(ptsUs);
                        videoDecoder.releaseOutputBuffer(outIndex, render);
                        if (render) {
                            // Without this wait, updateTexImage could latch the previous frame.
                            awaitFrame(frameLock, frameAvailable);
                            surfaceTexture.updateTexImage();
                            surfaceTexture.getTransformMatrix(stMatrix);
                            long outputUs = parameters.toOutputTime(ptsUs);
                            if (sightOfTimeSet != null) {
                                // View points follow source time, even in cut mode.
                                sightOfTimeSet.setCurrentTime(ptsUs);
                            }
                            // telops are timed on the play position (source time with the cut closed)
                            long playPositionUs = parameters.isCutVideo() ? outputUs : ptsUs;
                            renderer.draw(program, mvpMatrix, stMatrix, textureId, parameters, frameNumber, playPositionUs);
                            // The surface takes nanoseconds, so an output time of 1.5 s becomes
                            // 1,500,000,000.
                            inputSurface.setPresentationTime(outputUs * 1000);
                            inputSurface.swapBuffers();
                            listener.progressExport(outputDurationUs, outputUs);
                        }
                        // Dropped frames are counted too, so frameNumber follows the source frame
                        // index.
                        if (info.size > 0) {
                            frameNumber++;
                        }
                        if (eos) {
                            decodeDone = true;
                            // With surface input, end of stream must be signalled to the encoder
                            // rather than queued.
                            videoEncoder.signalEndOfInputStream();
                        }
                    }
                } else if (!encodeDone) {
                    // Once decoding is done, this drain blocks until the encoder's end of stream.
                    encodeDone = drainVideoEncoder(videoEncoder, muxer, videoTrackIndex, audioThread, true);
                }
            }

            // A canceled task is stopped before the join so the join cannot hang. Without a
            // cancel, an audio task that did not finish fails the export.
            if (audioThread != null) {
                if (mCanceled) {
                    mAudioTask.cancel();
                }
                audioThread.join();
                if (!mCanceled && !mAudioTask.isCompleted()) {
                    throw new IllegalStateException("audio export did not complete");
                }
            }
            // The muxer is checked as well, so a run that never started it, such as one with no
            // encoded frames, is reported as a failure.
            if (!mCanceled && !muxer.isStarted()) {
                throw new IllegalStateException("nothing was muxed");
            }
        } finally {
            // The audio thread uses the sound codecs and the muxer, so it is stopped before they
            // are released.
            if (audioThread != null && audioThread.isAlive()) {
                mAudioTask.cancel();
                audioThread.join();
            }
            mAudioTask = null;
            releaseCodec(videoDecoder);
            releaseCodec(videoEncoder);
            releaseCodec(soundDecoder);
            releaseCodec(soundEncoder);
            if (videoExtractor != null) videoExtractor.release();
            if (soundExtractor != null) soundExtractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    LOG.e("muxer release", e);
                }
            }
            if (decoderSurface != null) decoderSurface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            if (frameThread != null) frameThread.quitSafely();
            // The GL objects are released last, and the EGL core after the program and surface
            // that depend on it.
            if (program != null) program.release();
            if (inputSurface != null) inputSurface.release();
            if (eglCore != null) eglCore.release();
        }
    }

    /**
     * Background types other than COLOR and IMAGE leave the program's default background.
     */
    private static void applyBackground(CropShadedProgram program, Parameters parameters) {
        if (parameters.getBackgroundType() == Projection.BackgroundType.COLOR) {
            program.applyBackground(parameters.getBackgroundColor());
        } else if (parameters.getBackgroundType() == Projection.BackgroundType.IMAGE) {
            program.applyBackground(parameters.getBackgroundImage());
        }
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 if there is none.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private void awaitFrame(Object frameLock, boolean[] frameAvailable) throws InterruptedException {
        synchronized (frameLock) {
            // The deadline is per frame; the loop covers spurious wakeups, and the flag is reset
            // afterwards so the next frame waits anew.
            long deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable[0]) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new IllegalStateException("decoded frame never arrived");
                }
                frameLock.wait(wait);
            }
            frameAvailable[0] = false;
        }
    }

    /**
     * Writes ready encoder output to the muxer; with untilEnd it waits for the end of stream.
     * Returns true once the encoder's end of stream has been written.
     */
    private boolean drainVideoEncoder(MediaCodec encoder, VideoAudioMuxer muxer, int[] trackIndex,
                                      Thread audioThread, boolean untilEnd) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!mCanceled) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // In polling mode an empty encoder returns at once; with untilEnd the loop keeps
            // polling until end of stream or cancel.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) {
                    return false;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added from the encoder's actual output format, which is known only
                // at this point.
                trackIndex[0] = muxer.addTrack(encoder.getOutputFormat());
                if (!muxer.start()) {
                    // wait until the sound track has started the muxer
                    synchronized (muxer) {
                        // Waits in 100 ms steps on the muxer's monitor while the audio thread is
                        // alive; with no audio thread, or a finished one, it stops waiting at
                        // once.
                        while (!muxer.isStarted() && !mCanceled && audioThread != null && audioThread.isAlive()) {
                            muxer.wait(100);
                        }
                    }
                    if (!muxer.isStarted() && !mCanceled) {
                        throw new IllegalStateException("muxer was never started");
                    }
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec-config buffers are not written as samples; the track format added above
                // already carries that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size != 0 && data != null) {
                    // The buffer is bounded to exactly this sample before it is written.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(trackIndex[0], data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
        // Reached only on cancel; the caller's loop then ends on mCanceled.
        return false;
    }

    private static void releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            // stop throws on a codec that never started; release is still called in that case.
            codec.stop();
        } catch (Exception e) {
            // not started or already stopped
        }
        codec.release();
    }
}
