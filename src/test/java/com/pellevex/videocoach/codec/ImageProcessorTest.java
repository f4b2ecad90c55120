/*
 * Checks the three NV21 converters on one 4x2 frame, with the row-flip flag off and on. Each
 * converter works in place and returns 0. Input too short for the frame is refused with a nonzero
 * result, and none of its bytes change.
 */
package com.pellevex.videocoach.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    /** A 4x2 NV21 frame: the Y rows, then one row of V,U pairs. */
    private static byte[] frame() {
        return new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 11, 21, 12, 22 };
    }

    /**
     * form 0 is YUV420 planar, 1 is semi-planar and 2 is black and white. The array is overwritten
     * in place and returned.
     */
    private static byte[] converted(int form, boolean flip, boolean mirror) {
        byte[] data = frame();
        int result = form == 0 ? ImageProcessor.convertNV21toYUV420Planar(data, 4, 2, flip)
                : form == 1 ? ImageProcessor.convertNV21toYUV420SemiPlanar(data, 4, 2, flip, mirror)
                : ImageProcessor.convertNV21toBW(data, 4, 2, flip);
        org.junit.Assert.assertEquals(0, result);
        return data;
    }

    @Test
    public void convertsEachForm() {
        // Planar writes U then V, so the pairs (V 11, U 21) and (V 12, U 22) become 21, 22, 11,
        // 12. Semi-planar with its last flag true swaps each pair to U,V, and with it false leaves
        // the frame unchanged. Black and white keeps Y and sets every chroma byte to -128, which
        // is 128 unsigned.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 11, 12 }, converted(0, false, false));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 21, 11, 22, 12 }, converted(1, false, true));
        assertArrayEquals(frame(), converted(1, false, false));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, -128, -128, -128, -128 }, converted(2, false, false));
    }

    @Test
    public void firstFlagMirrorsEachRow() {
        // Each row is reversed, so 1, 2, 3, 4 becomes 4, 3, 2, 1. The two chroma pairs trade
        // places, and each form then lays them out as above.
        assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5, 22, 21, 12, 11 }, converted(0, true, false));
        assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5, 22, 12, 21, 11 }, converted(1, true, true));
        assertArrayEquals(new byte[] { 4, 3, 2, 1, 8, 7, 6, 5, -128, -128, -128, -128 }, converted(2, true, false));
    }

    @Test
    public void shortDataIsRefusedAndLeftAlone() {
        // Eleven bytes, one short of the 4 * 2 * 3 / 2 = 12 that a 4x2 NV21 frame needs.
        byte[] data = java.util.Arrays.copyOf(frame(), 11);
        byte[] copy = data.clone();
        assertNotEquals(0, ImageProcessor.convertNV21toYUV420Planar(data, 4, 2, false));
        assertNotEquals(0, ImageProcessor.convertNV21toYUV420SemiPlanar(data, 4, 2, false, true));
        assertNotEquals(0, ImageProcessor.convertNV21toBW(data, 4, 2, false));
        assertArrayEquals(copy, data);
    }
}
