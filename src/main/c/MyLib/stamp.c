/*
 * Sphere geometry for com.calnotor.utils.stamp.StampExpander.
 *
 * Angles follow StampExpander: theta is the longitude (background x = (theta + pi/2) / scale),
 * phi the latitude (background y = (pi/2 - phi) / scale), scale = 2*pi / bgWidth radians a pixel.
 * A stamp lies in the plane tangent to the sphere at its centre, in azimuthal equidistant form: a
 * point at angular distance r and bearing b (from north, towards growing theta) sits at
 * (r sin b, r cos b), as isStampContainCoord reads it back.
 */
#include <jni.h>
#include <math.h>

#define TWO_PI (2.0 * M_PI)

static double normalize0To2Pi(double a) {
    a = fmod(a, TWO_PI);
    return a < 0 ? a + TWO_PI : a;
}

/* True when theta2 lies within the half turn in the positive direction from theta. */
static int isPositiveSide(double theta, double theta2) {
    double t = normalize0To2Pi(theta);
    double t2 = normalize0To2Pi(theta2);
    if (t + M_PI > TWO_PI) {
        double signed_t = normalize0To2Pi(theta + M_PI);
        return (t < t2 && t2 < TWO_PI) || (0 <= t2 && t2 < signed_t);
    }
    return t < t2 && t2 < t + M_PI;
}

/* Central angle between two points of the unit sphere. */
static double distanceOnSphere(double theta1, double phi1, double theta2, double phi2) {
    double inner = cos(phi1) * cos(theta1) * cos(phi2) * cos(theta2)
                 + cos(phi1) * sin(theta1) * cos(phi2) * sin(theta2)
                 + sin(phi1) * sin(phi2);
    if (inner > 1) inner = 1; else if (inner < -1) inner = -1;
    return acos(inner);
}

/* Spherical law of cosines: the angle opposite side a of the triangle with sides a, b, c. */
static double angleOnSphereTriangle(double a, double b, double c) {
    double cosA = (cos(a) - cos(b) * cos(c)) / (sin(b) * sin(c));
    if (cosA > 1) cosA = 1;
    if (cosA < -1) cosA = -1;
    return acos(cosA);
}

JNIEXPORT jboolean JNICALL
Java_com_calnotor_utils_stamp_StampExpander_nativeIsPositiveSide(JNIEnv *env, jobject thiz, jdouble theta, jdouble phi1,
                                                                  jdouble theta2, jdouble phi2) {
    return isPositiveSide(theta, theta2) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL
Java_com_calnotor_utils_stamp_StampExpander_nativeCalcDestinationOnSpherePoints(JNIEnv *env, jobject thiz, jdouble theta1,
                                                                                 jdouble phi1, jdouble theta2, jdouble phi2) {
    return distanceOnSphere(theta1, phi1, theta2, phi2);
}

JNIEXPORT jdouble JNICALL
Java_com_calnotor_utils_stamp_StampExpander_nativeCalcAngleOnSphereTriangle(JNIEnv *env, jobject thiz, jdouble a, jdouble b,
                                                                             jdouble c) {
    return angleOnSphereTriangle(a, b, c);
}

/*
 * Lays a (meshWidth+1) x (meshHeight+1) grid over the stamp's box (stampShapeTheta wide and
 * stampShapePhi high, in radians, centred on the stamp) and projects each vertex onto the
 * background: vertices gets x, y in background pixels, row by row from the stamp's top-left.
 * bound gets left, top, right, bottom of the background pixels the stamp can touch (right and
 * bottom exclusive, as android.graphics.Rect.contains reads them): the whole width where the stamp
 * crosses the 0/2*pi seam or covers a pole, and up to the top or bottom edge over a pole.
 */
JNIEXPORT void JNICALL
Java_com_calnotor_utils_stamp_StampExpander_nativeMakeStampMesh(JNIEnv *env, jobject thiz, jint bgWidth, jint bgHeight,
                                                                jdouble stampCenterTheta, jdouble stampCenterPhi,
                                                                jdouble stampShapeTheta, jdouble stampShapePhi,
                                                                jfloatArray vertices, jint meshWidth, jint meshHeight,
                                                                jintArray bound) {
    const double scale = TWO_PI / bgWidth;
    const int margin = 2;   /* pixels: the box edges bend between the vertices */
    jsize count = vertices != NULL ? (*env)->GetArrayLength(env, vertices) : 0;
    jfloat *v = count > 0 ? (*env)->GetFloatArrayElements(env, vertices, NULL) : NULL;
    int cols = meshWidth > 0 ? meshWidth : 1;
    int rows = meshHeight > 0 ? meshHeight : 1;
    double sinC = sin(stampCenterPhi), cosC = cos(stampCenterPhi);
    double minX = INFINITY, maxX = -INFINITY, minY = INFINITY, maxY = -INFINITY;
    double prevX = 0;
    int seam = 0;

    for (int j = 0; j <= rows; j++) {
        double ly = stampShapePhi / 2 - stampShapePhi * j / rows;
        for (int i = 0; i <= cols; i++) {
            double lx = -stampShapeTheta / 2 + stampShapeTheta * i / cols;
            double r = sqrt(lx * lx + ly * ly);
            double b = atan2(lx, ly);
            /* destination from the centre at distance r and bearing b */
            double sinP = sinC * cos(r) + cosC * sin(r) * cos(b);
            if (sinP > 1) sinP = 1; else if (sinP < -1) sinP = -1;
            double phi = asin(sinP);
            double theta = stampCenterTheta + atan2(sin(b) * sin(r) * cosC, cos(r) - sinC * sinP);
            double x = normalize0To2Pi(theta + M_PI / 2) / scale;
            double y = (M_PI / 2 - phi) / scale;
            if (i > 0 && fabs(x - prevX) > bgWidth / 2.0) seam = 1;
            prevX = x;
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
            if (v != NULL && i <= meshWidth && j <= meshHeight) {
                jsize k = 2 * (j * (meshWidth + 1) + i);
                if (k + 1 < count) {
                    v[k] = (jfloat)x;
                    v[k + 1] = (jfloat)y;
                }
            }
        }
    }
    if (v != NULL) (*env)->ReleaseFloatArrayElements(env, vertices, v, 0);

    /* the poles sit at bearing 0 (north) or pi (south) from the centre */
    double toNorth = M_PI / 2 - stampCenterPhi, toSouth = M_PI / 2 + stampCenterPhi;
    int north = toNorth < stampShapePhi / 2 && stampShapeTheta > 0;
    int south = toSouth < stampShapePhi / 2 && stampShapeTheta > 0;
    if (north) minY = 0;
    if (south) maxY = bgHeight;
    if (seam || north || south) {
        minX = 0;
        maxX = bgWidth;
    }
    jint box[4];
    box[0] = (jint)fmax(0, floor(minX) - margin);
    box[1] = (jint)fmax(0, floor(minY) - margin);
    box[2] = (jint)fmin(bgWidth, ceil(maxX) + margin + 1);
    box[3] = (jint)fmin(bgHeight, ceil(maxY) + margin + 1);
    if (bound != NULL && (*env)->GetArrayLength(env, bound) >= 4) {
        (*env)->SetIntArrayRegion(env, bound, 0, 4, box);
    }
}
