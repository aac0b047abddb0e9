/*
 * Callback that receives a thumbnail Bitmap once it is created.
 */
package com.bellatra.theta.eventlistener;

import android.graphics.Bitmap;

public interface OnCreateThumbBitmapListener {

    void onCreate(Bitmap bitmap);
}
