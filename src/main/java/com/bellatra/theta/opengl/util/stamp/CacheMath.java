/*
 * Precomputes sine and cosine over one full turn into million-entry tables when the class loads.
 * sin and cos then answer by turning the angle into the table index at or below it, with no call
 * to Math.
 */
package com.bellatra.theta.opengl.util.stamp;

public class CacheMath {
    private final static int COS_RESOLUTION = 1000000;
    private final static int SIN_RESOLUTION = 1000000;
	static double[] sin = new double[SIN_RESOLUTION];
	static double[] cos = new double[COS_RESOLUTION];
 
	// 数値計算でよく使う関数をキャッシュ
	static {
		for (int i=0; i<SIN_RESOLUTION; i++) {
			// rad = 2π / RESOLUTION * i
			sin[i] = Math.sin(2 * Math.PI / SIN_RESOLUTION * i);
		}
		for (int i=0; i<COS_RESOLUTION; i++) {
			// rad = 2π / RESOLUTION * i
			cos[i] = Math.cos(2 * Math.PI / COS_RESOLUTION * i);
		}
	}
 
	public static double sin(double radians) {
		return sin[radToIdx(radians, SIN_RESOLUTION)];
	}
 
	public static double cos(double radians) {
		return cos[radToIdx(radians, COS_RESOLUTION)];
	}
 
	/**
	 * 入力された radian をキャッシュのインデックスに変換する
	 * @param radian radian
	 * @param resolution 配列の要素数
	 * @return インデックス
	 */
	private static int radToIdx(double radian, int resolution) {
		// 2π で割って resolution をかけている
		int idx = (int) (radian / (2 * Math.PI) * resolution);
		// The cast truncates toward zero, so -π/2 gives -250000, which becomes 750000, the same
		// angle one turn later. One step in each direction keeps idx in range for angles from -2π
		// up to, but not including, 4π.
		if (idx < 0) {
			idx += resolution;
		}
		if (idx >= resolution) {
			idx -= resolution;
		}
		return idx;
	}

}
