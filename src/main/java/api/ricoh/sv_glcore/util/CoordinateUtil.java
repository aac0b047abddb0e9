package api.ricoh.sv_glcore.util;

import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;

/**
 * Mappings between positions in an equirectangular image (u, v in 0..1; u = 0.5 looks along +z,
 * v = 0 is the zenith) and directions on the unit sphere, for resampling images on the CPU.
 */
public class CoordinateUtil {

    private CoordinateUtil() {
    }

    /**
     * Rotation that undoes a camera tilt: pitch about x, then roll about z (degrees).
     */
    public static Matrix3 getTiltMatrixStrict(double pitchDegrees, double rollDegrees) {
        return Matrix3.makeXRotation(Math.toRadians(pitchDegrees))
                .multi(Matrix3.makeZRotation(Math.toRadians(rollDegrees)));
    }

    /**
     * Source position of a little planet (stereographic view down on the nadir) at output position
     * uv. skyRatio sets how far up the picture reaches: the rim of the output is
     * 2·atan(|skyRatio|) from the nadir; a negative ratio puts the nadir at the centre, a
     * positive one the zenith.
     */
    public static Vector2 getSourcePositionForLittlePlanet(Vector2 uv, double skyRatio) {
        final double dx = (uv.getX() - 0.5) * 2.0;
        final double dy = (uv.getY() - 0.5) * 2.0;
        final double radius = Math.sqrt(dx * dx + dy * dy);
        final double fromPole = 2.0 * Math.atan(radius * Math.abs(skyRatio));
        final double latitude = skyRatio < 0 ? fromPole - Math.PI / 2.0 : Math.PI / 2.0 - fromPole;
        final double longitude = Math.atan2(dy, dx);
        return new Vector2(wrap(longitude / (2.0 * Math.PI) + 0.5), 0.5 - latitude / Math.PI);
    }

    /**
     * Source position after turning the direction of uv by the given rotation.
     */
    public static Vector2 getSourcePositionForTilt(Vector2 uv, Matrix3 rotation) {
        final double longitude = (uv.getX() - 0.5) * 2.0 * Math.PI;
        final double latitude = (0.5 - uv.getY()) * Math.PI;
        final Vector3 direction = new Vector3(
                Math.cos(latitude) * Math.sin(longitude),
                Math.sin(latitude),
                Math.cos(latitude) * Math.cos(longitude));
        final Vector3 turned = rotation.multi(direction);
        final double tiltedLatitude = Math.asin(Math.max(-1.0, Math.min(1.0, turned.getY())));
        final double tiltedLongitude = Math.atan2(turned.getX(), turned.getZ());
        return new Vector2(wrap(tiltedLongitude / (2.0 * Math.PI) + 0.5), 0.5 - tiltedLatitude / Math.PI);
    }

    /**
     * Pixel index of a relative position (0..1) along a side of the given size, kept inside it.
     */
    public static int getAbsolutePosition(double position, int size) {
        final int pixel = (int) Math.floor(position * size);
        return Math.max(0, Math.min(size - 1, pixel));
    }

    private static double wrap(double u) {
        return u - Math.floor(u);
    }
}
