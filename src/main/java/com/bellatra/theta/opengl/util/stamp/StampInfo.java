/*
 * Holds one stamp's image and its placement on the sphere: centre angles, a rotation and an
 * angular size, with width and height fixed from the image. It also carries a per-pixel grid of
 * StampPixelAttribute slots, a set of marked phi indices and a pole flag, none of which the
 * constructor fills. dump walks the grid in row order, grouped by phi index and sorted by theta,
 * or in CSV field order, building one text line per pixel.
 */
package com.bellatra.theta.opengl.util.stamp;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;

public class StampInfo {

	public enum  LOG_TYPE {
		DESCARTES,
		POLAR,
		CSV
	};

	private Bitmap origBitmap;

	private double stampPosTheta;
	private double stampPosPhi;
	private int width;	// スタンプの横幅
	private int height; // スタンプの縦幅
	private double stampAngle;
	/**
	 * Angular size in radians. StampExpander multiplies it by the panorama's pixels per radian to
	 * get the scaled width.
	 */
	private double stampSize;
	private boolean poleOver;
	private StampPixelAttribute[][] attributes;
	
	private HashSet<Integer> dividePhiIdxList;
	private Bitmap sizedBitmap;

	private StampInfo(){};
	
	public StampInfo(Bitmap bitmap, double stampPosTheta, double stampPosPhi, double stampAngle, double size) {
		this.origBitmap = bitmap;
		// Fixed from the bitmap here; ScaledStampInfo overrides the getters instead of changing
		// these fields.
		width = origBitmap.getWidth();
		height = origBitmap.getHeight();
		this.stampPosTheta = stampPosTheta;
		this.stampPosPhi = stampPosPhi;
		this.stampAngle = stampAngle;
		dividePhiIdxList = new HashSet<Integer>();
		stampSize = size;
		attributes = makeStampAttributes(width, height);

	}
	
	/**
	 * Builds a height-by-width grid indexed [row][column], matching the [j][i] access in dump.
	 * Only the arrays are created, so every slot starts null until filled.
	 */
	static StampPixelAttribute [][] makeStampAttributes(int width, int height) {	
		return (StampPixelAttribute[][]) Array.newInstance(StampPixelAttribute.class, new int[]{height, width});
	}



	/**
	 * @return attributes
	 */
	public StampPixelAttribute [][] getAttributes() {
		// Hands out the grid itself, so callers fill the slots in place.
		return attributes;
	}
	
	
	/**
	 * @return origBitmap
	 */
	
	public Bitmap getBitmap(){
		return origBitmap;
	}
	
	/**
	 * @return height
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @return stampAngle
	 */
	public double getStampAngle() {
		return stampAngle;
	}
	/**
	 * @return stampPosPhi
	 */
	public double getStampPosPhi() {
		return stampPosPhi;
	}
	/**
	 * @return stampPosTheta
	 */
	public double getStampPosTheta() {
		return stampPosTheta;
	}
	/**
	 * @return width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * @return poleOver
	 */
	public boolean isPoleOver() {
		return poleOver;
	}
	
	/**
	 * @param poleOver セットする poleOver
	 */
	public void setPoleOver(boolean poleOver) {
		this.poleOver = poleOver;
	}
	
	
	/**
	 * Duplicate indices collapse in the set.
	 */
	public void addDividePhiIdx(int idx) {
		dividePhiIdxList.add(idx);
	}
	
	public boolean isDividePhi(int idx) {
		return dividePhiIdxList.contains(idx);
	}

	public double getStampSize() {
		return stampSize;
	}
	
	public void dump() {
		dump(LOG_TYPE.CSV);
	}

