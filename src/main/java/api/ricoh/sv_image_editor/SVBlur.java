package api.ricoh.sv_image_editor;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import api.ricoh.sv_glcore.SVImageRenderer;
import api.ricoh.sv_viewer.SVImageView;

/**
 * This class is blur function of image.
 */
public class SVBlur extends SVBaseImageEditor {

    /**
     * This stays null until setupTrackBall runs, so every use below checks for null first.
     */
    private TrackBall mTrackBall;

    /**
     * Trackball region as passed to the renderer by setupTrackBall (x, bottom-up y, width, height).
     */
    private Rect mTrackBallRegion;

    /**
     * Constructor of this class.
     * 
     * @param view
     *            Image View
     */
    public SVBlur(SVImageView view) {
        super(view);
    }

    @Override
    public void init(SVImageRenderer renderer) {
        // The base init must run first, or getBlurRenderer would still return null here.
        super.init(renderer);
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            blur.setEnableBlur(true);
            // A trackball set up before init is passed to the renderer here, once the renderer
            // exists.
            if (mTrackBall != null) {
                Rect trackbar = mTrackBallRegion;
                blur.setTrackball(trackbar.left, trackbar.top,
                    trackbar.right, trackbar.bottom);
            }
        }
    }

    /**
     * Settings trackball region.
     * 
     * @param trackballRect
     *            trackball region
     */
    public int setupTrackBall(Rect trackballRect) {
        // The TrackBall viewport is the whole view, so touches are clipped to the view bounds.
        int viewW = getViewer().getWidth();
        int viewH = getViewer().getHeight();
        Rect rect = new Rect(0, 0, viewW, viewH);
        mTrackBall = new TrackBall(rect);
        // The right and bottom of trackballRect are passed where width and height are expected, so
        // callers put sizes there, not edge coordinates.
        mTrackBall.setTrackballRegion(trackballRect.left, trackballRect.top,
            trackballRect.right, trackballRect.bottom);
        mTrackBallRegion = new Rect(trackballRect.left,
            viewH - trackballRect.top - trackballRect.bottom,
            trackballRect.right, trackballRect.bottom);

        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            // Y is measured from the bottom of the view: with viewH 1000, top 100 and a size of
            // 200, the renderer gets 1000 - 100 - 200 = 700.
            blur.setTrackball(trackballRect.left,
                viewH - trackballRect.top - trackballRect.bottom,
                trackballRect.right, trackballRect.bottom);
        }
        return 0;
    }

    /**
     * Judge that it is tap trackball.
     * 
     * @param touchX
     *            Tap for X coordinate
     * @param touchY
     *            Tap for Y coordinate
     * @return true:It is tap to trackball. / false:It's not a tap to trackball.
     */
    public boolean isTouchTrackball(int touchX, int touchY) {
        // Returns false until setupTrackBall has been called.
        boolean rtn = false;
        if (mTrackBall != null) {
            rtn = mTrackBall.isTouchTrackBall(touchX, touchY);
        }
        return rtn;
    }

    /**
     * Draw the blur.
     * 
     * @param touchX
     *            Tap for X coordinate
     * @param touchY
     *            Tap for Y coordinate
     * @return 0-Success/1-Failure
     */
    public int drawBlur(int touchX, int touchY) {
        return renderBlur(touchX, touchY,
            BlurRenderer.BrushMode.kBlurMode);
    }

    /**
     * Erase the blur.
     * 
     * @param touchX
     *            Tap for X coordinate
     * @param touchY
     *            Tap for Y coordinate
     * @return 0-Success/1-Failure
     */
    public int eraseBlur(int touchX, int touchY) {
        return renderBlur(touchX, touchY,
            BlurRenderer.BrushMode.kEraseMode);
    }

    /**
     * <ul>
     * <li>Set brush mode of blur renderer.</li>
     * <li>Render blur in blur renderer.</li>
     * </ul>
     * 
     * @param x
     *            Tap for X coordinate
     * @param y
     *            Tap for Y coordinate
     * @param mode
     *            brush mode.
     * @return 0-Success/1-Failure
     */
    private int renderBlur(final int x, final int y,
        final BlurRenderer.BrushMode mode) {
        GLSurfaceView view = getViewer();
        if (view == null) {
            // Without a viewer nothing is queued and 1 is returned.
            return 1;
        }
        // Drawing runs later on the GL thread, so 0 only means the event was queued. The renderer
        // is fetched inside the runnable because it may be gone by then.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                BlurRenderer blurRenderer = getBlurRenderer();
                if (blurRenderer != null) {
                    blurRenderer.setBrushMode(mode);
                    blurRenderer.renderBlur(x, y);
                }
            }
        });
        return 0;
    }

    /**
     * Show the trackball.
     */
    public void showTrackBall() {
        visibleTrackBall(true);
    }

    /**
     * Hide the trackball.
     */
    public void hideTrackBall() {
        visibleTrackBall(false);
    }

    /**
     * Change visible/invisible the trackball.
     * 
     * @param isVisible
     *            true:visible / false:invisible
     */
    private void visibleTrackBall(boolean isVisible) {
        // Both flags change together, so a hidden trackball is neither drawn nor reported as
        // touched.
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            blur.setDrawTrackball(isVisible);
        }
        if (mTrackBall != null) {
            mTrackBall.setDraw(isVisible);
        }
    }

    /**
     * Show current edit area.
     * 
     * @param needsMask
     *            true:visible / false:invisible
     */
    public void showCurrentBlurArea(boolean needsMask) {
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            blur.setNeedsMask(needsMask);
        }
    }

    @Override
    public void afterDraw(int width, int height) {
    }

}
