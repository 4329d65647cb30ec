/* The native half of LiveSpec: the spectrum and waveform columns of the wallpaper's bitmap. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define NCOL 256

static int n;                          /* FFT size */
static float *win, *hist, *re, *im;    /* one block: window, last n samples, FFT work arrays */
static float wsum;                     /* sum of the window, for 0 dB at a full-scale sine */
static float dbmin = -70, dbmax = 10;
static jint palette[NCOL];

/* 16-bit little-endian sample i of the recorder's buffer */
static float sample(const unsigned char *b, int i) {
    return (short) (b[2 * i] | b[2 * i + 1] << 8);
}

/* The palette's colour for a level in dB: black at or below dbmin, the last colour at or above dbmax. */
static jint colour(float db) {
    int i = (int) ((db - dbmin) / (dbmax - dbmin) * (NCOL - 1));
    return palette[i < 0 ? 0 : i > NCOL - 1 ? NCOL - 1 : i];
}

static void fft(void) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j |= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double a = -2 * M_PI / len;
        for (int k = 0; k < len / 2; k++) {
            float c = cos(a * k), s = sin(a * k);   /* one twiddle for every block of this stage */
            for (int i = 0; i < n; i += len) {
                int p = i + k, q = p + len / 2;
                float tr = re[q] * c - im[q] * s, ti = re[q] * s + im[q] * c;
                re[q] = re[p] - tr; im[q] = im[p] - ti;
                re[p] += tr; im[p] += ti;
            }
        }
    }
}

JNIEXPORT void JNICALL Java_vellatec_net_livespec_LiveSpec_InitSpec(JNIEnv *env, jobject obj, jint N) {
    n = N;
    win = realloc(win, 4 * n * sizeof(float));
    hist = win + n; re = hist + n; im = re + n;
    memset(hist, 0, n * sizeof(float));
    wsum = 0;
    for (int i = 0; i < n; i++)
        wsum += win[i] = 0.5 - 0.5 * cos(2 * M_PI * i / n);   /* Hann */
}

JNIEXPORT void JNICALL Java_vellatec_net_livespec_LiveSpec_ExitSpec(JNIEnv *env, jobject obj) {
    free(win);
    win = NULL;
}

/* Only the built-in palette (amp null, ColorMode 0): black through blue, red and yellow to white. */
JNIEXPORT void JNICALL Java_vellatec_net_livespec_LiveSpec_SetAmpConv(JNIEnv *env, jobject obj, jintArray amp,
        jint ncol, jint maxamp, jfloat db_min, jfloat db_max, jint ColorMode) {
    dbmin = db_min;
    dbmax = db_max;
    for (int i = 0; i < NCOL; i++) {
        float t = 4.0f * i / (NCOL - 1);
        int r = t < 1 ? 0 : t < 2 ? (t - 1) * 255 : 255;
        int g = t < 2 ? 0 : t < 3 ? (t - 2) * 255 : 255;
        int b = t < 1 ? t * 255 : t < 2 ? (2 - t) * 255 : t < 3 ? 0 : (t - 3) * 255;
        palette[i] = 0xff000000 | r << 16 | g << 8 | b;
    }
}

JNIEXPORT void JNICALL Java_vellatec_net_livespec_LiveSpec_DoSpec(JNIEnv *env, jobject obj, jobject bbuf,
        jintArray amp_col, jint len, jint iMode, jint Ampd, jfloat lowfreq, jfloat highfreq, jint RealOut, jint PD) {
    const unsigned char *b = (*env)->GetDirectBufferAddress(env, bbuf);
    if (win == NULL || b == NULL)
        return;
    memmove(hist, hist + len, (n - len) * sizeof(float));
    for (int i = 0; i < len; i++)
        hist[n - len + i] = sample(b, i);
    for (int i = 0; i < n; i++) {
        re[i] = hist[i] * win[i];
        im[i] = 0;
    }
    fft();
    /* A full-scale sine's peak is 32768 * wsum / 2. */
    float full = 32768.0f * wsum / 2, lo = lowfreq * n / 2, span = (highfreq - lowfreq) * n / 2;
    jint *col = (*env)->GetIntArrayElements(env, amp_col, NULL);
    for (int j = 0; j < Ampd; j++) {
        int r = Ampd - 1 - j;       /* entry 0 is the top of the column, the highest frequency */
        int k0 = lo + span * r / Ampd, k1 = lo + span * (r + 1) / Ampd;
        float p = 0;
        for (int k = k0; k < k1 || k == k0; k++)
            if (k <= n / 2 && re[k] * re[k] + im[k] * im[k] > p)
                p = re[k] * re[k] + im[k] * im[k];
        col[j] = colour(10 * log10f(p / (full * full) + 1e-20f));
    }
    (*env)->ReleaseIntArrayElements(env, amp_col, col, 0);
}

JNIEXPORT void JNICALL Java_vellatec_net_livespec_LiveSpec_DoWav(JNIEnv *env, jobject obj, jobject bbuf,
        jintArray amp_col, jint len, jint Ampd, jint iShift, jint ColMode) {
    const unsigned char *b = (*env)->GetDirectBufferAddress(env, bbuf);
    int lo = 32767, hi = -32768;
    for (int i = 0; i < len; i++) {
        int v = sample(b, i);
        v = iShift >= 0 ? v * (1 << iShift) : v >> -iShift;
        v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
        if (v < lo) lo = v;
        if (v > hi) hi = v;
    }
    /* +32767 maps to row 0, -32768 to the last row, 0 to the middle */
    int top = (32767 - hi) * (Ampd - 1) / 65535, bottom = (32767 - lo) * (Ampd - 1) / 65535;
    jint *col = (*env)->GetIntArrayElements(env, amp_col, NULL);
    for (int j = 0; j < Ampd; j++)
        col[j] = j >= top && j <= bottom ? 0xff40ff40 : 0xff000000;
    (*env)->ReleaseIntArrayElements(env, amp_col, col, 0);
}
