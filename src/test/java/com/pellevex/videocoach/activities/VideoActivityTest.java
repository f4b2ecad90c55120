/*
 * Robolectric tests of VideoActivity. Each test starts the activity against a shadowed camera,
 * codec list and preferences. It then reads the private fields camera, buffer, renderer, encoder
 * and playbackRate by reflection, to feed frames and check state. A back camera is registered
 * before every test, and the preview-quirk flag is cleared after it. Setting
 * DeviceFlags.hasPreviewQuirk selects buffer mode; leaving it false selects texture mode. Encoded
 * results arrive asynchronously, so tests poll with short sleeps for up to about 5 s. Touches are
 * built as MotionEvents that share one down time, and error dialogs are read only after the main
 * looper is idled.
 */
package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.codec.CircularBuffer;
import com.pellevex.videocoach.codec.Encoder;
import com.pellevex.videocoach.codec.TextureRenderer;
import com.pellevex.videocoach.util.DeviceFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Registers camera 0 before each test, back-facing with orientation 90, so the activity finds
     * a camera. noCameraOrNoEncoderShowsAnError clears it to test the case with none.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void textureMode() {
        // startWithOneFrame and noCameraOrNoEncoderShowsAnError set this static flag to true.
        // Putting it back to false after every test keeps texture mode for the next one.
        DeviceFlags.hasPreviewQuirk = false;
    }

    /** The host's part: an H.264 encoder taking planar frames, which passes its input on. */
    static void avcEncoder() {
        // The codec advertises 640x480. YUV420 planar is its only colour format, the layout the
        // buffer-mode frames are checked against in cameraFramesReachTheBufferConverted.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build())
                .build());
        // Input and output buffers are 64 bytes each. The callback copies each input straight to
        // the output, so an encoded chunk holds the converted frame bytes unchanged.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("test.avc.encoder", config);
        // Registered under both its name and the AVC MIME type, so the activity finds it whether
        // it creates the codec by name or by type.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
    }

    /**
     * Stores a string preference under the key string that the resource id names. commit() writes
     * synchronously, so the value is in place before the activity is set up and reads it.
     */
    private static void set(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Starts the activity in buffer mode with a 4x2 camera and feeds it one NV21 frame. */
    private VideoActivity startWithOneFrame(byte[] frame) throws Exception {
        // True selects buffer mode, where camera preview callbacks carry the frames.
        DeviceFlags.hasPreviewQuirk = true;
        avcEncoder();
        set(R.string.key_resolution, "4x2");
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        // The test reports the 120x90 preview texture itself, as the view would, before reading
        // the camera and buffer fields.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 90);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Delivers the array as one preview frame, the way the camera hands back a callback
        // buffer.
        shadowOf(camera).invokePreviewCallback(frame);
        CircularBuffer buffer = ReflectionHelpers.getField(activity, "buffer");
        // The frame reaches the buffer asynchronously. The loop polls every 10 ms for at most 500
        // rounds, about 5 s, and returns either way, so a timeout shows up in the caller's
        // assertions.
        for (int i = 0; i < 500 && buffer.getNewestIndex() < 0; i++)
            Thread.sleep(10);
        return activity;
    }

    private static void touch(View view, int action, float x, long downTime) {
        // Only x varies; y is 50 and the meta state 0. Giving every event the same downTime ties
        // DOWN, MOVE and UP into one gesture, while each event time is the current uptime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 50, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void startShowsControlsAndViewsAndAsksForALicence() throws Exception {
        // the licence server, to see the request that the start sends while no licence is known
        java.util.concurrent.BlockingQueue<String> asked = new java.util.concurrent.LinkedBlockingQueue<String>();
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below to build the server URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // A 404 with length -1 sends no body; the test checks only which path was requested.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The activity is pointed at this server through a system property, so its licence request
        // at start lands here.
        System.setProperty("videocoach.license.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
            for (int id : new int[] { R.id.playToggle, R.id.modeToggle, R.id.settings, R.id.save, R.id.decoder1, R.id.decoder2 })
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            // With no preference for the number of views set, the second row of decoder views
            // stays hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.decoder_row2).getVisibility());
            // poll waits up to 10 s for the background request and returns null if none arrives,
            // which fails the assertion.
            assertEquals("/api/videocoach/license.php", asked.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void textureModeDrawsEachFrameAndDrainsTheEncoder() throws Exception {
        // The quirk flag is left false, so the activity takes texture mode; it still needs an
        // encoder.
        avcEncoder();
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 90);
        TextureRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        // the host: the camera has drawn a frame into the renderer's texture
        renderer.onFrameAvailable(renderer.getCameraTexture());
        Encoder encoder = ReflectionHelpers.getField(activity, "encoder");
        // Polls for up to about 5 s. The output format stays null until the frame drawn above has
        // been encoded and drained.
        for (int i = 0; i < 500 && encoder.getOutputFormat() == null; i++)
            Thread.sleep(10);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, encoder.getOutputFormat().getString(MediaFormat.KEY_MIME));
    }

    @Test
    public void cameraFramesReachTheBufferConverted() throws Exception {
        // A 4x2 NV21 frame: eight Y bytes, then the V,U pairs (11, 21) and (12, 22).
        byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8, 11, 21, 12, 22 };
        VideoActivity activity = startWithOneFrame(frame);
        CircularBuffer buffer = ReflectionHelpers.getField(activity, "buffer");
        ByteBuffer chunk = buffer.getFrameData(buffer.getNewestIndex(), new MediaCodec.BufferInfo());
        // Y is kept, and the chroma is split into a U plane (21, 22) followed by a V plane (11,
        // 12). The shadow codec copies bytes unchanged, so the newest chunk holds exactly this.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 11, 12 }, chunk.array());
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // contains compares arrays by identity, so this checks that the very same array was handed
        // back to the camera for reuse.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(frame));
    }

    @Test
    public void viewsShowTheirDelaysAndADragIsKept() {
        set(R.string.key_num_delayed_views, "3");
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        assertEquals("Delay: 2 s", ((TextView) activity.findViewById(R.id.delayPrompt1)).getText().toString());
        assertEquals("Delay: 6 s", ((TextView) activity.findViewById(R.id.delayPrompt3)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.decoder_frame4).getVisibility());

        View view = activity.findViewById(R.id.decoder1);
        long down = SystemClock.uptimeMillis();
        // A 70 px leftward drag on the first view, from 300 to 230, changes its delay from 2 s to
        // 9 s.
        touch(view, MotionEvent.ACTION_DOWN, 300, down);
        touch(view, MotionEvent.ACTION_MOVE, 250, down);
        touch(view, MotionEvent.ACTION_MOVE, 230, down);
        touch(view, MotionEvent.ACTION_UP, 230, down);
        assertEquals("Delay: 9 s", ((TextView) activity.findViewById(R.id.delayPrompt1)).getText().toString());
        // The delay is kept in milliseconds under delay0, the key for the first view.
        assertEquals(9000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("delay0", 0));
        // the next start binds the view with the kept delay
        VideoActivity again = Robolectric.setupActivity(VideoActivity.class);
        // A second activity reads delay0 when it starts, so the first prompt shows 9 s again.
        assertEquals("Delay: 9 s", ((TextView) again.findViewById(R.id.delayPrompt1)).getText().toString());
    }

    @Test
    public void controlsHideByThemselvesAndComeBackOnATap() throws Exception {
        // With this preference false, the controls hide by themselves. Idling the main looper for
        // 11 s runs the delayed hide.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_controls_display), false).commit();
        VideoActivity activity = startWithOneFrame(new byte[12]);
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.playToggle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delayPrompt1).getVisibility());

        View view = activity.findViewById(R.id.decoder1);
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 300, down);
        // A DOWN and an UP at the same x, with no MOVE between them, count as a tap, which shows
        // the controls and prompts again.
        touch(view, MotionEvent.ACTION_UP, 300, down);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToggle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delayPrompt1).getVisibility());
    }

    /**
     * One MOVE straight to the end point, then an UP there.
     */
    private static void drag(View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, from, down);
        touch(view, MotionEvent.ACTION_MOVE, to, down);
        touch(view, MotionEvent.ACTION_UP, to, down);
    }

    @Test
    public void replaySpeedAndDelayAreClamped() throws Exception {
        VideoActivity activity = startWithOneFrame(new byte[12]);
        View control = activity.findViewById(R.id.control);
        // A 200 px rightward drag on the control view brings the delay down to 1 s.
        drag(control, 100, 300);
        assertEquals("Delay: 1 s", ((TextView) activity.findViewById(R.id.delayPrompt1)).getText().toString());
        // at most what the buffer holds at the encoder's bit rate, 64 kbit/s for a level 1 codec:
        // its 4096 slots at 30 frames a second
        drag(control, 150, -30000);
        // 4096 slots / 30 frames a second = 136.5 s, shown as 136 s. A drag of about 30000 px
        // stops at that bound.
        assertEquals("Delay: 136 s", ((TextView) activity.findViewById(R.id.delayPrompt1)).getText().toString());

        // Runs pending main-thread work before the click switches to replay mode.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.modeToggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replay_marker).getVisibility());
        // in replay a drag on the views sets the speed, from 1 to 1/6
        long down = SystemClock.uptimeMillis();
        // While the finger is down, the speed follows the offset from the DOWN at 300. An offset
        // of -200 px gives 1/6, -150 px gives 1/3 and +300 px gives normal speed; playbackRate
        // holds the divisor.
        touch(control, MotionEvent.ACTION_DOWN, 300, down);
        touch(control, MotionEvent.ACTION_MOVE, 100, down);
        assertEquals("Replay speed: 1/6", ((TextView) activity.findViewById(R.id.replayPrompt)).getText().toString());
        assertEquals(6, (int) ReflectionHelpers.getField(activity, "playbackRate"));
        touch(control, MotionEvent.ACTION_MOVE, 150, down);
        assertEquals("Replay speed: 1/3", ((TextView) activity.findViewById(R.id.replayPrompt)).getText().toString());
        touch(control, MotionEvent.ACTION_MOVE, 600, down);
        assertEquals("Replay speed: normal", ((TextView) activity.findViewById(R.id.replayPrompt)).getText().toString());
        touch(control, MotionEvent.ACTION_UP, 600, down);
        // On UP the speed prompt hides, and the last speed, normal, stays in effect with
        // playbackRate back to 1.
        assertEquals(View.GONE, activity.findViewById(R.id.replayPrompt).getVisibility());
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "playbackRate"));

        // A second click on the mode toggle leaves replay and hides the marker.
        activity.findViewById(R.id.modeToggle).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.replay_marker).getVisibility());
    }

    private static String error(VideoActivity activity) {
        // Idling the main looper lets the posted dialog appear before it is looked up by the tag
        // error. If no dialog exists, the method throws NullPointerException and fails the test.
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("error");
        return dialog.getArguments().getString("message");
    }

    @Test
    public void noCameraOrNoEncoderShowsAnError() {
        // buffer mode on a device that lists no H.264 encoder
        DeviceFlags.hasPreviewQuirk = true;
        // avcEncoder is not called, so buffer mode finds no H.264 encoder and shows no_encoder
        // formatted with 4.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_encoder, 4),
                error(Robolectric.setupActivity(VideoActivity.class)));
        // With the camera info cleared and still no encoder, the missing-camera message is the one
        // expected.
        ShadowCamera.clearCameraInfo();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_camera),
                error(Robolectric.setupActivity(VideoActivity.class)));
    }
}
