/*
 * Maps a window pixel to a point on a sphere seen through a perspective camera, undoes the tilt
 * rotations, and turns sphere points into texture coordinates.
 */
package api.ricoh.sv_image_editor.blur;

import api.ricoh.sv_glcore.util.Matrix3;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;

public class CoordinatesConverter {

    /**
     * The pixel becomes a coordinate from -1 to 1 (x = 0 gives -1, x = width gives 1, and y is
     * flipped). The view ray is solved against a sphere of the given radius, taking the root with
     * the minus square root; if the ray misses, b - 4c is negative and the result is NaN. The
     * inverse X, Y and Z tilt rotations are then applied in that order.
     */
    public static Vector3 toXYZCoordinatesOnSphere(int x, int y, Vector2 windowSize, float cameraAngle, float cameraZ, float radius, Vector3 tilt) {
        final Vector2 displacedPoint = new Vector2(
                x / (windowSize.getX() / 2.0) - 1.0,
                -(y / (windowSize.getY() / 2.0) - 1.0));
        final double r = 1.0 / Math.tan(Math.toRadians(cameraAngle) / 2.0);
        final double r0 = r / Math.abs(windowSize.getX() / windowSize.getY());
        final double a = Math.pow(displacedPoint.getX() / r0, 2.0) + Math.pow(displacedPoint.getY() / r, 2.0);
        final double b = Math.pow(2.0 * cameraZ * a, 2.0);
        final double c = (a + 1.0)
                * (Math.pow(displacedPoint.getX() / r0, 2.0) * Math.pow(cameraZ, 2.0)
                + Math.pow(displacedPoint.getY() / r, 2.0) * Math.pow(cameraZ, 2.0) - Math.pow(radius, 2.0));
        final double sphereZ = (-2.0 * cameraZ * a - Math.sqrt(b - 4.0 * c)) / (2.0 * (a + 1.0));

        Vector3 vec = new Vector3(
                -displacedPoint.getX() * (sphereZ + cameraZ) / r0,
                -displacedPoint.getY() * (sphereZ + cameraZ) / r,
                sphereZ);

        vec = Matrix3.makeXRotation(-tilt.getX()).transpose().multi(vec);
        vec = Matrix3.makeYRotation(-tilt.getY()).transpose().multi(vec);
        vec = Matrix3.makeZRotation(-tilt.getZ()).transpose().multi(vec);
        return vec;
    }

    /**
     * u = 1 - longitude / 2pi, wrapped when above 1, and v = (latitude + pi/2) / pi. Example: a
     * longitude of -pi/2 gives 1.25, which wraps to 0.25.
     */
    public static Vector2 toTexelPoint(Vector3 point, double sphereRadius) {
        Vector3 pointOnEarth = toSphericalPolarCordinates(point,
                sphereRadius);

        double u = (1 - (pointOnEarth.getZ() / (2.0 * Math.PI)));
        double v = (pointOnEarth.getY() + (Math.PI / 2.0)) / Math.PI;

        if (u > 1.0) u = u - 1.0;
        return new Vector2(u, v);
    }

    /**
     * Returns (radius, asin(y / radius), -atan2(z, x)), that is, radius, latitude and longitude.
     */
    public static Vector3 toSphericalPolarCordinates(Vector3 vector, double radius) {
        final double angleX = Math.asin(vector.getY()
                / radius);
        final double angleZ = -Math.atan2(vector.getZ(),
                vector.getX());
        return new Vector3(radius, angleX, angleZ);
    }
}
