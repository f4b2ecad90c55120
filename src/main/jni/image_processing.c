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

/* Gets the array elements if the frame fits, else NULL. */
static jbyte *lock_frame(JNIEnv *env, jbyteArray data, jint width, jint height)
{
    if (data == NULL || width <= 0 || height <= 0 || (width & 1) || (height & 1))
        return NULL;
    if ((long long) (*env)->GetArrayLength(env, data) < (long long) width * height * 3 / 2)
        return NULL;
    return (*env)->GetByteArrayElements(env, data, NULL);
}

/* Mirrors each row of the Y plane in place. */
static void mirror_luma(jbyte *y, int width, int height)
{
    int row, i;
    for (row = 0; row < height; row++) {
        jbyte *p = y + (size_t) row * width;
        for (i = 0; i < width / 2; i++) {
            jbyte t = p[i];
            p[i] = p[width - 1 - i];
            p[width - 1 - i] = t;
        }
    }
}

JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toYUV420Planar(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flipped)
{
    size_t frame = (size_t) width * height, quarter = frame / 4;
    int cw = width / 2, ch = height / 2, row, i;
    jbyte *yuv = lock_frame(env, data, width, height), *chroma, *scratch;
    if (yuv == NULL)
        return -1;
    scratch = malloc(frame / 2);
    if (scratch == NULL) {
        (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
        return -2;
    }
    chroma = yuv + frame;
    memcpy(scratch, chroma, frame / 2);
    /* I420: U plane (w/2 * h/2) then V plane, from the V,U pairs. */
    for (row = 0; row < ch; row++) {
        for (i = 0; i < cw; i++) {
            int src = row * cw + (flipped ? cw - 1 - i : i);
            chroma[row * cw + i] = scratch[2 * src + 1];
            chroma[quarter + row * cw + i] = scratch[2 * src];
        }
    }
    if (flipped)
        mirror_luma(yuv, width, height);
    free(scratch);
    (*env)->ReleaseByteArrayElements(env, data, yuv, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toYUV420SemiPlanar(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flipped,
        jboolean mirror)
{
    size_t frame = (size_t) width * height;
    int cw = width / 2, ch = height / 2, row, i;
    jbyte *yuv = lock_frame(env, data, width, height), *chroma, *scratch;
    if (yuv == NULL)
        return -1;
    scratch = malloc(frame / 2);
    if (scratch == NULL) {
        (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
        return -2;
    }
    chroma = yuv + frame;
    memcpy(scratch, chroma, frame / 2);
    /* mirror swaps each chroma pair: true gives NV12 (U,V), false keeps NV21's V,U order. */
    for (row = 0; row < ch; row++) {
        for (i = 0; i < cw; i++) {
            int src = 2 * (row * cw + (flipped ? cw - 1 - i : i)), dst = 2 * (row * cw + i);
            chroma[dst] = scratch[mirror ? src + 1 : src];
            chroma[dst + 1] = scratch[mirror ? src : src + 1];
        }
    }
    if (flipped)
        mirror_luma(yuv, width, height);
    free(scratch);
    (*env)->ReleaseByteArrayElements(env, data, yuv, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pellevex_videocoach_codec_ImageProcessor_convertNV21toBW(
        JNIEnv *env, jclass clazz, jbyteArray data, jint width, jint height, jboolean flip)
{
    size_t frame = (size_t) width * height;
    jbyte *yuv = lock_frame(env, data, width, height);
    if (yuv == NULL)
        return -1;
    /* Grey: the Y plane stays, every chroma byte becomes 128. */
    memset(yuv + frame, 128, frame / 2);
    if (flip)
        mirror_luma(yuv, width, height);
    (*env)->ReleaseByteArrayElements(env, data, yuv, 0);
    return 0;
}
