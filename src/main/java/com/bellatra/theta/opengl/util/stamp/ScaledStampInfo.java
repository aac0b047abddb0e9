/*
 * Pairs a stamp's placement data with a resized copy of its image. The bitmap and size getters
 * report the resized image, while position, angle and size still come from the original stamp.
 */
package com.bellatra.theta.opengl.util.stamp;

import android.graphics.Bitmap;

public class ScaledStampInfo extends StampInfo {

	Bitmap scaledStampBitmap;

	public ScaledStampInfo(Bitmap bitmap, double stampPosTheta,
			double stampPosPhi, double stampAngle, double size) {
		super(bitmap, stampPosTheta, stampPosPhi, stampAngle, size);
	}
	
	public ScaledStampInfo(StampInfo rawStampInfo, Bitmap scaledBitmap) {
		this(rawStampInfo.getBitmap(), rawStampInfo.getStampPosTheta(),
				rawStampInfo.getStampPosPhi(), rawStampInfo.getStampAngle(),
				rawStampInfo.getStampSize()
		);
		// The super constructor has already read width and height from the original bitmap, so the
		// overrides below bypass those stored values.
		scaledStampBitmap = scaledBitmap;
	}

	@Override
	public Bitmap getBitmap() {
		return scaledStampBitmap;
	}
	
	@Override
	public int getWidth() {
		return scaledStampBitmap.getWidth();
	}
	
	@Override
	public int getHeight() {
		return scaledStampBitmap.getHeight();
	}
}
