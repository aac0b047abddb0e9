/*
 * Paints stamp images onto a panorama bitmap whose columns span one full turn of theta and whose
 * rows span π of phi. expandStamp copies the base image, splits the stamps into batches of five
 * and passes each batch to _expandStamp. _expandStamp resizes the stamps to the panorama's pixels
 * per radian, then visits every pixel and turns it into sphere angles. For every stamp whose
 * rotated footprint covers that point, it copies that stamp's pixel colour. A listener hears
 * start, progress, end and then complete or failed; cancel() raises a shared atomic flag that is
 * checked after every pixel.
 */
package com.bellatra.theta.opengl.util.stamp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.bellatra.theta.opengl.util.MathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class StampExpander {

	public enum REASON_CODE{
		SUCCESS,
		CANCELED_BY_USER,
		EXCEPTION_OCCUR,
		UNKNOWN
	};

	/**
	 * Set to UNKNOWN at the start of every batch and to CANCELED_BY_USER by cancel(). failed()
	 * receives CANCELED_BY_USER whenever the cancel flag is up.
	 */
	private REASON_CODE reasonCode;

	private final double SPHERE_RADIUS = 1.0f;

	/**
	 * Radians per panorama pixel. Each batch replaces it through updateResolution; for example, a
	 * 2000-pixel-wide panorama gives 2π/2000 ≈ 0.00314.
	 */
	private double SCALE = 0.003125;

	/**
	 * Batch size. Every batch costs one full pass over all panorama pixels, whether it holds 1
	 * stamp or 5.
	 */
	private final int STAMP_EXPAND_NUM_ONCE = 5;
	private StampPressedListener listener;
	private AtomicBoolean cancel = new AtomicBoolean(false);
	int progressPercent;
	int maxProgress;

	public Bitmap expandStamp(Bitmap baseBitmap, ArrayList<StampInfo> stampInfoArray)  {
		// スタンプは STAMP_EXPAND_NUM_ONCE 個ずつまとめて展開する
		int numStamp = stampInfoArray.size();
		Bitmap expandedBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// Total pixel visits across all batches, i.e. the pixel count times the batch count
		// rounded up. For example, 12 stamps on a 100x50 image give 3 batches and 15000.
		maxProgress = baseBitmap.getWidth() * baseBitmap.getHeight() *
				(stampInfoArray.size() %  STAMP_EXPAND_NUM_ONCE == 0? stampInfoArray.size() / STAMP_EXPAND_NUM_ONCE:
				stampInfoArray.size() / STAMP_EXPAND_NUM_ONCE + 1);
		progressPercent = 0;
		ArrayList<StampInfo> subArray;

		int processIdx = 0;
		int counter = 0;
		if (listener != null){
			listener.headComplete();
		}
		// Each pass takes the next five stamps, or the remainder: 7 stamps give batches of 5 and
		// 2. An empty list skips the loop, and the unmodified copy is returned after the listener
		// callbacks.
		while (numStamp > 0){
			if (numStamp > STAMP_EXPAND_NUM_ONCE){
				subArray = new ArrayList<StampInfo>();
				for (int arrayIdx = processIdx;arrayIdx < processIdx + STAMP_EXPAND_NUM_ONCE; arrayIdx++){
					subArray.add(stampInfoArray.get(arrayIdx));
				}
				numStamp -= STAMP_EXPAND_NUM_ONCE;
				processIdx += STAMP_EXPAND_NUM_ONCE;
			}else {
				subArray = new ArrayList<StampInfo>();
				for (int arrayIdx = processIdx;arrayIdx < processIdx + numStamp; arrayIdx++){
					subArray.add(stampInfoArray.get(arrayIdx));
				}
				processIdx += numStamp;
				numStamp = 0;
			}
			// Each batch draws onto the bitmap the previous one returned, so later stamps land on
			// top where they overlap. counter offsets the progress by the batches already done.
			expandedBitmap = _expandStamp(expandedBitmap, subArray, maxProgress, counter);
			counter++;
		}
		if (listener != null) {
			listener.tailComplete();;
		}
		// The outcome depends only on the cancel flag. After a cancel, the remaining batches still
		// start but each returns after its first pixel, so the bitmap comes back partly stamped.
		if(listener != null){
			if (cancel.get()){
				listener.failed(REASON_CODE.CANCELED_BY_USER);
			}else{
				listener.complete();
			}
		}
		
		return expandedBitmap;
	}

	public Bitmap _expandStamp(Bitmap baseBitmap, ArrayList<StampInfo> stampInfoArray, int maxProgress, int counter) {
		Paint paint = null;
		int[] stampCoord = new int[2];

		//Canvasに貼り付ける
		Canvas canvas = new Canvas(baseBitmap);
		paint = new Paint();
		int w = baseBitmap.getWidth();
		int h = baseBitmap.getHeight();
		int progCounter = 0;
		reasonCode = REASON_CODE.UNKNOWN;
		ArrayList<StampInfo> containedStamp = new ArrayList<StampInfo>();
		ArrayList<int[]> coordList = new ArrayList<int[]>();

		// Resizing first means getBitmap, getWidth and getHeight in the hit test and colour lookup
		// all refer to the scaled images.
		ArrayList<ScaledStampInfo> scaledStampList =  determineStampSize(baseBitmap, stampInfoArray);
		SCALE = updateResolution(baseBitmap);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++){
				// Fills containedStamp and coordList in step, one entry per covering stamp at
				// matching positions. Both are cleared below so hits never carry over to the next
				// pixel.
				isPointContainedInStamp(x, y, scaledStampList, baseBitmap, containedStamp, coordList);
				if (containedStamp.size() > 0){
					int containedStampIdx =  0;
					for (StampInfo containedStampInfo: containedStamp){
						int [] stampSpherePhiCoord = coordList.get(containedStampIdx);
						// The hit test gives stamp-centred offsets with y growing upward. Adding
						// half the size and negating y turns them into top-left-origin pixel
						// indices: (0,0) on a 40x20 stamp reads pixel (20,10). The strict bounds
						// in the hit test keep the result inside the bitmap.
						stampCoord[0] = stampSpherePhiCoord[0] + containedStampInfo.getWidth()/2;
						stampCoord[1] = -stampSpherePhiCoord[1] + containedStampInfo.getHeight()/2;

						paint.setColor(containedStampInfo.getBitmap().getPixel(stampCoord[0], stampCoord[1]));
						paint.setStyle(Paint.Style.FILL);
						canvas.drawPoint(x, y, paint);
						containedStampIdx++;
					}
				}
				containedStamp.clear();
				coordList.clear();
				
				progCounter++;
				if (cancel.get()){
					return baseBitmap;
				}
				if (listener != null){
					// Progress counts the pixels of earlier batches plus those visited in this
					// one. The callback fires only when the percentage passes the last whole
					// percent reported.
					int progress = progCounter + (w * h * counter);
					double persent= (double)progress/(double)maxProgress * 100.0;
					if (persent > progressPercent){
						progressPercent++;
						listener.stampProgress(maxProgress, progress);
					}
				}
			}
		}

		return baseBitmap;
	}

	/**
	 * Radians spanned by one horizontal pixel, since the width covers 2π; a width of 4096 gives
	 * about 0.001534.
	 */
	private double updateResolution(Bitmap baseBitmap) {
		double width = baseBitmap.getWidth();
		double pixelsPerRadian = width / (2 * Math.PI);
		return 1 / pixelsPerRadian;
	}
	
	private ArrayList<ScaledStampInfo> determineStampSize(Bitmap baseBitmap, ArrayList<StampInfo> stampInfoArray) {

		ArrayList<ScaledStampInfo> scaledStampList = new ArrayList<ScaledStampInfo>();
		
		Bitmap scaledStampBitmap = null;

		// Pixels per radian of the panorama. A stamp size times this gives its scaled width, and
		// the height keeps the original aspect ratio: size 0.5 on a 2000-pixel panorama gives 159
		// pixels. A size that rounds down to 0 pixels makes createScaledBitmap throw.
		double baseBitmapResolution = (double)baseBitmap.getWidth() / (2 * Math.PI);
		for (StampInfo eachStampInfo: stampInfoArray){
			
			// ここで指定したスタンプサイズを反映し，画像を拡縮する．
			// 配置位置によるスタンプの画像の歪み修正は行わない
			double stampHeightWidthRatio = (double)eachStampInfo.getBitmap().getHeight() / (double)eachStampInfo.getBitmap().getWidth();
			
			int scaledStampWidth = (int) (eachStampInfo.getStampSize() * baseBitmapResolution);
			int scaledStampHeight = (int) (stampHeightWidthRatio * eachStampInfo.getStampSize() * baseBitmapResolution);
			
			// filter false gives nearest-neighbour scaling, so stamp pixels are copied without
			// smoothing.
			scaledStampBitmap = Bitmap.createScaledBitmap(eachStampInfo.getBitmap(),	scaledStampWidth, scaledStampHeight, false);
			
			scaledStampList.add(new ScaledStampInfo(eachStampInfo, scaledStampBitmap));
		}
		return scaledStampList;
	}


	/**
	 * Tests one panorama pixel against every scaled stamp and appends each hit, with its
	 * stamp-centred offset, to the two output lists.
	 */
	private void isPointContainedInStamp(int x, int y, ArrayList<ScaledStampInfo> scaledStampList,
			Bitmap baseBitmap, ArrayList<StampInfo> containedStampInfo, ArrayList<int[]> coordList) {
		// ある点を含むスタンプをすべて集める
		for (StampInfo eachStampInfo: scaledStampList){
			double[] sphereCoord = new double[2];
			int [] stampCoord = new int [2];
			sphereCoord[0] = getThetaInSphere(baseBitmap, x);
			sphereCoord[1] = getPhiInSphere(baseBitmap, y);
			double stampAngle = eachStampInfo.getStampAngle();
			
			if (isStampContainCoord(eachStampInfo, sphereCoord[0], sphereCoord[1], stampAngle, stampCoord)) {
				containedStampInfo.add(eachStampInfo);
				coordList.add(stampCoord);
			}
			
		}
	}

	/**
	 * Works in a polar frame around the stamp centre. distance is the great-circle angle from the
	 * centre to the point, and rad is its bearing from the centre's meridian minus the stamp
	 * rotation. Projecting along that bearing and dividing by SCALE gives pixel offsets, which
	 * must fall strictly inside half the scaled width and height.
	 */
	private boolean isStampContainCoord(StampInfo eachStampInfo,
			double sphereXCoord, double sphereYCoord, double stampAngle,
			int[] stampCoord) {
		double x = 0;
		double y = 0;
		double distance = 0;
		double rad = 0;
		

		double stampPosTheta = eachStampInfo.getStampPosTheta();
		double stampPosPhi = eachStampInfo.getStampPosPhi();

		// On the same theta the bearing is taken as 0 above the centre or π below it, minus the
		// rotation, and distance as the phi
		// difference. This also avoids the triangle step, whose sides would be zero when the point
		// is the centre itself.
		if (sphereXCoord == stampPosTheta) {
			distance = Math.abs(sphereYCoord - stampPosPhi);
			rad = (sphereYCoord >= stampPosPhi ? 0 : Math.PI) - stampAngle;
		} else {
			distance = calcDestinationOnSpherePoints(stampPosTheta, stampPosPhi, sphereXCoord, sphereYCoord);
			// A helper point the same angular distance toward higher phi on the centre's meridian.
			// The side from it to the target, with two sides equal to distance, gives the angle at
			// the centre between that direction and the target.
			double stampApexTheta = stampPosTheta;
			double stampApexPhi = stampPosPhi + distance;
			double destTheta = sphereXCoord;
			double destPhi = sphereYCoord;
			double angleOnSphere = calcAngleOnSphereTriangle(
					calcDestinationOnSpherePoints(stampApexTheta, stampApexPhi, destTheta, destPhi), distance, distance);
			// acos yields only 0..π, so the side of the meridian the target is on decides the sign
			// of the bearing.
			if (isPositiveSide(stampPosTheta, stampPosPhi, sphereXCoord,
					sphereYCoord) == true) {
				rad = angleOnSphere - stampAngle;
			} else {
				rad = - angleOnSphere - stampAngle;
			}

		}
		
		// Bearing is measured from the up direction, so sine goes to x and cosine to y. For
		// example, distance 0.01 at bearing 0 with SCALE 0.00314 gives (0, 3).
		x = Math.sin(rad) * distance / SCALE;
		y = Math.cos(rad) * distance / SCALE;

		stampCoord[0] = (int) x;
		stampCoord[1] = (int) y;
		
		int stampWidth = eachStampInfo.getWidth();
		int stampHeight =  eachStampInfo.getHeight();
		
		if (-stampWidth/2 < stampCoord[0] && stampCoord[0] < stampWidth/2
				&& -stampHeight/2 < stampCoord[1] && stampCoord[1] < stampHeight/2) {
			
			return true;
		}
		return false;
	}

	/**
	 * True when the target theta lies in the half-turn after the centre's theta, going toward
	 * larger theta. When that half-turn passes 2π, it is split into (centre, 2π) and (0, centre +
	 * π wrapped).
	 */
	private boolean isPositiveSide(double stampApexTheta, double stampApexPhi, double destTheta, double destPhi) {

		double stampApexNormalizedPhi = MathUtil.normalize0To2Pi(stampApexTheta);
		double destNormalizedPhi = MathUtil.normalize0To2Pi(destTheta);
		if ((stampApexNormalizedPhi + Math.PI) > 2 * Math.PI ) {
			double normalizedPolarOpposite = MathUtil.normalize0To2Pi(stampApexTheta + Math.PI);
			if (stampApexNormalizedPhi < destNormalizedPhi && destNormalizedPhi < 2*Math.PI
					|| 0 < destNormalizedPhi && destNormalizedPhi < normalizedPolarOpposite) {
				return true;
			}
		} else {
			if (stampApexNormalizedPhi < destNormalizedPhi
					&& destNormalizedPhi < (stampApexNormalizedPhi + Math.PI)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Spherical law of cosines solved for the angle opposite side a. Clamping to [-1, 1] keeps
	 * rounding from making acos return NaN.
	 */
	private double calcAngleOnSphereTriangle(double a, double b, double c) {
		double angle = (Math.cos(a) - Math.cos(b) * Math.cos(c)) / (Math.sin(c) * Math.sin(b));
		if (angle > 1.0) {
			angle = 1.0;
		} else if (angle < -1.0) {
			angle = -1.0;
		}
		angle = Math.acos(angle);

		return angle;
	}

	/**
	 * Treats phi as latitude and theta as longitude to form two unit vectors; their dot product is
	 * the cosine of the central angle. The clamp keeps acos defined.
	 */
	private double calcDestinationOnSpherePoints(double startTheta, double startPhi, double destTheta, double destPhi) {
		// 球面上の2点間の中心角
		double cosShortestDistance = Math.cos(startPhi) * Math.cos(startTheta) * (Math.cos(destPhi) * Math.cos(destTheta))
				+ Math.sin(startPhi) * Math.sin(destPhi)
				+ Math.cos(startPhi) * Math.sin(startTheta) * (Math.cos(destPhi) * Math.sin(destTheta));

		if (cosShortestDistance > 1) {
			cosShortestDistance = 1;
		} else if (cosShortestDistance < -1) {
			cosShortestDistance = -1;
		}
		double shortestDistance = Math.acos(cosShortestDistance);
		return shortestDistance;
	}

	private double getThetaInSphere(Bitmap bitmap, int x) {
		// Column 0 maps to -π/2, and each pixel adds 2π/width; width 2000 and x 500 give 0.
		double theta = 2*Math.PI / bitmap.getWidth() * x - Math.PI/2;
		return theta;
		//返り値の範囲は [-π/2, 3π/2[

	}

	private double getPhiInSphere(Bitmap bitmap, int y) {
		// Row 0 maps to π/2, and each row subtracts π/height; height 1000 and y 500 give 0.
		double phi = Math.PI / bitmap.getHeight() * -y + Math.PI / 2;
		return phi;
		//上端から下端に向かって π/2 -> 0 -> -π/2
	}

	
	/**
	 * Writes a full-quality JPEG named from the local date and time into the external storage
	 * root. Any exception is only logged.
	 */
	public void saveBitmapToSd(Bitmap bitmap) {

		try {
			try {
				File sd = Environment.getExternalStorageDirectory();
				Date now = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
				File file = new File(sd, sdf.format(now) + ".jpg");

				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

			} catch (Exception e) {
				Log.e("Error", e.toString() + "");
			}
		} finally {

		}
	}

	private static void registerAndroidDB(ContentResolver cr, String path, String mime){
		ContentValues values = new ContentValues();
		// MIMEタイプ
		values.put(MediaStore.Images.Media.MIME_TYPE, mime);
		// ファイルへのパス
		values.put("_data", path);
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Keeps a single listener, replacing any earlier one. Passing null detaches it without any
	 * callback.
	 */
	public void addStampPressedListener(StampPressedListener stampPressedListener) {
		listener = stampPressedListener;
		if ( listener != null) {
			listener.registered(this);
		}

	}


	/**
	 * Raises the flag the pixel loop checks after every pixel. Being atomic, it can be set from a
	 * thread other than the one running expandStamp.
	 */
	public void cancel() {
		reasonCode = REASON_CODE.CANCELED_BY_USER;
		cancel.set(true);
	}


	private int getStampPixelColor(StampInfo stampInfo, int x, int y) {
		return 0;
	}

	/**
	 * Callbacks in order: registered on attach, headComplete before the first batch, stampProgress
	 * during pixel passes, tailComplete after the last batch, then complete or failed. All except
	 * registered run on expandStamp's thread.
	 */
	public interface StampPressedListener{
		public void registered(StampExpander caller);
		public void headComplete();
		public void tailComplete();
		public void stampProgress(int maxProgress, int progress);
		public void complete();
		public void failed(REASON_CODE reasonCode);
	}

}
