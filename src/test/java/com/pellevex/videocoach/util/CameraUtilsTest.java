/*
 * Tests CameraUtils against cameras and parameters registered through Robolectric's ShadowCamera.
 * It covers the display orientation for each facing and screen rotation, and the frame-rate choice
 * from fps ranges and a rate list. It also covers the preview size chosen or listed once an AVC
 * encoder is registered, and the facings present. The helpers addCamera and parameters register
 * camera info before Camera.open, and parameters sets one raw key so each case holds exactly the
 * list it needs.
 */
package com.pellevex.videocoach.util;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;

import com.pellevex.videocoach.codec.CircularEncoderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Registers camera id with a facing and a sensor orientation in degrees; it must run before
     * CameraUtils or Camera.open looks for that camera.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Camera.Parameters parameters(String key, String value) {
        // Registers back camera 0 at 90 degrees so Camera.open(0) has a camera whose parameters
        // can be edited.
        addCamera(0, BACK, 90);
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set(key, value);
        return parameters;
    }

    @Test
    public void displayOrientationOfBackAndFrontCameraAtEachRotation() {
        addCamera(0, BACK, 0);
        addCamera(1, FRONT, 270);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Rows are facing (back at 0 degrees, front at 270) and columns are rotation 0..3. For
        // example, back at rotation 1 gives 270, front at rotation 0 gives 90, and front at
        // rotation 1 gives 0.
        int[][] expected = { { 0, 270, 180, 90 }, { 90, 0, 270, 180 } };
        for (int facing = 0; facing < 2; facing++) {
            // The loop index serves as the facing constant, since CAMERA_FACING_BACK is 0 and
            // CAMERA_FACING_FRONT is 1.
            CameraUtils.openCamera(facing).release();
            for (int rotation = 0; rotation < 4; rotation++) {
                shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
                assertEquals("facing " + facing + " rotation " + rotation, expected[facing][rotation],
                        CameraUtils.getCameraDisplayOrientation(activity));
            }
        }
    }

    @Test
    public void frameRateChoice() {
        String ranges = "preview-fps-range-values";
        int[] range = new int[2];
        // A fixed range at the rate
        Camera.Parameters parameters = parameters(ranges, "(15000,15000),(10000,30000),(30000,30000)");
        assertEquals(30000, CameraUtils.chooseFrameRate(parameters, 30000));
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 30000, 30000 }, range);
        // The frame-rate list comes before a range containing the rate
        parameters = parameters(ranges, "(10000,30000)");
        // The current range is fixed at 15000 and the rate list holds 15 and 24. Asking for 24000
        // is expected to set the preview rate to 24 and leave the range at 15000,15000.
        parameters.set("preview-fps-range", "15000,15000");
        parameters.set("preview-frame-rate-values", "15,24");
        assertEquals(24000, CameraUtils.chooseFrameRate(parameters, 24000));
        assertEquals(24, parameters.getPreviewFrameRate());
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 15000, 15000 }, range);
        // Else a range containing it
        parameters.set("preview-frame-rate-values", "15,30");
        assertEquals(24000, CameraUtils.chooseFrameRate(parameters, 24000));
        parameters.getPreviewFpsRange(range);
        assertArrayEquals(new int[] { 10000, 30000 }, range);
        // Else the current range: its rate when fixed, half its maximum when not
        assertEquals(15000, CameraUtils.chooseFrameRate(parameters, 60000));
        parameters.set("preview-fps-range", "24000,24000");
        assertEquals(24000, CameraUtils.chooseFrameRate(parameters, 60000));
    }

    @Test
    public void previewSizeClosestToTheDisplayRatioThatTheEncoderTakes() {
        // An encoder limit of 1280x720 rules out 1920x1080 and 1440x1080 below.
        CircularEncoderTest.addAvcCodec(true, AVCLevel41); // takes sizes up to 1280x720
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setRealWidth(1920);
        shadowOf(display).setRealHeight(1080);
        Camera.Parameters parameters = parameters("preview-size-values",
                "640x480,1280x720,800x480,960x540,1920x1080,1440x1080,320x240");
        // The display is 16:9, and 1280x720 and 960x540 are both 16:9 within the limit; the larger
        // is expected.
        assertEquals("1280x720", CameraUtils.choosePreviewSize(parameters, display));
    }

    @Test
    public void sizesListLargestFirstThatTheEncoderTakes() {
        CircularEncoderTest.addAvcCodec(true, AVCLevel41); // takes sizes up to 1280x720
        addCamera(0, BACK, 90);
        // With no size list set, camera 0's default parameters are expected to yield 640x480 and
        // 320x240.
        assertArrayEquals(new String[] { "640x480", "320x240" },
                CameraUtils.getPreviewSizes(BACK));
        // 1920x1080 is dropped as beyond the encoder's limit, and the rest come back sorted
        // largest first.
        assertArrayEquals(new String[] { "1280x720", "640x480", "320x240" }, CameraUtils.getPreviewSizeList(
                parameters("preview-size-values", "1280x720,320x240,1920x1080,640x480")));
    }

    @Test
    public void facings() {
        addCamera(0, BACK, 90);
        addCamera(1, FRONT, 270);
        // The result holds one entry per facing present; clearCameraInfo between cases drops the
        // cameras registered earlier.
        assertArrayEquals(new int[] { 0, 1 }, CameraUtils.getCameraFacings());
        ShadowCamera.clearCameraInfo();
        addCamera(0, BACK, 90);
        assertArrayEquals(new int[] { 0 }, CameraUtils.getCameraFacings());
        ShadowCamera.clearCameraInfo();
        addCamera(0, FRONT, 270);
        // A lone front camera at id 0 still gives 1, because the list holds facings, not camera
        // ids.
        assertArrayEquals(new int[] { 1 }, CameraUtils.getCameraFacings());
    }
}
