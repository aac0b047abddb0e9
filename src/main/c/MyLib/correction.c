/*
 * com.calnotor.filter.AbstractFilter.nativeDoImageCorrection: the photo editor's image correction
 * applied to one packed ARGB pixel (the filters call it pixel by pixel when saving). The values
 * come from ImageCorrectionItems, each at its default leaving the pixel as it is:
 * exposure (-1.2..1.2, 0) scales by 2^exposure; brightness (-0.3..0.3, 0) adds; contrast
 * (0.7..2, 1) stretches about mid grey; shadow (0..1, 0) lifts the dark tones and highlight
 * (0..1, 1) pulls down the bright ones, each weighted by the pixel's luminance; saturation
 * (0.3..1.7, 1) scales the distance from the luminance; temperature (the draw temperature,
 * -0.48..0.42, 0) warms (positive: more red, less blue) or cools. Alpha is kept.
 */
#include <jni.h>
#include <math.h>

static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

JNIEXPORT jint JNICALL
Java_com_calnotor_filter_AbstractFilter_nativeDoImageCorrection(JNIEnv *env, jobject thiz, jint color, jdouble highlight,
                                                                 jdouble shadow, jdouble brightness, jdouble contrast,
                                                                 jdouble saturation, jdouble exposure, jdouble temperature) {
    double c[3] = { ((color >> 16) & 0xff) / 255.0, ((color >> 8) & 0xff) / 255.0, (color & 0xff) / 255.0 };
    double gain = pow(2.0, exposure);
    for (int i = 0; i < 3; i++) c[i] = (c[i] * gain + brightness - 0.5) * contrast + 0.5;

    double lum = clamp01(0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]);
    double lift = shadow * 0.5 * (1 - lum) * (1 - lum);
    double pull = (1 - highlight) * 0.5 * lum * lum;
    for (int i = 0; i < 3; i++) c[i] += lift - pull;

    lum = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2];
    for (int i = 0; i < 3; i++) c[i] = lum + (c[i] - lum) * saturation;

    c[0] += temperature * 0.25;
    c[2] -= temperature * 0.25;

    unsigned int out = (unsigned int)color & 0xff000000u;
    for (int i = 0; i < 3; i++) out |= (unsigned int)lround(clamp01(c[i]) * 255.0) << (16 - 8 * i);
    return (jint)out;
}
