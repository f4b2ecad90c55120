/*
 * Drives VideoActivity against an in-process WifiCamera and checks four things: pausing, looping
 * replay and seeking by drag, a delayed view that outruns the ring buffer, and saving to MP4.
 * start() stores the Wi-Fi camera choice before the activity is built, hands the first decoder
 * view a surface, waits for its decoder, then takes the activity's ring buffer by reflection. Each
 * test compares the first decoder's frame index against that buffer's presentation times. run()
 * advances the main looper's clock by hand while the decoder thread runs in real time, so checks
 * poll with await() instead of relying on fixed sleeps.
 */
package com.pellevex.videocoach.activities;

import static com.pellevex.videocoach.activities.ExternalCameraTest.await;
import static com.pellevex.videocoach.activities.ExternalCameraTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.pellevex.stubs.WifiCamera;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.codec.CircularBuffer;
import com.pellevex.videocoach.codec.VideoDecoder;
import com.pellevex.videocoach.views.DecoderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Pause, replay and save on delayed views fed by the Wi-Fi camera stand-in, whose stream header
 * gives the decoders their format.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    private WifiCamera camera;
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private CircularBuffer buffer;

    @Before
    public void start() throws Exception {
        ExternalCameraTest.avcDecoder();
        // Each chunk array is 6 bytes long, and saveWritesTheBufferToAnMp4 uses that for its
        // minimum file size.
        byte[] key = { 0, 0, 0, 1, 0x65, 1 }, other = { 0, 0, 0, 1, 0x41, 2 };
        camera = new WifiCamera(9540, 640, 480, 1500000, 66, ExternalCameraTest.SPS, ExternalCameraTest.PPS,
                Arrays.asList(key, other, other), 30);
        camera.start();
        Context context = RuntimeEnvironment.getApplication();
        // The camera choice is committed before setup() so the activity reads it during creation;
        // commit() writes synchronously, so it is visible at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_camera), context.getString(R.string.val_ext_camera_wificam)).commit();
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        ExternalCameraTest.wifiDirect(activity);
        DecoderView view = (DecoderView) activity.findViewById(R.id.decoder1);
        // The view's surface callback is invoked directly with a 640x480 texture, and awaitDecoder
        // is then used to wait for the activity's decoder.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        ExternalCameraTest.awaitDecoder(activity);
        // The buffer is read only once the decoder is up; the field is private, hence the
        // reflective lookup.
        buffer = (CircularBuffer) field(activity, "buffer");
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        camera.stop();
    }

    /**
     * Gives the first delayed view's slot in the ring buffer, read from element 0 of the
     * activity's private decoders array; the tests turn it into a time with
     * buffer.getPresentationTime.
     */
    private int frameIndex() {
        return ((VideoDecoder) ((Object[]) field(activity, "decoders"))[0]).getFrameIndex();
    }

    /** Runs the activity's timer for the given time, the decoder's thread keeping up. */
    private void run(int ms) throws InterruptedException {
        // Advances the looper in 20 ms slices with a 2 ms real sleep after each, so the decoder
        // thread gets real time on every tick; run(300) is 15 slices, 300 ms of looper time but
        // only about 30 ms of sleep.
        for (int t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
    }

    @Test
    public void pauseStopsTheViewsAndPlayCatchesUp() throws Exception {
        // Waits for more than 2.5 s of stream and for the first view to trail the newest chunk by
        // less than 2.1 s, meaning it has settled near its delay before the pause.
        await(() -> buffer.getPresentationTime(buffer.getNewestIndex()) - buffer.getPresentationTime(frameIndex()) < 2100
                && buffer.getPresentationTime(buffer.getNewestIndex()) > 2500);
        activity.findViewById(R.id.playToggle).performClick();
        int paused = frameIndex();
        Thread.sleep(300);
        run(300);
        // Neither 300 ms of real sleep nor 300 ms of looper time may move a paused view.
        assertEquals(paused, frameIndex());
        activity.findViewById(R.id.playToggle).performClick();
        // After play, the view must again trail the newest chunk by 2000 ms, within 200 ms either
        // way.
        await(() -> Math.abs(buffer.getPresentationTime(buffer.getNewestIndex())
                - buffer.getPresentationTime(frameIndex()) - 2000) < 200);
    }

    @Test
    public void replayLoopsAndSeeksWhilePaused() throws Exception {
        await(() -> buffer.getPresentationTime(buffer.getNewestIndex()) > 1000);
        // With the camera stopped the buffer stops growing, so replay has a fixed range to loop
        // over.
        camera.stop();
        Thread.sleep(200);
        activity.findViewById(R.id.modeToggle).performClick();
        int last = frameIndex();
        boolean looped = false;
        // At most 300 slices, that is 6 s of looper time; a frame index below the previous one
        // means replay has wrapped back to the start.
        for (int i = 0; i < 300 && !looped; i++) {
            run(20);
            looped = frameIndex() < last;
            last = frameIndex();
        }
        assertTrue(looped);

        // Pausing first means only the drags move the view; run(100) lets the pause take effect
        // before the starting index is read.
        activity.findViewById(R.id.playToggle).performClick();
        run(100);
        int before = frameIndex();
        // a drag of 50 px to the right while paused: 1 s forward, 30 frames
        drag(100, 150);
        await(() -> frameIndex() == buffer.forwardIndex(before, 30, true, true));
        // as far back in 50 moves of 1 px, each less than a frame
        float[] slow = new float[51];
        for (int x = 0; x <= 50; x++)
            slow[x] = 150 - x;
        // This drag starts with ACTION_DOWN at 150 and then makes 50 moves of 1 px down to 100, so
        // the sub-frame steps must add up to the full second back to the starting frame.
        drag(slow);
        await(() -> frameIndex() == before);
    }

    /** A drag over the controls through the given x positions. */
    private void drag(float... xs) {
        View control = activity.findViewById(R.id.control);
        // Every event shares this one down time, which makes them a single gesture.
        long down = SystemClock.uptimeMillis();
        for (float x : xs) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    x == xs[0] ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 50, 0);
            control.dispatchTouchEvent(event);
        }
    }

    @Test
    public void viewLongerThanTheBufferKeepsMoving() throws Exception {
        camera.stop();
        // chunks 0.3 ms apart: the ring's 4096 slots hold 1.2 s, less than the first view's 2 s
        long pts = buffer.getPresentationTime(buffer.getNewestIndex()) * 1000;
        for (int step = 0; step < 3; step++) {
            int before = frameIndex();
            // 4200 chunks per step is more than the ring holds, so each step wraps all of it; 4200
            // × 0.3 ms is 1.26 s.
            for (int i = 0; i < 4200; i++)
                activity.onBufferReady(java.nio.ByteBuffer.wrap(new byte[100]), 0, pts += 300);
            // Three times in a row, the view must move on and land on a slot whose presentation
            // time is non-negative.
            await(() -> frameIndex() != before && buffer.getPresentationTime(frameIndex()) >= 0);
        }
    }

    @Test
    public void saveWritesTheBufferToAnMp4() throws Exception {
        // At least ten chunks must be buffered before saving, which gives the file size floor
        // checked below.
        await(() -> buffer.getNewestIndex() >= 10);
        activity.findViewById(R.id.save).performClick();
        String folder = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_saved_video_folder), null);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.video_saved, folder), ShadowToast.getTextOfLatestToast());
        File[] files = new File(folder).listFiles();
        // Exactly one file is expected, so the folder must start out with nothing else in it.
        assertEquals(1, files.length);
        // Ten chunks of 6 bytes give at least 60 bytes of payload; container headers only add to
        // that.
        assertTrue(files[0].getName().endsWith(".mp4") && files[0].length() >= 10 * 6);
    }
}
