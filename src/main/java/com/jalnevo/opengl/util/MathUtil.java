/*
 * Stateless double helpers for converting and wrapping angles, clamping, and linear remapping.
 */
package com.jalnevo.opengl.util;

public class MathUtil {

    public static double degreeToRadian(double degree){
        return degree * Math.PI / 180.0;
    }

    public static double radianToDegree(double radian){
        return radian * 180.0 / Math.PI;
    }

    public static double normalize0To2Pi(double input) {
        // Wraps by one 2π step per pass, so -π/2 becomes 3π/2 and the number of passes grows with
        // the input's size.
        while(!((0 <= input) && (input < 2.0 * Math.PI))) {
            if(0 > input) {
                input += 2.0 * Math.PI;
            }
            else if(input >= 2.0 * Math.PI) {
                input -= 2.0 * Math.PI;
            }
        }
        return input;
    }

    public static double in360Degree(final double input) {
        // Java's % keeps the dividend's sign, so -30 stays -30 and the fix-up below turns it into
        // 330.
        double dblTmp = input % 360.;
        if( dblTmp < 0.) {
            dblTmp += 360.;
        }
        return dblTmp;
    }

    public static double clamp(final double input, double min, double max) {
        if( input < min ) {
            return min;
        }
        else if( input > max ) {
            return max;
        }
        return input;
    }

    public static double linearInterpolation(double start, double end, double deltaStart, double deltaEnd, double time) {
        // Maps time from [start, end] onto [deltaStart, deltaEnd] without clamping: mapping 0..10
        // onto 100..200 at time 5 gives 150.
        return deltaStart + (deltaEnd - deltaStart)*((time-start)/ (end - start));
    }

}
