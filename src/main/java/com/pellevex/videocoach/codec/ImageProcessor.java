/*
 * Declares native NV21 conversion routines, backed by the image_processing library loaded when the
 * class initializes; each takes frame bytes and dimensions and returns an int.
 */
package com.pellevex.videocoach.codec;

public class ImageProcessor {

    public static native int convertNV21toYUV420Planar(byte[] data, int width, int height, boolean flipped);

    public static native int convertNV21toYUV420SemiPlanar(byte[] data, int width, int height, boolean flipped, boolean mirror);

    public static native int convertNV21toBW(byte[] data, int width, int height, boolean flip);
    
    static {
        System.loadLibrary("image_processing");
    }
}
