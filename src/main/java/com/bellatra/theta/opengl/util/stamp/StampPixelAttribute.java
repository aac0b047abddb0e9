/*
 * Records data for one stamp pixel: its source position, a destination point, polar angles theta
 * and phi with an integer index for each, a length and a loop flag. Instances order by theta
 * alone, which StampInfo.dump relies on when sorting pixels within one phi index.
 */
package com.bellatra.theta.opengl.util.stamp;

public class StampPixelAttribute implements Comparable<StampPixelAttribute>{
	/**
	 * Both coordinate arrays are allocated once. The setters copy two elements in rather than keep
	 * the caller's array, and the getters return the internal array for in-place change.
	 */
	int [] srcCoord = new int[2]; // x, y
	double [] dstCoord = new double[2]; // x, y
	double polorCoordTheta; // 2sphere 極座標　θ
	double polorCoordPhi; // 2sphere 極座標　φ
	int polorCoordThetaIdx;	// 2sphere 極座標　θ
	int polorCoordPhiIdx; // 2sphere 極座標　φ
	double length;
	boolean loop;
	public double[] getDstCoord() {
		return dstCoord;
	}
	public void setDstCoord(double[] dstCoord) {
		this.dstCoord[0] = dstCoord[0];
		this.dstCoord[1] = dstCoord[1];
	}
	public boolean isLoop() {
		return loop;
	}
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	public double getPolorCoordPhi() {
		return polorCoordPhi;
	}
	public void setPolorCoordPhi(double polorCoordPhi) {
		this.polorCoordPhi = polorCoordPhi;
	}
	public double getPolorCoordTheta() {
		return polorCoordTheta;
	}
	public void setPolorCoordTheta(double polorCoordTheta) {
		this.polorCoordTheta = polorCoordTheta;
	}
	public int getPolorCoordPhiIdx() {
		return polorCoordPhiIdx;
	}
	public void setPolorCoordPhiIdx(int polorCoordPhiIdx) {
		this.polorCoordPhiIdx = polorCoordPhiIdx;
	}
	public int getPolorCoordThetaIdx() {
		return polorCoordThetaIdx;
	}
	public void setPolorCoordThetaIdx(int polorCoordThetaIdx) {
		this.polorCoordThetaIdx = polorCoordThetaIdx;
	}
	public int[] getSrcCoord() {
		return srcCoord;
	}
	public void setSrcCoord(int[] srcCoord) {
		this.srcCoord[0] = srcCoord[0];
		this.srcCoord[1] = srcCoord[1];
	}
	
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
	}
	/**
	 * Equal theta compares as 0 even when other fields differ. A NaN theta fails both tests, so it
	 * also compares as 0.
	 */
	@Override
	public int compareTo(StampPixelAttribute another) {
		if (this.getPolorCoordTheta() < another.getPolorCoordTheta()) {
			return -1;
		} else if (this.getPolorCoordTheta() > another.getPolorCoordTheta()){
			return 1;
		}
		return 0;
	}
}
