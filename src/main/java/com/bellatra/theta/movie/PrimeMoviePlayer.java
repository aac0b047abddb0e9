package com.bellatra.theta.movie;

import android.util.Size;
import android.view.Surface;

import com.bellatra.theta.util.QuaternionDataTable;

/**
 * What PrimeRenderer needs from the source of the movie frames it draws: the surface it decodes
 * into, the frame size, the play position and the tilt data of the clip.
 */
public interface PrimeMoviePlayer {

    Size getCurrentVideoSize();

    QuaternionDataTable getQuaternionDataTable();

    /**
     * Position in the whole play list (ms).
     */
    int getCurrentPlayPosition();

    /**
     * Position in the current clip (ms).
     */
    int getCurrentPosition();

    boolean isSurfacePreparing();

    void setSurface(Surface surface);

    void setDirection(float pitch, float yaw);
}
