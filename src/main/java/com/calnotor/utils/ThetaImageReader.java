/*
 * Loads spherical images and video frames from a content Uri as a bitmap plus parsed XMP metadata,
 * either synchronously or through a queue served by one background thread. The synchronous readers
 * open the Uri several times, because each pass (XMP extraction, bounds probe, full decode)
 * consumes its stream. The listener variants push a request onto a shared stack under lock and
 * then call readThetaImageForStack. That method starts a worker only when none is running, and
 * each worker calls it again when done, so requests run one at a time, newest first. clear and
 * cancel only edit requests that are still pending.
 */
package com.calnotor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jalnevo.util.Logger;
import com.galvitro.exiflibrary.Box;
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters;
import com.galvitro.exiflibrary.utils.Xmp;
import com.galvitro.exiflibrary.utils.XmpUtil;
import com.galvitro.spherelibrary.snapshot.GLSphereSnapShot;

import java.io.InputStream;
import java.util.Stack;

import org.apache.commons.imaging.Imaging;

public class ThetaImageReader {
    private static final Logger LOG = new Logger(ThetaImageReader.class.getSimpleName());
    /**
     * Worker serving the current request, or null when idle; it is read and written only while
     * holding lock, and it doubles as the busy flag that stops a second worker from starting.
     */
    private static Thread mExecThread;
    /**
     * Pending requests, served LIFO: if A, B and C are queued while a worker is busy, C runs next,
     * then B, then A.
     */
    private static final Stack<ReadThetaImageParam> readFileStack = new Stack<>();
    private static final Object lock = new Object();

    /**
     * Called on the worker thread. Image and video reads pass null when reading failed; a snapshot
     * request instead gets an ImageInfo whose bitmap may be null.
     */
    public interface OnCompletionListener {
        void onCompleted(ImageInfo imageInfo);
    }

    /**
     * width and height are filled only by readThetaImageInfo; the other readers leave them at 0,
     * and the bitmap carries the size.
     */
    public static class ImageInfo {
        public Bitmap bitmap;
        public Xmp xmp;
        public int width;
        public int height;

        public ImageInfo(Bitmap bitmap, Xmp xmp) {
            this.bitmap = bitmap;
            this.xmp = xmp;
        }
    }

    /**
     * One queued request. The first constructor builds an image or video read with isSphere false.
     * The second builds a snapshot request, which leaves size and isVideo at their defaults
     * because sphereSnapShot decides video versus image from the Uri itself.
     */
    private static class ReadThetaImageParam {
        Context context;
        boolean isSphere;
        boolean isVideo;
        int width;
        int height;
        float yaw;
        float pitch;
        float angle;
        int size;
        Uri uri;
        OnCompletionListener listener;


        public ReadThetaImageParam(Context context, Uri uri, boolean isVideo, int size, OnCompletionListener listener) {
            this.uri = uri;
            this.listener = listener;
            this.size = size;
            this.isVideo = isVideo;
            this.context = context;
        }

        public ReadThetaImageParam(Context context, Uri uri, float yaw, float pitch, float angle, int width, int height, OnCompletionListener listener) {
            this.uri = uri;
            this.listener = listener;
            this.context = context;
            this.isSphere = true;
            this.yaw = yaw;
            this.pitch = pitch;
            this.angle = angle;
            this.width = width;
            this.height = height;

        }
    }

    /**
     * Drops every pending request without calling its listener; a request already taken by the
     * worker still completes.
     */
    public static void clear() {
        synchronized (lock) {
            readFileStack.clear();
        }
    }

    /**
     * Uris are compared by their string form, and only the first pending match is removed.
     */
    public static void cancel(Uri uri) {
        synchronized (lock) {
            for (ReadThetaImageParam param : readFileStack) {
                if (param.uri.toString().equals(uri.toString())) {
                    // Stopping right after the removal matters: advancing the iterator after a
                    // structural change would throw ConcurrentModificationException.
                    readFileStack.remove(param);
                    break;
                }
            }
        }
    }

