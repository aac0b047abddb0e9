/*
 * audio_resampler: converts 16-bit mono PCM from one sample rate to another for the video join
 * (com.pelvilia.audioresampler.AudioResampler.nativeProcess).
 *
 * Each call converts one decoded buffer on its own. The output has round(n * out / in) samples.
 * Every output sample is a band-limited interpolation of the input: a Hann-windowed sinc whose
 * cut-off is the lower of the two Nyquist frequencies, so down-sampling does not alias. Input
 * samples beyond either end of the buffer are taken as the nearest edge sample.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define HALF_TAPS 16

static double sinc(double x) {
    if (fabs(x) < 1e-9) return 1.0;
    return sin(M_PI * x) / (M_PI * x);
}

static void resample(const jshort *in, jsize inCount, jshort *out, jsize outCount, int inRate, int outRate) {
    const double step = (double)inRate / outRate;      /* input samples per output sample */
    const double cutoff = outRate < inRate ? (double)outRate / inRate : 1.0;
    const double reach = HALF_TAPS / cutoff;            /* half width of the kernel in input samples */
    for (jsize o = 0; o < outCount; o++) {
        double pos = o * step;
        long first = (long)ceil(pos - reach);
        long last = (long)floor(pos + reach);
        double sum = 0.0, weights = 0.0;
        for (long i = first; i <= last; i++) {
            double d = i - pos;
            double w = cutoff * sinc(d * cutoff) * (0.5 + 0.5 * cos(M_PI * d / reach));
            long k = i < 0 ? 0 : (i >= inCount ? inCount - 1 : i);
            sum += w * in[k];
            weights += w;
        }
        double v = weights != 0.0 ? sum / weights : 0.0;
        v = floor(v + 0.5);
        if (v > 32767.0) v = 32767.0;
        if (v < -32768.0) v = -32768.0;
        out[o] = (jshort)v;
    }
}

JNIEXPORT jshortArray JNICALL
Java_com_pelvilia_audioresampler_AudioResampler_nativeProcess(JNIEnv *env, jclass clazz, jint inputSampleRate,
                                                              jint outputSampleRate, jshortArray inputSamples) {
    if (inputSampleRate <= 0 || outputSampleRate <= 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "sample rate must be positive");
        return NULL;
    }
    jsize inCount = (*env)->GetArrayLength(env, inputSamples);
    jsize outCount = (jsize)(((int64_t)inCount * outputSampleRate + inputSampleRate / 2) / inputSampleRate);
    jshortArray result = (*env)->NewShortArray(env, outCount);
    if (result == NULL || outCount == 0) return result;

    jshort *in = (*env)->GetShortArrayElements(env, inputSamples, NULL);
    jshort *out = malloc(sizeof(jshort) * (size_t)outCount);
    if (in == NULL || out == NULL) {
        if (in != NULL) (*env)->ReleaseShortArrayElements(env, inputSamples, in, JNI_ABORT);
        free(out);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "audio_resampler");
        return NULL;
    }
    if (inputSampleRate == outputSampleRate) {
        for (jsize i = 0; i < outCount; i++) out[i] = in[i];
    } else {
        resample(in, inCount, out, outCount, inputSampleRate, outputSampleRate);
    }
    (*env)->ReleaseShortArrayElements(env, inputSamples, in, JNI_ABORT);
    (*env)->SetShortArrayRegion(env, result, 0, outCount, out);
    free(out);
    return result;
}
