/*
 * Projects flat stamp bitmaps onto an equirectangular background and merges them into one new ARGB
 * bitmap. expandStamp sizes each stamp in background pixels and asks native code for its pixel
 * bounding box. It then splits every stamp into STAMP_DIVIDER × STAMP_DIVIDER background tiles. A
 * fixed thread pool renders each tile with _expandStamp, which tests each pixel's sphere position
 * against the rotated stamp, and saves it as a temporary PNG. The tiles are then drawn over a copy
 * of the background. A separate thread reports progress, the listener hears the outcome, and
 * cancel() can stop the work from another thread.
 */
package com.calnotor.utils.stamp;

import com.bellatra.theta.opengl.util.stamp.StampInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An instance runs one expansion at a time, because expandStamp keeps per-call state in fields
 * (bgWidth, SCALE, service, progress counters) that worker and progress threads read.
 */
public class StampExpander {
    private static final Logger LOG = new Logger(StampExpander.class.getSimpleName());

    /**
     * スタンプ張り付け終了時のリスナーです.
     */
    public interface StampPressedListener {

        /**
         * リスナー登録時に呼び出される.
         */
        public void registered(StampExpander expander);

        /**
         * スタンプ張り付け終了時(成功)に呼び出される.
         */
        public void complete();

        /**
         * スタンプ張り付け終了時(失敗)に呼び出される.
         *
         * @param reasonCode 失敗理由
         */
        public void failed(REASON_CODE reasonCode);

        /**
         * Called from the progress thread, not the caller's thread, at most once per percent step,
         * with maxProgress and the current count.
         */
        public void stampProgress(int max, int progress);

        /**
         * Called on expandStamp's thread once the tiles are prepared and before rendering starts.
         */
        public void headComplete();
        /**
         * Called after merging and cleanup, just before complete or failed.
         */
        public void tailComplete();
    }
    public enum REASON_CODE {

        /**
         * 成功
         */
        SUCCESS,

        /**
         * 中断
         */
        CANCELED_BY_USER,

        /**
         * 異常終了
         */
        EXCEPTION_OCCUR,

        /**
         * 不明
         */
        UNKNOWN;
    }

    /**
     * A new pool is made on each expandStamp call; cancel() shuts down whichever pool is current.
     */
    private ExecutorService service;
    private StampPressedListener listener;

    /**
     * Radians per background pixel; expandStamp overwrites it with updateResolution before any
     * tile is rendered.
     */
    private double SCALE = 0.003125;

    private final int STAMP_BITMAP_SIZE_WIDTH = 320;
    private final int STAMP_BITMAP_SIZE_HEIGHT = 320;

    /**
     * Starts as SUCCESS on each call; a failing worker or cancel() overwrites it, and it picks the
     * complete or failed callback.
     */
    private REASON_CODE reasonCode;
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    private int maxProgress;
    /**
     * Counts one per rendered row of any tile plus one per merged tile; the progress thread
     * compares it with maxProgress.
     */
    private AtomicInteger currentProgress;
    /**
     * Volatile so the progress thread's loop sees the stop set at the end of expandStamp.
     */
    private volatile boolean progressComplete;
    private int progressPercent;

    /**
     * Each stamp becomes STAMP_DIVIDER² tiles, which is four, each rendered into a bitmap of half
     * the background width and height.
     */
    private final int STAMP_DIVIDER = 2;
    /**
     * Pixels per mesh cell when the stamp mesh is built for its bounding.
     */
    private final int STAMP_MESH_SIZE = 20;

    private int bgWidth, bgHeight;

    /**
     * Set by a worker whose tile fails; when set, merging is skipped and temporary files are
     * deleted.
     */
    private boolean mIsFailure = false;

    /**
     * The bitmap cache lives for the object's life and is emptied at the end of each expandStamp.
     */
    public StampExpander() {
        mWritingStampBitmapMap = new HashMap<>();
    }

    /**
     * Returns 2π / bgWidth, the angle one pixel spans; for bgWidth 4000 that is about 0.0015708
     * rad.
     */
    private double updateResolution(int bgWidth) {
        return 1/((double)bgWidth/(2*Math.PI));
    }