	/**
	 * Every case dereferences each grid slot, so all of them must be filled before calling.
	 */
	public void dump(LOG_TYPE logType) {
		switch (logType) {
		case DESCARTES:
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					StampPixelAttribute attribute = attributes[j][i];
					Log.d(StampInfo.class.getSimpleName(), makeDumpString(attribute));
				}

			}
			break;
		case POLAR:
			// Groups pixels by phi index. The TreeSet then visits the indices in ascending order,
			// and each group is sorted by theta through compareTo.
			Hashtable<Integer, ArrayList<StampPixelAttribute>> logTable = new Hashtable<Integer, ArrayList<StampPixelAttribute>>();
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					StampPixelAttribute attribute = attributes[j][i];
					ArrayList<StampPixelAttribute> attributeList = logTable.get(attribute.getPolorCoordPhiIdx());
					if (attributeList== null) {
						attributeList= new ArrayList<StampPixelAttribute>();
						logTable.put(attribute.getPolorCoordPhiIdx(), attributeList);
					}
					attributeList.add(attribute);
				}
			}

			for (int idx: new TreeSet<Integer>(logTable.keySet())) {
				ArrayList<StampPixelAttribute> list =logTable.get(idx);
				Collections.sort(list);
				for (StampPixelAttribute attr: list) {
					Log.d(StampInfo.class.getSimpleName(), makeDumpStringPolar(attr));
				}
			}
			break;
		case CSV:
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					StampPixelAttribute attribute = attributes[j][i];
					Log.d(StampInfo.class.getSimpleName(), makeDumpStringCSV(attribute));
				}
			}

			// The divide-phi summary is built only in CSV mode and only when some index was
			// marked, listed in ascending order.
			if (dividePhiIdxList.size() > 0 ) {
				ArrayList<Integer> list = new ArrayList<Integer>(dividePhiIdxList);
				Collections.sort(list);
				StringBuilder sb = new StringBuilder();
				sb.append("divice phi idx: ");
				for (int idx: list) {
					sb.append(idx + " ");
				}
				Log.d(StampInfo.class.getSimpleName(), sb.toString());
			}
			break;
		}
	}

	/**
	 * The three builders emit the same fields (source pixel, length, polar angles, phi index, loop
	 * flag) and differ only in order and separators.
	 */
	private String makeDumpString(StampPixelAttribute attribute) {
		StringBuilder sb = new StringBuilder();

		sb.append((new StringBuilder()).append("x: ").append( attribute.srcCoord[0]).append(" y: ").append( attribute.srcCoord[1]).append(" length: ").append(attribute.getLength()).toString());
		sb.append((new StringBuilder()).append(" theta: ").append( attribute.polorCoordTheta).append(" phi: ").append( attribute.polorCoordPhi).append(" phiIdx: ").append(attribute.polorCoordPhiIdx).toString());
		sb.append((new StringBuilder()).append(" loop: ").append( attribute.loop ).toString());

		return sb.toString();
	}

	private String makeDumpStringPolar(StampPixelAttribute attribute) {
		StringBuilder sb = new StringBuilder();

		sb.append((new StringBuilder()).append("theta: ").append( attribute.polorCoordTheta).append(" phi: ").append( attribute.polorCoordPhi).append(" phiIdx: ").append(attribute.polorCoordPhiIdx).toString());
		sb.append((new StringBuilder()).append(" x: ").append( attribute.srcCoord[0]).append(" y: ").append( attribute.srcCoord[1]).append(" length: ").append(attribute.getLength()).toString());
		sb.append((new StringBuilder()).append(" loop: ").append( attribute.loop ).toString());

		return sb.toString();
	}
	
	private String makeDumpStringCSV(StampPixelAttribute attribute) {
		StringBuilder sb = new StringBuilder();

		sb.append((new StringBuilder()).append(attribute.srcCoord[0]).append(", ")
		.append(attribute.srcCoord[1]).append(", ").append(attribute.getLength()).toString());
		sb.append((new StringBuilder()).append(", ").append( attribute.polorCoordTheta).append(", ").append( attribute.polorCoordPhi).append(", ").append(attribute.polorCoordPhiIdx).toString());
		sb.append((new StringBuilder()).append(", ").append( attribute.loop ).toString());

		return sb.toString();
	}


}
