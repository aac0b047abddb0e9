/*
 * Static vector math on double arrays: rotation about an arbitrary 3D axis, 2D rotation,
 * quaternion product, and conversion between polar and Cartesian coordinates. Each method writes
 * its result into an output array that the caller supplies.
 */
package com.calnotor.utils;

public class MatrixUtil {

	/**
	 * Applies the axis-angle rotation matrix after normalizing the axis; results go to a temporary
	 * array first, so dst may be the same array as point. For example, axis (0,0,1), theta π/2 and
	 * point (1,0,0) give (0,1,0).
	 */
	public static void rotate3(double[] dst,double [] point, double theta,double[] axis){	//任意軸回転　3次元ベクトル用
		double[] n = new double[3];
		normalize3(n,axis);
		double dest[] = new double[3];

		dest[0] =(            Math.cos(theta)
		                 +(1- Math.cos(theta))*n[0]*n[0]	)* point[0]
		         + (   (1 - Math.cos(theta))*n[0]*n[1]
		        		 -   Math.sin(theta)*n[2]	         ) * point[1]
		         + (   (1 - Math.cos(theta))*n[0]*n[2]
		        		 +   Math.sin(theta)*n[1]	         ) * point[2];
		//2行目
		dest[1] = (   (1 - Math.cos(theta))*n[0]*n[1]
		        		 +   Math.sin(theta)*n[2]	         ) * point[0]
		         + ( Math.cos(theta)
		                 + (1 - Math.cos(theta))* n[1]*n[1]	) * point[1]
		         + (   (1 - Math.cos(theta))*n[1]*n[2]
		        		 -   Math.sin(theta)*n[0]	         ) * point[2];
		//3行目
		dest[2] = (  (1 - Math.cos(theta))*n[0]*n[2]
		              -    Math.sin(theta)*n[1])* point[0]
		        + ( (1 - Math.cos(theta))*n[1]*n[2]
		               + Math.sin(theta)*n[0]	      ) * point[1]
		        + ( Math.cos(theta)
		        	    +(1 - Math.cos(theta))*n[2]*n[2] ) * point[2];

		dst[0] = dest[0];
		dst[1] = dest[1];
		dst[2] = dest[2];
	}
	/**
	 * Rotates counterclockwise; (1,0) with theta π/2 gives (0,1).
	 */
	public static void rotate2(double[] dst,int[] point, double theta){	//2次元用
		dst[0] = Math.cos(theta)* point[0] - Math.sin(theta)*point[1];
		dst[1] = Math.sin(theta)* point[0] + Math.cos(theta)*point[1];
	}

	/**
	 * Index 0 is the scalar part; q must be a different array from a and b, because q[0] is
	 * written before the later lines read them.
	 */
	public static void multiplyQuaternion(double[] q,double[] a,double[] b){	//クォータニオン
		q[0] =  a[0] * b[0] - (a[1]*b[1] + a[2]*b[2] + a[3]*b[3]);
		q[1] =  a[0] * b[1] + (b[0] * a[1]) + (a[2]*b[3] - a[3]*b[2]);
		q[2] =  a[0] * b[2] + (b[0] * a[2]) + (a[3]*b[1] - a[1]*b[3]);
		q[3] =  a[0] * b[3] + (b[0] * a[3]) + (a[1]*b[2] - a[2]*b[1]);
	}

	/**
	 * polar holds radius, theta and p: theta turns in the xz plane from x toward z, and p lifts
	 * toward y, so (1, 0, π/2) gives (0,1,0).
	 */
	public static void polorToDescartes3(double[] descartes,double[] polar){
		double q = polar[0];
		double theta=polar[1];
		double p=polar[2];
		descartes[0] = q*Math.cos(p)*Math.cos(theta);
		descartes[1] = q*Math.sin(p);
		descartes[2] = q*Math.cos(p)*Math.sin(theta);
	}

	/**
	 * theta comes from atan2 in (-π, π] and p from atan in [-π/2, π/2]; on the y axis, y/0 gives p
	 * of ±π/2, and the origin gives NaN for p.
	 */
	public static void  descarteToPolor(double[] polor, double[] descartes){
		double x=descartes[0];
		double y=descartes[1];
		double z=descartes[2];

		polor[0] = Math.abs(Math.sqrt(x*x+y*y+z*z));	//distance
		polor[1] = Math.atan2(z,x);				//thita
		polor[2] = Math.atan(y/Math.abs(Math.sqrt(x*x+z*z))); //p
	}

	/**
	 * A zero-length vector divides by zero and yields NaN components.
	 */
	private static void normalize3(double[] n, double[] cartesian){
		double norm = norm3(cartesian);
		n[0] = cartesian[0]/norm;
		n[1] = cartesian[1]/norm;
		n[2] = cartesian[2]/norm;
	}
	private static double norm3(double[] cartesian ){
		double x=cartesian[0];
		double y=cartesian[1];
		double z=cartesian[2];
		double norm = Math.abs(Math.sqrt(x*x + y*y + z*z));
		return (norm);
	}
}

/*
rotate3			３次元回転行列の計算　３次元ベクトル用


rotate2 		2次元回転行列の計算　２次元ベクトル用


multiplyQuaternion	3次元回転行列の計算　クォータニオン用



polorToDescartes3	極座標から直交座標へ
*/
