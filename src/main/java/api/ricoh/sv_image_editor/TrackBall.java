package api.ricoh.sv_image_editor;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * This class is controlling trackball.
 */
class TrackBall {

    private Rect mRect;
    private Path mTrackballPath;
    private Region mRegion;
    /**
     * Starts visible, so touches are tested even before setDraw is called.
     */
    private boolean mIsDraw = true;

    /**
     * Constructor of Trackball.
     * 
     * @param viewport
     *            The viewport rect of the view that draws trackball.
     */
    public TrackBall(Rect viewport) {
        mRect = viewport;
        mRegion = new Region();
        // The region covers the whole viewport. setPath clips the circle to it, so any part of the
        // trackball outside the view never counts as a touch.
        mRegion.setEmpty();
        mRegion.set(viewport.left, viewport.top,
            viewport.right, viewport.bottom);

        mTrackballPath = new Path();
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
    public boolean isTouchTrackBall(int touchX, int touchY) {
        boolean rtn = mIsDraw;
        if (rtn) {
            // The region is rebuilt from the path on every call, so it always reflects the current
            // circle.
            Region r = new Region();
            r.setPath(mTrackballPath, mRegion);
            rtn = r.contains(touchX, touchY);
        }
        return rtn;
    }

    /**
     * Settings trackball region.
     * 
     * @param left
     *            Left value of rectangle that makes trackball.
     * @param top
     *            Top value of rectangle that makes trackball.
     * @param width
     *            Width value of rectangle that makes trackball.
     * @param height
     *            Height value of rectangle that makes trackball.
     */
    public void setTrackballRegion(int left, int top, int width, int height) {
        // Only width sets the radius and height is ignored. With left 100, top 200 and width 80,
        // the centre is (140, 240) and the radius 40.
        int trackballR = width / 2;
        int trackballX = left + trackballR;
        int trackballY = top + trackballR;
        // addCircle adds to the path rather than replacing it, so calling this again keeps the
        // earlier circles.
        mTrackballPath.addCircle(trackballX, trackballY,
            trackballR, Path.Direction.CW);
    }

    /**
     * Set enable/disable draw the trackball.
     * 
     * @param isDraw
     *            true:Trackball need to draw. / false:The Trackball is hidden.
     */
    public void setDraw(boolean isDraw) {
        mIsDraw = isDraw;
    }

    /**
     * Get trackball rectangle region.
     * 
     * @return Rectangle region struct.
     */
    public Rect getRect() {
        return mRect;
    }
}
