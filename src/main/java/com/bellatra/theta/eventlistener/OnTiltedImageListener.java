/*
 * Callback given the tilted Bitmap that ExportRenderer produces after drawing.
 */
package com.bellatra.theta.eventlistener;

import android.graphics.Bitmap;

public abstract class OnTiltedImageListener {

    public abstract void onCreate(Bitmap bitmap);
}
