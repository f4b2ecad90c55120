/*
 * Builds VideoActivity with one back camera and exercises the zoom and drawing tools, entering
 * each through onToolModeChanged (1 for zoom, 0 and 2 as used below). The zoom tests step the zoom
 * with onZoomStep, drag on a decoder view, and read that view's transform matrix for scale and x
 * translation; the zoom_sync preference decides whether the second view follows. The drawing test
 * draws on the overlay and counts its shapes across tool switches and an eraser touch.
 */
package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.drawing.OverlayDrawing;
import com.pellevex.videocoach.views.DecoderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tools are behind the option and licence checks, which stay in force: the tests begin with
 * the call that ControlFrameLayout makes after its check, onToolModeChanged.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Before
    public void backCamera() {
        // A CameraInfo left at its defaults has facing CAMERA_FACING_BACK, so the activity has one
        // back camera.
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
    }

    private static void touch(View view, int action, float x, float y) {
        // Every event uses down time 0 and no meta state; it is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String prompt(VideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static float translationX(View view) {
        return transform(view)[Matrix.MTRANS_X];
    }

    private static float[] transform(View view) {
        float[] values = new float[9];
        ((DecoderView) view).getTransform(new Matrix()).getValues(values);
        return values;
    }

    /**
     * The first view's x translation after zooming but before the drag, set by zoomed() for the
     * assertions that follow.
     */
    private float before;
    /** How far a 160 px wide view zoomed 1/0.97^10 times may move each way. */
    private final float edge = 160 * (float) (Math.pow(1 / 0.97, 10) - 1) / 2;

    /** Ten zoom steps on the first view, then a drag of 30 px to the right on it, past its edge. */
    private VideoActivity zoomed(boolean sync) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_zoom_sync), sync).commit();
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        // Mode 1 is zoom; the prompt must read 1.0x before any step.
        activity.onToolModeChanged(1);
        assertEquals("Zoom: 1.0x", prompt(activity, R.id.delayPrompt1));
        for (int i = 0; i < 10; i++)
            activity.onZoomStep(0, true);
        before = translationX(activity.findViewById(R.id.decoder1));
        View view = activity.findViewById(R.id.decoder1);
        touch(view, MotionEvent.ACTION_DOWN, 200, 100);
        // The first move is at the down point, so the whole 30 px comes from the second move.
        touch(view, MotionEvent.ACTION_MOVE, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 230, 100);
        touch(view, MotionEvent.ACTION_UP, 230, 100);
        return activity;
    }

    @Test
    public void zoomAndPanOneView() {
        VideoActivity activity = zoomed(false);
        // A zoom of 1.356 shows as 1.4x; without sync, the second view stays at 1.0x with no
        // translation.
        assertEquals("Zoom: 1.4x", prompt(activity, R.id.delayPrompt1));
        assertEquals("Zoom: 1.0x", prompt(activity, R.id.delayPrompt2));
        assertEquals(0, translationX(activity.findViewById(R.id.decoder2)), 0);
        // The drag stops at the edge, so the view moves by edge and not by the full 30 px.
        assertEquals(before + edge, translationX(activity.findViewById(R.id.decoder1)), 0.01);
        // zooming out to 1 pulls the view back to its place
        for (int i = 0; i < 20; i++)
            activity.onZoomStep(0, false);
        // Twenty steps out is more than the ten taken in, so the zoom bottoms out at 1 and the
        // translation returns to 0.
        assertEquals("Zoom: 1.0x", prompt(activity, R.id.delayPrompt1));
        assertEquals(0, translationX(activity.findViewById(R.id.decoder1)), 0.01);
        // the view's scale stops with the zoom at 5 and at 1
        for (int i = 0; i < 60; i++)
            activity.onZoomStep(0, true);
        // Sixty steps in would be about 6.2x, so reaching exactly 5 shows the cap; sixty steps out
        // then stop at 1.
        assertEquals("Zoom: 5.0x", prompt(activity, R.id.delayPrompt1));
        assertEquals(5, transform(activity.findViewById(R.id.decoder1))[Matrix.MSCALE_X], 0.001);
        for (int i = 0; i < 60; i++)
            activity.onZoomStep(0, false);
        assertEquals(1, transform(activity.findViewById(R.id.decoder1))[Matrix.MSCALE_X], 0.001);
    }

    @Test
    public void zoomSyncZoomsAndPansAllViews() {
        VideoActivity activity = zoomed(true);
        // With sync on, the second view shows the same zoom and receives the same clamped pan as
        // the first.
        assertEquals("Zoom: 1.4x", prompt(activity, R.id.delayPrompt2));
        assertEquals(before + edge, translationX(activity.findViewById(R.id.decoder1)), 0.01);
        assertEquals(before + edge, translationX(activity.findViewById(R.id.decoder2)), 0.01);
    }

    @Test
    public void drawAShapeThenEraseIt() {
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        // Mode 2 shows the palette and hides the delay prompt.
        activity.onToolModeChanged(2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delayPrompt1).getVisibility());
        OverlayDrawing overlay = (OverlayDrawing) activity.findViewById(R.id.overlay);
        activity.findViewById(R.id.drawing_tool_oval).performClick();
        activity.findViewById(R.id.drawing_tool_color_blue).performClick();
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 150, 130);
        // This drag spans 100..200 by 100..160, and its shape is kept.
        touch(overlay, MotionEvent.ACTION_UP, 200, 160);
        // a tap is too small to keep
        touch(overlay, MotionEvent.ACTION_DOWN, 300, 100);
        // A 2 px by 2 px press is below the size needed to keep a shape, so only the oval counts.
        touch(overlay, MotionEvent.ACTION_UP, 302, 102);
        assertEquals(1, overlay.getShapes().size());
        assertTrue(overlay.getShapes().get(0) instanceof com.pellevex.videocoach.drawing.OvalShape);
        // The colour is read from the shape's private paint field by reflection.
        assertEquals(android.graphics.Color.BLUE, ((android.graphics.Paint) org.robolectric.util.ReflectionHelpers
                .getField(overlay.getShapes().get(0), "paint")).getColor());

        // the shapes stay while the tools are switched
        activity.onToolModeChanged(0);
        assertEquals(View.GONE, activity.findViewById(R.id.palette).getVisibility());
        // Mode 0 hides the palette, and coming back to mode 2 finds the oval still there.
        activity.onToolModeChanged(2);
        assertEquals(1, overlay.getShapes().size());

        activity.findViewById(R.id.drawing_tool_eraser).performClick();
        // With the eraser, a single down at 150,105, inside the oval's box, removes it.
        touch(overlay, MotionEvent.ACTION_DOWN, 150, 105);
        assertEquals(0, overlay.getShapes().size());
    }
}
