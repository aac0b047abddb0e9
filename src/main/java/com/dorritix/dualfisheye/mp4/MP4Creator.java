/*
 * Trims a dual-fisheye MP4 to a time range and hands the result on for spherical metadata
 * injection. trimMovie reads the same file through two MediaExtractors and widens the range to
 * audio sync samples with AudioClipper. VideoTrimmer re-encodes the video, and this class starts
 * the muxer and copies the audio once the encoder reports its format. The trimmed file gets a
 * random name in the given directory and is deleted when create ends. Helpers that build a
 * spherical-video XML string and attach it to the video track of an MP4 box tree through mp4parser
 * also live here.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Pair;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.DirectFileReadDataSource;
import com.pelvilia.utils.Audio360Util;
import com.dorritix.dualfisheye.DualfisheyeParameters;
import com.dorritix.dualfisheye.DualfisheyeParametersReader;
import com.dorritix.util.OnProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * 切り抜いた MP4 を生成する
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MP4Creator {

    private MP4Creator() {
    }

    /**
     * デュアル魚眼動画を切り抜き、メタデータを付与する
     * @param inputFilePath デュアル魚眼movieのパス
     * @param beginTimeUs 開始時刻(マイクロ)
     * @param endTimeUs 终了時刻(マイクロ)
     * @param outputFileDir 切り取った動画を一時的に出力する場所
     * @param stitchingSoftware  ストッチングソフトウェア名
     * @param onProgressListener プログレス表示用
     * @param timestamp ビデオの timestamp
     * @param metadata メタデータ
     */
    public static void create(
            String inputFilePath,
            long beginTimeUs,
            long endTimeUs,
            String outputFileDir,
            String stitchingSoftware,
            OnProgressListener onProgressListener,
            long timestamp,
            String metadata
    ) throws IOException, InterruptedException, ExecutionException, MediaCodecNotFoundException, TrackNotFoundException {

        // 出力ファイル名をランダムに生成、同じファイル名だとまずいため
        File outputFile = new File(outputFileDir, UUID.randomUUID().toString() + ".mp4");
        try {
            outputFile.delete();
            // 切り抜く
            trimMovie(inputFilePath, beginTimeUs, endTimeUs, outputFile.getAbsolutePath(), onProgressListener);
            if (onProgressListener != null) {
                // Progress is forced to 1.0 after trimming, because onBuffered only reports
                // per-frame fractions, which need not reach exactly 1.
                onProgressListener.onProgress(1.0);
            }

            // metadata を加える
            Audio360Util.injectionXmp(inputFilePath,outputFile.getAbsolutePath(),stitchingSoftware,timestamp,metadata);
        }
        finally {
            // The finally deletes the trimmed intermediate on success and failure alike, so it
            // never outlives this call; injectionXmp has been given both the source path and the
            // trimmed path before that.
            outputFile.delete();
        }
    }

    /**
     * 切り抜きキャンセル
     */
    public static void cancel() {
        // Cancellation is left entirely to VideoTrimmer; the audio copy runs inside its format
        // callback and has no separate stop.
        VideoTrimmer.cancel();
    }

    /**
     * 指定の時刻をもとに、動画の切り抜き処理を行う。
     *
     * @param inputFilePath      入力ファイルパス
     * @param beginTimeUs        切り抜き用 開始時刻　[マイクロ秒]
     * @param endTimeUs          切り抜き用 終了時刻　[マイクロ秒]
     * @param outputFilePath     出力ファイルパス
     * @param onProgressListener プログレス表示用
     * @throws IOException
     * @throws TrackNotFoundException
     * @throws MediaCodecNotFoundException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private static void trimMovie(
            String inputFilePath,
            long beginTimeUs,
            long endTimeUs,
            String outputFilePath,
            OnProgressListener onProgressListener
    ) throws
            ExecutionException,
            IOException,
            InterruptedException,
            MediaCodecNotFoundException,
            TrackNotFoundException {
        // Two extractors open the same file so that audio can be read inside the video format
        // callback while the video extractor keeps its own position in the middle of decoding.
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();

        try {
            videoExtractor.setDataSource(inputFilePath);
            audioExtractor.setDataSource(inputFilePath);

            MediaMuxer mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MuxerWriter muxerWriter = new MuxerWriter(mediaMuxer);
            try {

                int videoTrackIndex = getTrackIndexOf(videoExtractor, "video");
                // Both extractors read the same file, so the audio index found through
                // videoExtractor is also valid for audioExtractor.
                int audioTrackIndex = getTrackIndexOf(videoExtractor, "audio");

                // 各トラックの時間
                long videoDurationUs = videoExtractor.getTrackFormat(videoTrackIndex).getLong(MediaFormat.KEY_DURATION);
                long audioDurationUs = audioExtractor.getTrackFormat(audioTrackIndex).getLong(MediaFormat.KEY_DURATION);
                // durationUs takes the longer track. Example: video 10_000_000 and audio
                // 10_200_000 give 10_200_000, which becomes the end for a negative endTimeUs and
                // the fallback when the audio seek finds no end sample.
                long durationUs = Math.max(videoDurationUs, audioDurationUs);

                // endTimeUs が負の場合は動画の最後まで（トラックの中で最大時間）とする
                endTimeUs = endTimeUs >= 0 ? endTimeUs : durationUs;

                // 開始時間と終了時間を音声に合わせる
                final AudioClipper audioClipper = new AudioClipper(audioExtractor, audioTrackIndex);
                Pair<Long, Long> times = audioClipper.getFixedBeginTimeUsEndTimeUs(beginTimeUs, endTimeUs, durationUs);
                final long fixedBeginTimeUs = times.first;
                final long fixedEndTimeUs = times.second;
                // fixedDurationUs is the denominator of the progress fraction reported below.
                final long fixedDurationUs = fixedEndTimeUs - fixedBeginTimeUs;

                // videotrack
                videoExtractor.selectTrack(videoTrackIndex);
                MediaFormat videoTrackFormat = videoExtractor.getTrackFormat(videoTrackIndex);

                // readOrNull may return null; the value is passed to VideoTrimmer as it is.
                DualfisheyeParameters dualfisheyeParameters = DualfisheyeParametersReader.readOrNull(new File(inputFilePath));

                // マルチメディアファイルに切り抜き後のデータを書き込む
                VideoTrimmer.trim(videoExtractor, videoTrackFormat, dualfisheyeParameters, fixedBeginTimeUs, fixedEndTimeUs, new MediaCodecs.OutputBufferListener() {
                    @Override
                    public void onFormatChanged(MediaFormat mediaFormat) {
                        // MediaMuxer needs every track added before start, and the encoder's
                        // output format is only known at this point. So both tracks are added, the
                        // muxer is started, and the whole audio range is copied here before any
                        // video sample is written.
                        muxerWriter.setVideoTrackFormat(mediaFormat);
                        muxerWriter.setAudioTrackFormat(audioClipper.getClippedFormat());
                        muxerWriter.start();
                        audioClipper.clip(fixedBeginTimeUs, fixedEndTimeUs, muxerWriter);
                    }

                    @Override
                    public boolean onBuffered(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                        // The end-of-stream buffer is not written, and returning false stops the
                        // output loop.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // 終端に来ていたら
                            return false;
                        }

                        muxerWriter.writeVideo(byteBuffer, bufferInfo);
                        if (onProgressListener != null && bufferInfo.presentationTimeUs > 0) { // bufferInfo.presentationTimeUs 現在の時刻
                            // Example: a frame at 5_000_000 with a fixedDurationUs of 10_000_000
                            // reports 0.5.
                            onProgressListener.onProgress(bufferInfo.presentationTimeUs / (double) fixedDurationUs); // fixedDurationUs 対象の動画全体の時間
                        }
                        return true;
                    }
                });
                // stop is reached only when trim returns normally; release in the finally runs
                // either way.
                muxerWriter.stop();
            }
            finally {
                muxerWriter.release();
            }
        }
        finally {
            videoExtractor.release();
            audioExtractor.release();
        }
    }

    private static int getTrackIndexOf(MediaExtractor mediaExtractor, String trackType) throws TrackNotFoundException {
        for (int i = 0, count = mediaExtractor.getTrackCount(); i < count; i++) {

            // トラックのフォーマット情報を取得
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            // Matches the MIME prefix, so "video" finds a "video/..." track; when there are
            // several, the lowest index wins.
            if (mime.startsWith(trackType + "/")) {
                return i;
            }
        }
        throw new TrackNotFoundException("\"" + trackType + "\" track not found.");
    }

    private static String createXML(String stitchingSoftware, Date timestamp) {
        // UTC 1904/01/01 を基準とする
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Setting the millis to 0 first clears the time-of-day fields, so set() gives midnight UTC
        // of the base date and epochTime is a whole number of seconds. It is negative because the
        // base lies before the Unix epoch.
        calendar.setTimeInMillis(0);
        calendar.set(1904, Calendar.JANUARY, 1);
        long epochTime = calendar.getTimeInMillis() / 1000;

        StringBuilder xmlBuilder = new StringBuilder()
                .append("<?xml version=\"1.0\"?>")
                .append("<rdf:SphericalVideo")
                .append(" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"")
                .append(" xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">")
                .append("<GSpherical:Spherical>true</GSpherical:Spherical>") // 全範囲動画
                .append("<GSpherical:Stitched>true</GSpherical:Stitched>") // スティッチ済み
                .append("<GSpherical:StitchingSoftware>")
                .append(stitchingSoftware) // ストッチングソフトウェア名
                .append("</GSpherical:StitchingSoftware>")
                .append("<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>") // プロジェクションタイプ
                .append("<GSpherical:SourceCount>1</GSpherical:SourceCount>"); // ソース数

        if (timestamp != null) {
            xmlBuilder.append("<GSpherical:Timestamp>")
                    .append(timestamp.getTime() / 1000 - epochTime)
                    .append("</GSpherical:Timestamp>");
        }

        xmlBuilder.append("</rdf:SphericalVideo>");

        return xmlBuilder.toString();
    }

    private static Date readTimestamp(String inputFilePath) throws IOException {
        // Returns the modification time of the first movie header box, or null when there is none,
        // and closes the IsoFile either way.
        IsoFile isoFile = createRandomAccessIsoFile(new File(inputFilePath));
        try {
            List<MovieHeaderBox> movieHeaderBoxes = isoFile.getMovieBox().getBoxes(MovieHeaderBox.class);
            if (movieHeaderBoxes.size() > 0) {
                return movieHeaderBoxes.get(0).getModificationTime();
            }
            else {
                return null;
            }
        }
        finally {
            isoFile.close();
        }
    }

    private static void attachXML(File file, String xml, String outputFilePath) throws IOException {
        IsoFile isoFile = createRandomAccessIsoFile(file);
        try {
            MovieBox movieBox = isoFile.getMovieBox();
            {
                // Existing meta boxes directly under the movie box are dropped before the new
                // header box is added.
                List<Box> boxes = movieBox.getBoxes();
                List<Box> newBoxes = new ArrayList<>();
                for (Box box : boxes) {
                    if (!"meta".equals(box.getType())) {
                        newBoxes.add(box);
                    }
                }
                movieBox.setBoxes(newBoxes);
            }
            // diff counts the file bytes not covered by the parsed boxes; it is subtracted from
            // the movie box growth below.
            long diff = file.length() - isoFile.getSize();
            long movieBoxSize = movieBox.getSize();
            TrackBox trackBox = findVideoTrack(movieBox); // VideoTrackに対して360XMLデータを保存
            if (trackBox == null) {
                // When there is no video track, nothing is written to outputFilePath.
                return;
            }
            UuidBasedSphericalVideoHeaderBox sphericalVideoBox = new UuidBasedSphericalVideoHeaderBox();
            sphericalVideoBox.setXml(xml);
            {
                trackBox.addBox(sphericalVideoBox);
            }
            // sizeDiff is how much the movie box grew from the added UUID box, less diff.
            // needsOffsetCorrection decides whether the chunk offsets are shifted by this amount
            // so that they still point at the same sample bytes.
            long sizeDiff = movieBox.getSize() - movieBoxSize - diff;
            if (ChangeMetaData.needsOffsetCorrection(isoFile)) {
                ChangeMetaData.correctChunkOffsets(isoFile, sizeDiff);
            }
            BasicContainer basicContainer = new BasicContainer();
            // All top-level boxes, including the edited movie box, are written to a new file at
            // outputFilePath rather than back into the source.
            basicContainer.setBoxes(isoFile.getBoxes());
            FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath);
            try {
                FileChannel fileChannel = fileOutputStream.getChannel();
                try {
                    basicContainer.writeContainer(fileChannel);
                }
                finally {
                    fileChannel.close();
                }
            }
            finally {
                fileOutputStream.close();
            }
        }
        finally {
            isoFile.close();
        }
    }

    private static TrackBox findVideoTrack(MovieBox movieBox) {
        for (int i = 0, length = movieBox.getTrackCount(); i < length; i++) {
            // Tracks are scanned in order and the first one whose handler type is "vide" is
            // returned; tracks lacking a media box or handler box are skipped.
            TrackBox trackBox = movieBox.getBoxes(TrackBox.class).get(i);
            MediaBox mediaBox = trackBox.getMediaBox();
            if (mediaBox == null) {
                continue;
            }
            HandlerBox handlerBox = mediaBox.getHandlerBox();
            if (handlerBox == null) {
                continue;
            }
            if ("vide".equals(handlerBox.getHandlerType())) {
                return trackBox;
            }
        }
        return null;
    }

    private static IsoFile createRandomAccessIsoFile(File file) throws IOException {
        // The caller must close the returned IsoFile, as readTimestamp and attachXML do in
        // finally.
        return new IsoFile(new DirectFileReadDataSource(file));
    }
}
