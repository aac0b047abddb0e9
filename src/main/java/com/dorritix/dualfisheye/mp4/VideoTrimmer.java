/*
 * Re-encodes an interval of a video track to H.264 by running three concurrent stages. The first
 * queues extractor samples into a decoder. The second redraws each decoded frame from a
 * SurfaceTexture through a MovieFrameDrawer onto the encoder's input surface, with timestamps
 * shifted to start at zero. The third hands encoded buffers to the caller's listener. trim creates
 * and starts the codecs and the Renderer, runs the stages through invokeAll on the static
 * sExecutor, then stops and releases everything in reverse order of creation. cancel reads the
 * same static executor from another thread.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.dorritix.dualfisheye.DualfisheyeParameters;
import com.dorritix.dualfisheye.opengl.MovieFrameDrawer;
import com.dorritix.opengl.OpenGLException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoTrimmer {
  private static final String TAG = "VideoTrimmer";
  /** Target encode bit rate. */
  private static final int FINE_MOVIE_BITRATE = 16777216;
  /**
   * Used for every width except FINE_MOVIE_WIDTH, in bits per second as KEY_BIT_RATE expects;
   * 6291456 is 6 x 1048576.
   */
  private static final int NORMAL_MOVIE_BITRATE = 6291456;
  private static final int FINE_MOVIE_WIDTH = 1920;
  /** Encode video type. */
  private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
  /**
   * KEY_I_FRAME_INTERVAL is read in seconds, so a key frame is requested every second.
   */
  private static final int I_FRAME_INTERVAL = 1;
  /**
   * Non-null only while invokeAll is running stages, so cancel finds nothing outside a trim.
   */
  private static volatile ExecutorService sExecutor;

  private VideoTrimmer() {}

  /**
   * Trims the video read by the given extractor to the given interval.
   *
   * @param extractor Input video extractor.
   * @param format Input video track format.
   * @param dualfisheyeParameters If not null, then the input video is dual fisheye. Otherwise,
   *     equirectangular.
   * @param beginningTimeUs Trim beginning time, inclusive, in microseconds.
   * @param endTimeUs Trim ending time, exclusive, in microseconds.
   * @param outputBufferListener Output destination consumer.
   * @throws InterruptedException in case of interruption.
   */
  public static void trim(
      MediaExtractor extractor,
      MediaFormat format,
      DualfisheyeParameters dualfisheyeParameters,
      long beginningTimeUs,
      long endTimeUs,
      MediaCodecs.OutputBufferListener outputBufferListener)
      throws InterruptedException, IOException, MediaCodecNotFoundException, ExecutionException {
    // calculateFPS moves the extractor forward through the first samples, so the seek below
    // rewinds it before any stage reads.
    int fps = calculateFPS(extractor);
    // Prepare for video transportation.
    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    // Create an encoder, which should be configured equivalent to the input
    // format.
    MediaCodec encoder =
        CodecSelector.createEncoder(
            getEncodeFormat(
                format, dualfisheyeParameters != null, /* frame rate */ fps));
    try {
      // The Renderer is built from the encoder, and its decodedImageSurfaceTexture becomes the
      // decoder's output, so it must exist before the decoder is created.
      Renderer renderer = new Renderer(encoder);
      try {
        // Create a decoder, which should get decoded buffer to the output surface
        // texture.
        MediaCodec decoder = CodecSelector.createDecoder(format, renderer.decodedImageSurfaceTexture);
        try {
          // Detach the GL context from this thread before starting the codecs.
          renderer.makeUncurrent();
          // The rendering stage makes the GL context current again on its pool thread, since a
          // context can be current on only one thread at a time.
          encoder.start();
          // Retry starting the decoder up to five times.
          for (int i = 0; i < 5; i++) {
            // After five failed attempts the loop ends without throwing, and an interrupt during
            // the one-second pause aborts the trim.
            try {
              decoder.start();
              break;
            } catch (IllegalStateException t) {
              Log.w(TAG, "Failed to start. Retry.", t);
            }
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              throw e;
            }
          }
          // Then open the internal tunnels between the parties.
          final Callable[] callables =
              new Callable[] {
                new Callable<Void>() {
                  @Override
                  public Void call() throws InterruptedException {
                    // Stage one feeds compressed samples into the decoder, starting at the sync
                    // frame before beginningTimeUs and stopping at endTimeUs.
                    transfer(extractor, beginningTimeUs, endTimeUs, decoder);
                    return null;
                  }
                },
                new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {
                    // Stage two keeps the GL context bound to this pool thread for the whole draw
                    // loop and always unbinds it, even when drawing fails.
                    renderer.makeCurrent();
                    try {
                      transfer(
                          decoder,
                          renderer,
                          format.getInteger(MediaFormat.KEY_WIDTH),
                          dualfisheyeParameters,
                          beginningTimeUs,
                          encoder);
                    } finally {
                      renderer.makeUncurrent();
                    }
                    return null;
                  }
                },
                new Callable<Void>() {
                  @Override
                  public Void call() throws InterruptedException {
                    // Stage three passes encoded output straight to the caller's listener.
                    transfer(encoder, outputBufferListener);
                    return null;
                  }
                },
              };
          // Blocks until all three stages end. The first stage to fail shuts the pool down, which
          // interrupts the others, and its exception is rethrown as an ExecutionException.
          invokeAll(Arrays.asList(callables));
          // Stop the codecs.
          decoder.stop();
          // Stops run only after every stage has finished; any exception skips them, but the
          // finally blocks still release the decoder, the renderer and the encoder, in that order.
          encoder.stop();
        } finally {
          decoder.release();
        }
      } finally {
        try {
          // Errors from the renderer are printed rather than thrown, so encoder.release below
          // always runs.
          renderer.release();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } finally {
      encoder.release();
    }
  }

  /** Calculates the video frame rate(FPS). */
  private static int calculateFPS(MediaExtractor extractor) {
    // Example: sample times 0, 33366, 66733, 100100 and 133466 give intervals summing to 133466
    // and an integer average of 33366 us, and round(1e6 / 33366) = 30.
    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    List<Long> sampleTimes = new ArrayList<>();
    // Collects at most five timestamps, fewer if advance reports the end of the track first.
    for (int i = 0; i < 5; i++) { // take 5 samples
      sampleTimes.add(extractor.getSampleTime());
      if (!extractor.advance()) {
        break;
      }
    }
    long totalIntervalUs = 0;
    for (int i = 0, n = sampleTimes.size() - 1; i < n; i++) {
      totalIntervalUs += sampleTimes.get(i + 1) - sampleTimes.get(i);
    }
    long averageSamplingRateUs = totalIntervalUs / (sampleTimes.size() - 1);
    return (int) Math.round(1e6 / averageSamplingRateUs);
  }

  private static MediaFormat getEncodeFormat(MediaFormat format, boolean isDualfisheye, int fps) {
    int width = format.getInteger(MediaFormat.KEY_WIDTH);
    // Dual fisheye output is equirectangular at 2:1, so the height is half the input width; for
    // example, an input 1920 wide gives 1920x960 at the fine bit rate. Other inputs keep their own
    // height.
    int height =
        isDualfisheye
            ? width / 2
            : format.getInteger(MediaFormat.KEY_HEIGHT);
    MediaFormat encodeFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    // Only an exact width of 1920 gets the higher rate; wider inputs fall to the normal rate.
    if (FINE_MOVIE_WIDTH == width) {
      // Fine movies.
      encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, FINE_MOVIE_BITRATE);
    } else {
      // Other movies.
      encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, NORMAL_MOVIE_BITRATE);
    }
    encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
    encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
    // Frames are fed to the encoder through its input surface.
    encodeFormat.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    return encodeFormat;
  }

  /**
   * Transfers extracted video stream to the decoder's input channel.
   *
   * @param extractor Source extractor.
   * @param decoder Decoder, which MUST have been started.
   */
  private static void transfer(
      final MediaExtractor extractor,
      final long beginningTimeUs,
      final long endTimeUs,
      MediaCodec decoder)
      throws InterruptedException {
    // Starts at a key frame so the decoder can decode. Frames between that sync point and
    // beginningTimeUs are still decoded and drawn, with their output time clamped to zero.
    extractor.seekTo(beginningTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    MediaCodecs.enqueue(
        decoder,
        new MediaCodecs.InputBufferListener() {
          @Override
          public boolean onBuffering(ByteBuffer inputBuffer, MediaCodec.BufferInfo bufferInfo) {
            // Once the current sample reaches endTimeUs, an empty buffer flagged end-of-stream is
            // queued instead of data.
            if (extractor.getSampleTime() >= endTimeUs) {
              bufferInfo.set(
                  0,
                  0,
                  0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              return false;
            } else {
              // The arguments are evaluated left to right: readSampleData fills the buffer and
              // returns the size in bytes, then time and flags are read for that same sample
              // before advance moves on; advance returns false after the last sample.
              bufferInfo.set(
                  0,
                  extractor.readSampleData(inputBuffer, 0),
                  extractor.getSampleTime(),
                  extractor.getSampleFlags());
              return extractor.advance();
            }
          }
        });
  }

  /**
   * Transfers drawn images to the encoder's input surface.
   *
   * @param decoder Decoder, which MUST have been started.
   */
  private static void transfer(
      MediaCodec decoder,
      Renderer renderer,
      int inputWidth,
      DualfisheyeParameters dualfisheyeParameters,
      final long beginningTimeUs,
      final MediaCodec encoder)
      throws IOException, OpenGLException, InterruptedException {
    // Picks the dual fisheye or equirectangular drawer; it is built here because its GL objects
    // need the context that the caller made current on this thread.
    MovieFrameDrawer movieFrameDrawer =
        MovieFrameDrawer.createForContext(
            dualfisheyeParameters,
            renderer.decodedImageTexture,
            inputWidth);
    try {
      MediaCodecs.dequeue(
          decoder,
          /* render = */ true,
          new MediaCodecs.OutputBufferListener() {
            @Override
            public void onFormatChanged(MediaFormat format) {}

            @Override
            public boolean onBuffered(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
              // The encoder takes its frames through its surface and has no input buffers to flag,
              // so the decoder's end of stream becomes signalEndOfInputStream.
              if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // All decoded frames are rendered, but we should stop encoder.
                encoder.signalEndOfInputStream();
                return false;
              } else {
                try {
                  // Waits for the decoded frame to reach the SurfaceTexture. onBuffered declares
                  // no checked exceptions, so failures are wrapped unchecked.
                  renderer.awaitUpdateTexImage();
                } catch (InterruptedException | TimeoutException e) {
                  throw new RuntimeException(e);
                }
                long monotonicIncreasingRealTimeUs = bufferInfo.presentationTimeUs;
                // The millisecond value picks the tilt sensor sample in the dual fisheye drawer.
                int monotonicIncreasingRealTimeMs = (int) (monotonicIncreasingRealTimeUs / 1000);
                movieFrameDrawer.draw(
                    renderer.decodedImageSurfaceTexture, monotonicIncreasingRealTimeMs);
                // Shifts the time so the trim starts at zero; for example, a frame at 5,033,000 us
                // with beginningTimeUs 5,000,000 gets 33,000,000 ns. Frames decoded from the
                // earlier sync frame come out negative and are clamped to 0.
                long trimmedTimeNs = /* to nanos */ (monotonicIncreasingRealTimeUs - beginningTimeUs) * 1000;
                if (trimmedTimeNs < 0) {
                  trimmedTimeNs = 0;
                }
                renderer.setPresentationTimeAndSwapBuffer(trimmedTimeNs);
                return true;
              }
            }
          });
    } finally {
      // Runs while the context is still current, before the caller's finally unbinds it.
      movieFrameDrawer.release();
    }
  }

  /**
   * Transfers encoded video stream to the encoded file writer's channel.
   *
   * @param encoder Encoder, which MUST have been started.
   */
  private static void transfer(MediaCodec encoder, MediaCodecs.OutputBufferListener outputBufferListener)
      throws InterruptedException {
    // Encoded buffers are not rendered to any surface; the caller's listener receives them
    // directly.
    MediaCodecs.dequeue(encoder, /* render = */ false, outputBufferListener);
  }

  /**
   * Wraps each task so that its first non-interrupt exception shuts the shared pool down before
   * being rethrown. A task that ends by interruption returns null instead, so it does not mask the
   * failure that caused the shutdown.
   */
  private static void invokeAll(List<Callable<Void>> tasks)
      throws InterruptedException, ExecutionException {
    // A new pool per call, published in the static field so that cancel can reach it.
    VideoTrimmer.sExecutor = Executors.newCachedThreadPool();
    try {
      List<Callable<Void>> saveAndBreak = new ArrayList<>();
      for (final Callable<Void> task : tasks) {
        saveAndBreak.add(
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                try {
                  return task.call();
                } catch (InterruptedException e) {
                } catch (Exception e) {
                  sExecutor.shutdownNow();
                  throw e;
                }
                return null;
              }
            });
      }
      // Waits for every wrapped task; get then rethrows the first stored failure in list order,
      // wrapped in an ExecutionException.
      List<Future<Void>> results = sExecutor.invokeAll(saveAndBreak);
      for (Future<Void> result : results) {
        result.get();
      }
    } finally {
      // Always stops the pool, waits up to ten seconds for its threads, and clears the field so
      // that a later cancel does nothing.
      sExecutor.shutdownNow();
      sExecutor.awaitTermination(10, TimeUnit.SECONDS);
      sExecutor = null;
    }
  }

  /** Cancels the current trimming. */
  public static void cancel() {
    // The field is read once, so a concurrent clear in invokeAll's finally cannot null it between
    // the check and the call.
    ExecutorService executor = sExecutor;
    if (null != executor) {
      executor.shutdownNow();
    }
  }
}
