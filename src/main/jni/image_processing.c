/*
 * Native part of ImageProcessor: converts an NV21 camera preview frame in place into the
 * encoder's input layout. NV21 is a Y plane (w*h) followed by interleaved V,U pairs (w*h/2).
 * Each function returns 0 on success; on bad sizes or a too short array it returns non-zero
 * and leaves the data untouched. The first flag mirrors every row horizontally (Y rows and
 * chroma rows, a chroma pair moving as one).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

enum layout { PLANAR, SEMI_PLANAR_UV, SEMI_PLANAR_VU, GREY };

static jint convert(JNIEnv *env, jbyteArray data, jint width, jint height, jboolean flipped,
        enum layout layout)
{
    size_t frame, quarter;
    int cw = width / 2, ch = height / 2, row, i;
    jbyte *yuv, *chroma, *scratch;

    if (data == NULL || width <= 0 || height <= 0 || (width & 1) || (height & 1))
        return -1;
    if ((long long) (*env)->GetArrayLength(env, data) < (long long) width * height * 3 / 2)
        return -1;
    frame = (size_t) width * height;
    quarter = frame / 4;
    scratch = malloc(frame / 2);
    if (scratch == NULL)
        return -2;
    yuv = (*env)->GetByteArrayElements(env, data, NULL);
    if (yuv == NULL) {
        free(scratch);
        return -2;
    }
    chroma = yuv + frame;
    memcpy(scratch, chroma, frame / 2);
    for (row = 0; row < ch; row++) {
        for (i = 0; i < cw; i++) {
            /* the V,U pair that lands at column i of this chroma row */
            size_t src = 2 * ((size_t) row * cw + (flipped ? cw - 1 - i : i));
            size_t dst = (size_t) row * cw + i;
            switch (layout) {
            case PLANAR:            /* I420: the U plane, then the V plane */
                chroma[dst] = scratch[src + 1];
                chroma[quarter + dst] = scratch[src];
                break;
            case SEMI_PLANAR_UV:    /* NV12: U,V pairs */
                chroma[2 * dst] = scratch[src + 1];
                chroma[2 * dst + 1] = scratch[src];
                break;
            case SEMI_PLANAR_VU:    /* NV21's own V,U order */
                chroma[2 * dst] = scratch[src];
                chroma[2 * dst + 1] = scratch[src + 1];
                break;
            case GREY:
                chroma[2 * dst] = chroma[2 * dst + 1] = (jbyte) 128;
                break;
            }
        }
    }
    if (flipped) {
        for (row = 0; row < height; row++) {
            jbyte *p = yuv + (size_t) row * width;
            for (i = 0; i < width / 2; i++) {
                jbyte t = p[i];
                p[i] = p[width - 1 - i];
                p[width - 1 - i] = t;
            }
        }
    }
    free(scratch);
    (*env)->ReleaseByteArrayElements(env, data, yuv, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toYUV420Planar(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flipped)
{
    return convert(env, data, width, height, flipped, PLANAR);
}

/* mirror swaps each chroma pair: true gives NV12 (U,V), false keeps NV21's V,U order. */
JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toYUV420SemiPlanar(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flipped,
        jboolean mirror)
{
    return convert(env, data, width, height, flipped, mirror ? SEMI_PLANAR_UV : SEMI_PLANAR_VU);
}

/* Grey: the Y plane stays, every chroma byte becomes 128. */
JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toBW(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flip)
{
    return convert(env, data, width, height, flip, GREY);
}