    /**
     * Returns the image with its XMP, or null on any failure. When size > 0 the bitmap is no wider
     * than size; size of 0 or less keeps the full resolution.
     */
    public static ImageInfo readThetaImage(Context context, Uri uri, int size) {
        InputStream inputStream = null;
        try {
            //Xmp
            Xmp xmp;

            inputStream = UriUtil.openUriInputStream(context, uri);
            // An image without an XMP packet yields null here, which becomes an empty Xmp rather
            // than a failure.
            String xmpStr = Imaging.getXmpXml(inputStream, null);
            if (xmpStr == null) {
                xmp = new Xmp();
            } else {
                xmp = XmpUtil.INSTANCE.parse(xmpStr);
            }
            inputStream.close();


            // Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This decode only fills outWidth and outHeight, so the sample size can be chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;

            inputStream = UriUtil.openUriInputStream(context, uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int sampleSize = 1;
            if (size > 0 && options.outWidth > size) {
                // Example: outWidth 5376 and size 2048 give floor(2.625) = 2, so the decoder
                // halves the width.
                sampleSize = (int) Math.floor((float) options.outWidth / (float) size);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            inputStream = UriUtil.openUriInputStream(context, uri);
            Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Sampling alone can leave the bitmap wider than size (2688 in the example above), so
            // it is scaled to exactly size by size / 2, the 2:1 shape of an equirectangular image.
            if (size > 0 && bmp.getWidth() > size) {
                Bitmap bmpFixed = Bitmap.createScaledBitmap(bmp, size, size / 2, true);

                return new ImageInfo(bmpFixed, xmp);
            } else {
                return new ImageInfo(bmp, xmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e("readThetaImage() error: " + uri);
        } finally {
            // Closes whichever stream was still open when an exception interrupted the sequence.
            closeQuietly(inputStream);
        }

        return null;
    }

    /**
     * Runs the same XMP and bounds passes as readThetaImage but skips the pixel decode. The result
     * has a null bitmap, and its width and height come from the bounds probe.
     */
    public static ImageInfo readThetaImageInfo(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            //Xmp
            Xmp xmp;

            inputStream = UriUtil.openUriInputStream(context, uri);
            String xmpStr = Imaging.getXmpXml(inputStream, null);
            if (xmpStr == null) {
                xmp = new Xmp();
            } else {
                xmp = XmpUtil.INSTANCE.parse(xmpStr);
            }
            inputStream.close();


            // Bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            inputStream = UriUtil.openUriInputStream(context, uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            ImageInfo imageInfo = new ImageInfo(null, xmp);
            imageInfo.width = options.outWidth;
            imageInfo.height = options.outHeight;
            return imageInfo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Returns the first frame of a video as a bitmap with an empty Xmp, or null on failure.
     */
    public static ImageInfo readThetaImageForVideo(Context context, Uri uri, int size) {
        MediaMetadataRetriever retriever = null;
        try {
            Bitmap bitmap = null;
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);

            String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A width of exactly twice the height (e.g. 3840x1920) is taken as an already
            // equirectangular frame. Any other shape is rendered from dual-fisheye parameters read
            // from the file. Missing size metadata makes parseInt throw, which ends in the null
            // return.
            if (Integer.parseInt(strWidth) == Integer.parseInt(strHeight) * 2) {
                bitmap = retriever.getFrameAtTime(0);
                // The retriever is released and nulled on each branch, so the catch block does not
                // release it a second time.
                retriever.release();
                retriever = null;
            } else {
                retriever.release();
                retriever = null;
                Box box = new Box(context, uri);
                DualFishParameters dualFishParameters = box.getDualFishParameters();

                if (dualFishParameters != null) {
                    bitmap = GLSphereSnapShot.INSTANCE.createDualFishFirstFrame(context, uri, dualFishParameters);
                } else {
                    LOG.e("Failed to obtain spherical video.");
                }
            }
            if (bitmap == null) {
                LOG.e("Can not read bitmap.");
                return null;
            }
            // Same width cap as readThetaImage: e.g. a 3840 wide frame with size 2048 becomes
            // 2048x1024.
            if (size > 0 && bitmap.getWidth() > size) {
                Bitmap bmpFixed = Bitmap.createScaledBitmap(bitmap, size, size / 2, true);
                return new ImageInfo(bmpFixed, new Xmp());
            }
            return new ImageInfo(bitmap, new Xmp());
        } catch (Exception e) {
            e.printStackTrace();
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception releaseError) {
                    releaseError.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Reads the source capped at twice the output width, then renders a perspective view at the
     * given yaw, pitch and angle, passing the pose pitch and roll from XMP. A video source always
     * carries an empty Xmp. Returns null when the source cannot be read.
     */
    public static Bitmap sphereSnapShot(Context context, Uri uri, float yaw, float pitch, float angle, int width, int height) {
        ImageInfo imageInfo;
        if (UriUtil.isMp4File(context, uri)) {
            imageInfo = readThetaImageForVideo(context, uri, width * 2);
        } else {
            imageInfo = readThetaImage(context, uri, width * 2);
        }

        if (imageInfo == null) return null;

        GLSphereSnapShot snapShot = GLSphereSnapShot.INSTANCE;
        return snapShot.capture(context, imageInfo.bitmap, (float) imageInfo.xmp.getPosePitchDegrees(), (float) imageInfo.xmp.getPoseRollDegrees(), yaw, pitch, angle, width, height);
    }


    /**
     * Queues an image read; the listener receives the result on the worker thread.
     */
    public static void readThetaImage(Context context, Uri uri, int size, OnCompletionListener listener) {
        synchronized (lock) {
            readFileStack.add(new ReadThetaImageParam(context, uri, false, size, listener));
        }
        readThetaImageForStack();
    }

    public static void readThetaImageForVideo(Context context, Uri uri, int size, OnCompletionListener listener) {
        synchronized (lock) {
            readFileStack.add(new ReadThetaImageParam(context, uri, true, size, listener));
        }
        readThetaImageForStack();
    }

    /**
     * Queues a snapshot; the listener receives an ImageInfo wrapping the rendered bitmap.
     */
    public static void sphereSnapShot(Context context, Uri uri, float yaw, float pitch, float angle, int width, int height, OnCompletionListener listener) {
        synchronized (lock) {
            readFileStack.add(new ReadThetaImageParam(context, uri, yaw, pitch, angle, width, height, listener));
        }
        readThetaImageForStack();
    }

    /**
     * Starts a worker for the newest pending request unless one is already running or nothing is
     * queued. The check, the pop and the thread start all happen under lock, so two callers cannot
     * start two workers.
     */
    private static void readThetaImageForStack() {
        ReadThetaImageParam param;

        synchronized (lock) {
            if (mExecThread != null) return;
            if (readFileStack.empty()) return;
            param = readFileStack.pop();
            mExecThread = new Thread(() -> {
                ImageInfo result = null;
                try {
                    if (!param.isSphere) {
                        result = param.isVideo ? readThetaImageForVideo(param.context, param.uri, param.size) : readThetaImage(param.context, param.uri, param.size);
                    } else {
                        Bitmap bmp = sphereSnapShot(param.context, param.uri, param.yaw, param.pitch, param.angle, param.width, param.height);
                        // The snapshot result is always wrapped, so here the listener receives a
                        // non-null ImageInfo even when bmp is null.
                        result = new ImageInfo(bmp, new Xmp());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                // Listener errors are caught so the code below still runs; otherwise mExecThread
                // would stay set and the queue would stall.
                try {
                    param.listener.onCompleted(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clearing mExecThread before the recursive call is what lets that call start a
                // fresh worker for the next request; with an empty stack it just returns.
                synchronized (lock) {
                    mExecThread = null;
                }
                readThetaImageForStack();
            });
            mExecThread.start();
        }
    }

    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