    /**
     * Blocks the caller until every tile is rendered and merged. It returns a new bitmap, or null
     * on failure or cancel. bgBitmap is only read. cacheDir must accept temporary files.
     */
    public Bitmap expandStamp(final Bitmap bgBitmap, final ArrayList<StampInfo> stampInfos, final File cacheDir) {
        LOG.d(String.format("expandStamp() stamp:%d", stampInfos.size()));

        // Resetting the flags here means a cancel() made before this call has no effect on it.
        // bgWidth must be set before determineStampSize, because calcStampHeightPhi reads it.
        mIsFailure = false;
        cancel.set(false);
        reasonCode = REASON_CODE.SUCCESS;
        bgWidth = bgBitmap.getWidth();
        bgHeight = bgBitmap.getHeight();

        // For a 4000-wide background and one stamp this gives 4000 + 1 = 4001.
        maxProgress = bgBitmap.getWidth() * stampInfos.size() + stampInfos.size();
        progressPercent = 0;
        progressComplete = false;

        ArrayList<ScaledStampInfo> scaledStampInfos = determineStampSize(bgBitmap.getWidth(), stampInfos);
        SCALE = updateResolution(bgWidth);
        // Each ScaledStampInfo now stands for one tile of one stamp; the same stamp appears
        // STAMP_DIVIDER² times with different areas.
        final ArrayList<ScaledStampInfo> scaledSplittedStampInfos = splitStampByArea(scaledStampInfos, STAMP_DIVIDER, bgWidth, bgHeight);

        if(this.listener!=null) {
            this.listener.headComplete();
        }

        currentProgress = new AtomicInteger(0);
        Thread progressUpdator = null;
        if(this.listener!=null) {
            // Only started when a listener is set. It raises progressPercent by one step per pass
            // while the real percentage is ahead, so a jump is reported as several calls.
            // Otherwise it sleeps 100 ms.
            progressUpdator = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!progressComplete) {
                        if(StampExpander.this.listener!=null) {
                            // With maxProgress 4001 and 41 rows done, 41 / 4001 * 100 = 1.02 > 0,
                            // so progressPercent becomes 1 and stampProgress(4001, 41) fires.
                            if ((double) currentProgress.get() / maxProgress * 100 > progressPercent) {
                                progressPercent++;
                                listener.stampProgress(maxProgress, currentProgress.get());
                                if (progressPercent>=100) break;
                            } else {
                                try {
                                    Thread.sleep(100, 0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            progressUpdator.start();
        }

        // One thread per core; tiles beyond that count wait in the pool's queue.
        int processors = Runtime.getRuntime().availableProcessors();
        service = Executors.newFixedThreadPool(processors);
        LOG.d(String.format("expandStamp() processors count: %d", processors));
        final Runnable[] runners = new Runnable[scaledSplittedStampInfos.size()];
        int index = 0;
        for (final ScaledStampInfo ssi : scaledSplittedStampInfos) {
            runners[index] = new Runnable() {
                @Override
                public void run() {
                    Bitmap expandBitmap = null;
                    // Renders the tile and saves it to its own file in cacheDir, so only one
                    // tile's bitmap is held in memory per thread at a time.
                    try {
                        expandBitmap = _expandStamp(ssi, ssi.getPseudoWidth(), ssi.getPseudoStampHeight());
                        File bitmapFile = File.createTempFile("stampexpand", "", cacheDir);
                        ssi.setExpandBitmap(bitmapFile);
                        saveBitmap(expandBitmap, bitmapFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mIsFailure = true;
                        reasonCode = REASON_CODE.EXCEPTION_OCCUR;
                        service.shutdownNow();
                    }
                    // Recycled whether or not saving worked; the saved file is what the merge
                    // reads.
                    if(expandBitmap!=null) expandBitmap.recycle();
                }
            };
            service.execute(runners[index]);
            index++;
        }

        // shutdown lets queued tiles finish. On cancel the loop still waits for running tasks,
        // which stop at their next row.
        service.shutdown();
        // Polls every 250 ms until every submitted or interrupted task has ended, so no tile is
        // still writing when merging starts.
        while(!service.isTerminated()) {
            try {
                Thread.sleep(250, 0);
            } catch(InterruptedException e){
                e.printStackTrace();
            }
        }

        // Stays null unless all tiles rendered and no cancel arrived.
        Bitmap stampedBitmap = null;
        if(!mIsFailure) {
            try {
                // The background is drawn onto a fresh ARGB_8888 bitmap, so bgBitmap itself is
                // left unchanged.
                Bitmap mergedBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mergedBitmap);
                canvas.drawBitmap(bgBitmap, 0, 0, null);

                Paint paint = new Paint();
                // Each tile is transparent outside the stamp, so with SRC_OVER the background
                // shows through there. Tiles of later stamps cover earlier ones where they
                // overlap.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                // A cancel that lands after rendering still discards the result and the tile
                // files.
                if (!cancel.get()) {
                    for (final ScaledStampInfo ssi : scaledSplittedStampInfos) {
                        // Each tile file is decoded, drawn at its area's top-left corner, then
                        // deleted at once.
                        Bitmap bmp = BitmapFactory.decodeFile(ssi.getExpandBitmap().getAbsolutePath());
                        bmp.setHasAlpha(true);
                        canvas.drawBitmap(bmp, ssi.getArea().left, ssi.getArea().top, paint);
                        if(ssi.getExpandBitmap()!=null && ssi.getExpandBitmap().exists() && ssi.getExpandBitmap().isFile()) {
                            ssi.getExpandBitmap().delete();
                        }
                        bmp.recycle();

                        currentProgress.incrementAndGet();
                    }
                    stampedBitmap = mergedBitmap;
                } else {
                    deleteTempFile(scaledSplittedStampInfos);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mIsFailure = false;
                reasonCode = REASON_CODE.EXCEPTION_OCCUR;
                deleteTempFile(scaledSplittedStampInfos);
            }
        } else {
            deleteTempFile(scaledSplittedStampInfos);
        }

        // Drops the ARGB copies of stamp bitmaps, so the next call copies the stamps again.
        mWritingStampBitmapMap.clear();

        // Ends the progress thread's loop before the final callbacks.
        progressComplete = true;
        if(this.listener!=null) {
            this.listener.tailComplete();
        }

        if(this.listener!=null) {
            // complete only fires when there is no cancel and the reason is still SUCCESS;
            // otherwise failed gets CANCELED_BY_USER or EXCEPTION_OCCUR.
            if (!cancel.get() && reasonCode.equals(REASON_CODE.SUCCESS)) {
                this.listener.complete();
            } else {
                this.listener.failed(reasonCode);
            }
            if(progressUpdator!=null) {
                try {
                    // Waits at most 100 ms so a progress thread that is still sleeping does not
                    // hold up the return.
                    progressUpdator.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return stampedBitmap;
    }

    /**
     * Deletes each tile's file if one exists and clears the reference. Tiles whose task never ran
     * have a null file and are only cleared.
     */
    private void deleteTempFile(ArrayList<ScaledStampInfo> infos) {
        for(ScaledStampInfo info : infos) {
            File file = info.getExpandBitmap();
            if( file!=null && file.exists() ) {
                file.delete();
            }
            info.setExpandBitmap(null);
        }
    }

    /**
     * Returns an axis-aligned box around rect's corners moved about its center by degree. 0, 180
     * and 360 skip the math and return a copy. A 320×320 rect at 45 degrees gives about
     * (-66,-66,386,386), 452 wide.
     */
    private Rect getRotateRectSize(Rect rect, double degree) {
        if( degree==0.0 || degree==180.0 || degree==360.0 ) {
            return new Rect(rect);
        }

        double radian = MathUtil.degreeToRadian(degree);
        int cX = rect.centerX();
        int cY = rect.centerY();

        int[][] org_pos = new int[4][2];
        org_pos[0][0] = rect.left;
        org_pos[0][1] = rect.top;
        org_pos[1][0] = rect.right;
        org_pos[1][1] = rect.top;
        org_pos[2][0] = rect.right;
        org_pos[2][1] = rect.bottom;
        org_pos[3][0] = rect.left;
        org_pos[3][1] = rect.bottom;

        double min_x = Double.MAX_VALUE;
        double max_x = Double.MIN_VALUE;
        double min_y = Double.MAX_VALUE;
        double max_y = Double.MIN_VALUE;

        for( int i = 0; i < 4; i++ ) {
            double x = org_pos[i][0] - cX;
            double y = org_pos[i][1] - cY;

            double rotate_x = Math.cos(radian)*x - Math.sin(radian)*y + cX;
            double rotate_y = Math.sin(radian)*x - Math.cos(radian)*y + cY;
            min_x = Math.min(min_x, rotate_x);
            max_x = Math.max(max_x, rotate_x);
            min_y = Math.min(min_y, rotate_y);
            max_y = Math.max(max_y, rotate_y);
        }

        return new Rect((int)min_x, (int)min_y, (int)max_x, (int)max_y);
    }

    /**
     * Angular height of the stamp: pixels / bgWidth * 2π; 400 px on a 4000-wide background gives
     * about 0.628 rad.
     */
    private double calcStampHeightPhi(int pseudoStampHeight) {
        return (double)pseudoStampHeight / bgWidth * 6.283185307179586;
    }
    /**
     * The denominator reduces to bgWidth, so this matches calcStampHeightPhi: pixels / bgWidth *
     * 2π.
     */
    private double calcStampWidthTheta(int pseudoStampWidth) {
        return (double)pseudoStampWidth / (bgWidth/Math.PI*0.5*Math.PI*2)*2*Math.PI;
    }

    /**
     * Grows the pseudo size by the rotated bitmap's bounding box, then splits it into mesh cells
     * of STAMP_MESH_SIZE pixels. A pseudo width of 400 gives 20 cells and 21 vertex columns.
     * Native code then writes the stamp's pixel bounds into bound as left, top, right, bottom. The
     * result is stored on ssInfo; the tiles made later by split carry it as their bounding.
     */
    private Rect makeStampBounding(ScaledStampInfo ssInfo) {
        Bitmap stampBitmap = ssInfo.getBitmap();

        Rect rect = new Rect(0, 0, stampBitmap.getWidth(), stampBitmap.getHeight());
        // getStampAngle is in radians here, while getRotateRectSize takes degrees.
        Rect rotatedRect = getRotateRectSize(rect, MathUtil.radianToDegree(ssInfo.getStampAngle()));
        double widthScale = ((double)ssInfo.getPseudoWidth() / stampBitmap.getWidth());
        double heightScale = ((double)ssInfo.getPseudoStampHeight() / stampBitmap.getHeight());
        int pseudoStampWidth = (int)(rotatedRect.width() * widthScale);
        int pseudoStampHeight = (int)(rotatedRect.height() * heightScale);

        int meshWidth = pseudoStampWidth / STAMP_MESH_SIZE;
        int meshHeight = pseudoStampHeight / STAMP_MESH_SIZE;
        double stampHeightPhi = calcStampHeightPhi(pseudoStampHeight);
        double stampWidthTheta = calcStampWidthTheta(pseudoStampWidth);

        float[] mMeshCoords = new float[(meshWidth+1)*(meshHeight+1)*2];
        int[] bound = {0,0,0,0};
        nativeMakeStampMesh(bgWidth, bgHeight, ssInfo.getStampPosTheta(), ssInfo.getStampPosPhi(), stampWidthTheta, stampHeightPhi, mMeshCoords, meshWidth, meshHeight, bound);
        Rect retval = new Rect(bound[0], bound[1], bound[2], bound[3]);
        ssInfo.setBounding(retval);

        return retval;
    }

    /**
     * Flattens all stamps' tiles into one list, grouped by stamp in input order.
     */
    private ArrayList<ScaledStampInfo> splitStampByArea(ArrayList<ScaledStampInfo> scaledStampInfos, int divide, int bgWidth, int bgHeight) {
        ArrayList<ScaledStampInfo> retval = new ArrayList<ScaledStampInfo>();
        for(ScaledStampInfo ssi : scaledStampInfos) {
            retval.addAll(ssi.split(divide, bgWidth, bgHeight));
        }
        return retval;
    }

    /**
     * Caches one ARGB_8888 copy per source stamp bitmap, shared by all tiles of that stamp.
     */
    private Map<Bitmap, SoftReference<Bitmap>> mWritingStampBitmapMap;
    /**
     * Synchronized because tiles of the same stamp ask for it at the same time from pool threads.
     * The soft reference may be cleared under memory pressure, in which case a fresh copy replaces
     * it.
     */
    private synchronized Bitmap getWritingStampBitmap(Bitmap stampBitmap) {
        Bitmap retval = null;
        if( mWritingStampBitmapMap.containsKey(stampBitmap) ) {
            retval = mWritingStampBitmapMap.get(stampBitmap).get();
            LOG.d("getWritingStampBitmap() already");
        }
        if( retval==null ) {
            retval = stampBitmap.copy(Bitmap.Config.ARGB_8888, false);
            mWritingStampBitmapMap.put(stampBitmap, new SoftReference<Bitmap>(retval));
            LOG.d("getWritingStampBitmap() new");
        }
        return retval;
    }

    /**
     * Renders one tile into a bitmap of half the background size. Pixel (x, y) of the background
     * goes to (x - startX, y - startY). Progress advances by one per row, and cancel is checked
     * after each row.
     */
    public Bitmap _expandStamp(final ScaledStampInfo scaledStampInfo, int pseudoStampWidth, int pseudoStampHeight) {
        int[] stampPos = new int[2];
        int[] correctedPos = new int[2];
        int[] samplePos = new int[2];

        Bitmap writingStampBitmap = getWritingStampBitmap(scaledStampInfo.getBitmap());
        int stampBitmapWidth = writingStampBitmap.getWidth();
        int stampBitmapHeight = writingStampBitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(bgWidth / STAMP_DIVIDER, bgHeight / STAMP_DIVIDER, Bitmap.Config.ARGB_8888);

        Canvas osc = new Canvas();
        osc.setBitmap(output);
        osc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect boundingRect = scaledStampInfo.getBounding();
        Rect areaRect = scaledStampInfo.getArea();
        // Rect.width() is right - left, so endX equals right, and the inclusive loops cover
        // exactly the tile's area.
        int endY = areaRect.top + areaRect.height();
        int startY = areaRect.top;
        int endX = areaRect.left + areaRect.width();
        int startX = areaRect.left;
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                // The cheap bounding test comes first, so the spherical test runs only for pixels
                // near the stamp.
                if(boundingRect.contains(x, y) && isPointContainedInStamp(x, y, scaledStampInfo, stampPos, pseudoStampWidth, pseudoStampHeight)) {
                    // Turns stamp-centered coordinates (y up) into bitmap coordinates (y down),
                    // then scales to the bitmap. With pseudo 400×200, a 320×160 bitmap and
                    // stampPos (0,0), this gives corrected (200,100) and sample (159,79). The
                    // strict half-size test keeps sample inside the bitmap.
                    correctedPos[0] = stampPos[0] + pseudoStampWidth / 2;
                    correctedPos[1] = -stampPos[1] + pseudoStampHeight / 2;
                    samplePos[0] = (int)((double)correctedPos[0] / (pseudoStampWidth - 1) * (stampBitmapWidth - 1));
                    samplePos[1] = (int)((double)correctedPos[1] / (pseudoStampHeight - 1) * (stampBitmapHeight - 1));
                    int pixel = writingStampBitmap.getPixel(samplePos[0], samplePos[1]);
                    output.setPixel(x - startX, y - startY, pixel);
                }
            }
            currentProgress.incrementAndGet();
            if(cancel.get()) {
                break;
            }
        }

        return output;
    }

    /**
     * Converts each stamp size to pixels using bgWidth / 2π pixels per radian, and sets height by
     * the bitmap's aspect. For bgWidth 4000 that is 636.6 px/rad, so a size of 0.5 on a 320×160
     * bitmap gives 318 × 159.
     */
    private ArrayList<ScaledStampInfo> determineStampSize(int bgWidth, ArrayList<StampInfo> stampInfos) {
        ArrayList<ScaledStampInfo> retval = new ArrayList<ScaledStampInfo>();

        double resampleX = (double)bgWidth/(2*Math.PI);

        for( StampInfo stampInfo : stampInfos ) {
            int pseudoStampWidth;
            int pseudoStampHeight;
            double stampRatio = (double)stampInfo.getBitmap().getHeight() / stampInfo.getBitmap().getWidth();

            pseudoStampWidth = (int)(resampleX*stampInfo.getStampSize());
            pseudoStampHeight = (int)(stampRatio*stampInfo.getStampSize()*resampleX);

            Bitmap bitmap = stampInfo.getBitmap();
            ScaledStampInfo ssi = new ScaledStampInfo(stampInfo, bitmap, pseudoStampWidth, pseudoStampHeight);
            makeStampBounding(ssi);
            retval.add(ssi);
        }

        return retval;
    }

    /**
     * Converts the pixel to sphere coordinates with SCALE and tests it against the stamp. stampPos
     * gets the stamp-local position only on a hit.
     */
    private boolean isPointContainedInStamp(int x, int y, ScaledStampInfo scaledStampInfo, int[] stampPos, int pseudoStampWidth, int pseudoStampHeight) {
        double theta = getThetaInSphere(bgWidth, x);
        double phi = getPhiInSphere(bgHeight, y);

        double stampAngle = scaledStampInfo.getStampAngle();

        return isStampContainCoord(scaledStampInfo.getStampPosTheta(), scaledStampInfo.getStampPosPhi(), theta, phi, stampAngle, stampPos, pseudoStampWidth, pseudoStampHeight, SCALE);
    }

    /**
     * Finds the point's great-circle distance r from the stamp center and its bearing b relative
     * to the stamp angle. It then flattens these to pixel offsets, r sin b and r cos b divided by
     * scale. The point is inside when both offsets are strictly within half the pseudo size.
     */
    private boolean isStampContainCoord(double centerTheta, double centerPhi, double theta, double phi, double angle, int[] stampCoord, int pseudoStampWidth, int pseudoStampHeight, double scale) {
        double b;
        double r;
        // On the center's meridian the distance is just the latitude gap, and the bearing is 0
        // going up or π going down.
        if( theta == centerTheta ) {
            r = Math.abs(phi - centerPhi);
            b = (phi >= centerPhi ? 0 : Math.PI) - angle;
        } else {
            // B is the angle at the center between north and the point, taken from the triangle
            // with sides a, r and r. The side test picks its sign.
            r = nativeCalcDestinationOnSpherePoints(centerTheta, centerPhi, theta, phi);
            double C = 0;
            double a = nativeCalcDestinationOnSpherePoints(centerTheta, centerPhi + r, theta, phi);
            double B = nativeCalcAngleOnSphereTriangle(a, r, r);
            C = nativeIsPositiveSide(centerTheta, centerPhi, theta, phi) ? B : -B;
            b = C - angle;
        }
        boolean result = false;

        // A point 0.1 rad straight above the center with angle 0 and scale 0.0015708 gives b = 0,
        // x = 0 and y = 63. It is inside if pseudoStampHeight / 2 exceeds 63.
        int x = (int)(r*Math.sin(b) / scale);
        int y = (int)(r*Math.cos(b) / scale);
        if( (-pseudoStampWidth/2<x&&x<pseudoStampWidth/2) && (-pseudoStampHeight/2<y&&y<pseudoStampHeight/2) ) {
            result = true;
            stampCoord[0] = x;
            stampCoord[1] = y;
        }

        return result;
    }

    /**
     * theta2 が theta から正方向の半周内にあるかを判定する.
     */
    private boolean isPositiveSide(double theta, double phi1, double theta2, double phi2) {
        // The half-turn after theta is the range (theta, theta + π), and t2 counts as positive
        // only inside it.
        boolean retval = false;

        double t = MathUtil.normalize0To2Pi(theta);
        double t2 = MathUtil.normalize0To2Pi(theta2);

        // When theta + π passes 2π the range wraps past zero, so t2 counts if it is above t or
        // below the wrapped end.
        if( theta+Math.PI>2*Math.PI) {
            double signed_t = MathUtil.normalize0To2Pi(theta+Math.PI);
            if( (t<t2&&t2<2*Math.PI)||(0<=t2&&t2<signed_t) ) {
                // 正方向で超えている場合は, t,t2共に0〜360の大きい方が正領域の方(0を外に跨ぐことで)
                retval = true;
            }
        } else {
            if( t<t2&&t2<theta+Math.PI ) {
                // 0〜360の大きい方が正領域の方
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Spherical law of cosines for the angle opposite side a. Rounding can push cosC just outside
     * [-1, 1], so it is clamped before acos. Sides of π/2, π/2 and π/2 give cosC 0 and an angle of
     * π/2.
     */
    private double calcAngleOnSphereTriangle(double a, double b, double c) {
        double cosC = (Math.cos(a)-Math.cos(b)*Math.cos(c))/(Math.sin(b)*Math.sin(c));
        if(cosC>1){
            cosC = 1.0f;
        }
        if(cosC<-1) {
            cosC = -1.0f;
        }
        return Math.acos(cosC);
    }

    /**
     * Turns both longitude/latitude pairs into unit vectors; the acos of their dot product is the
     * central angle. (0,0) and (π/2,0) are π/2 apart, and equal points give 0.
     */
    private double calcDestinationOnSpherePoints(double theta1, double phi1, double theta2, double phi2) {
        double x1 = Math.cos(phi1) * Math.cos(theta1);
        double y1 = Math.cos(phi1) * Math.sin(theta1);
        double z1 = Math.sin(phi1);
        double x2 =  Math.cos(phi2) * Math.cos(theta2);
        double y2 =  Math.cos(phi2) * Math.sin(theta2);
        double z2 = Math.sin(phi2);

        double inner = x1*x2+z1*z2+y1*y2;
        if(inner>1) inner = 1.0f; else if(inner<-1) inner = -1.0f;
        double retval = Math.acos(inner);
        return retval;
    }

    /**
     * Column 0 is at -π/2, and each pixel adds SCALE radians.
     */
    private double getThetaInSphere(int bgWidth, int bgX) {
        return bgX*SCALE-(Math.PI/2);
    }

    /**
     * Row 0 is at π/2, the top pole, and latitude falls by SCALE per row.
     */
    private double getPhiInSphere(int bgHeight, int bgY) {
        return -bgY*SCALE+(Math.PI/2);
    }

    /**
     * Quality 100 has no effect for lossless PNG. Any error is rethrown unchecked, so the tile's
     * worker marks the run failed.
     */
    public void saveBitmap(Bitmap bitmap, File bitmapFile)  {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(bitmapFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally{
            if(out!=null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }
    }


    /**
     * Keeps a single listener, replacing any earlier one. registered hands it this expander so it
     * can call cancel(). Passing null stops all callbacks.
     */
    public void addStampPressedListener(StampPressedListener listener) {
        this.listener = listener;
        if(this.listener!=null) {
            this.listener.registered(this);
        }
    }

    /**
     * May be called from any thread during expandStamp. Queued tiles are dropped and the call
     * returns null after failed(CANCELED_BY_USER).
     */
    public void cancel() {
        reasonCode = REASON_CODE.CANCELED_BY_USER;
        cancel.set(true);
        if(service!=null) service.shutdownNow();
    }

    /**
     * Native forms of the helpers above with the same parameters; the pixel tests and bounding
     * call these rather than the Java versions.
     */
    private native boolean nativeIsPositiveSide(double theta, double phi1, double theta2, double phi2);
    private native double nativeCalcDestinationOnSpherePoints(double theta1, double phi1, double theta2, double phi2);
    private native double nativeCalcAngleOnSphereTriangle(double a, double b, double c);
    /**
     * Fills vertices with mesh coordinates and writes the stamp's pixel bounds into bound as left,
     * top, right, bottom.
     */
    private native void nativeMakeStampMesh(int bgWidth, int bgHeight, double stampCenterTheta,
                                           double stampCenterPhi, double stampShapeTheta, double stampShapePhi,
                                           float[] vertices, int meshWidth, int meshHeight, int[] bound);
}
