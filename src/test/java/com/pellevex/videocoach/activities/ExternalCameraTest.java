/*
 * Robolectric tests of VideoActivity, LiveStreamEncoder and WifiCamEncoder fed by the local
 * GoProCamera and WifiCamera servers. setUp starts a LicenseServer and registers a pass-through
 * AVC decoder; tearDown shuts down the activity, then the encoder, then the camera servers and the
 * license server. The GoPro tests write .ts segment files and an amba.m3u8 playlist into the
 * camera's folder, and register an extractor track for each segment's download path. The Wi-Fi
 * tests report a Wi-Fi Direct link through the shadowed system services. Results are read from the
 * listener's lists, from the activity's private fields via reflection, and through await, which
 * pumps the main looper while background threads run.
 */
package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pellevex.stubs.GoProCamera;
import com.pellevex.stubs.LicenseServer;
import com.pellevex.stubs.WifiCamera;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.codec.CircularBuffer;
import com.pellevex.videocoach.codec.Encoder;
import com.pellevex.videocoach.codec.LiveStreamEncoder;
import com.pellevex.videocoach.codec.WifiCamEncoder;
import com.pellevex.videocoach.views.DecoderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The GoPro (HLS) and Wi-Fi Direct camera sources against their stand-ins on 127.0.0.1 (ports
 * 8080 and 9540, as the code has them). The test plays the host: the extractor's track for a
 * downloaded segment, an AVC decoder, and the Wi-Fi Direct link.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCameraTest {
    /**
     * Codec config bytes that avcFormat puts under csd-0 and csd-1 and that WifiCamera is given;
     * the Wi-Fi test expects the decoder's csd-0 to equal SPS.
     */
    static final byte[] SPS = { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e };
    static final byte[] PPS = { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

    /**
     * TemporaryFolder gives each test a new root holding the camera's gopro folder and the
     * playlist drafts, and JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both lists are synchronized because the listener can be called off the test thread while
     * await reads them; walking a list still needs its lock, as contains and the loop in the
     * reassembly test do.
     */
    private final List<byte[]> samples = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Records each event code, keeps a copy of each buffer's remaining bytes, and stores
     * onFrameInfo's code and first argument in frameInfo as "code x arg1".
     */
    private final Encoder.EncoderListener listener = new Encoder.EncoderListener() {
        public void onEncoderEvent(int event, long numFrames, String info) {
            events.add(event);
        }

        public void onBufferReady(ByteBuffer buffer, int sampleFlag, long timestamp) {
            samples.add(bytes(buffer));
        }

        public void onFrameInfo(int code, int arg1, int arg2, int arg3) {
            frameInfo = code + "x" + arg1;
        }
    };
    /**
     * Stays null until onFrameInfo is called, which the bad-header test relies on.
     */
    private String frameInfo;
    private LicenseServer licenseServer;
    private GoProCamera gopro;
    private WifiCamera wifiCamera;
    private Encoder encoder;
    /**
     * Set only by startActivity, so tearDown takes the activity through pause, stop and destroy
     * only in the tests that built one.
     */
    private ActivityController<VideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        licenseServer = new LicenseServer(0);
        System.setProperty("videocoach.license.server", "http://127.0.0.1:" + licenseServer.start());
        avcDecoder();
    }

    /** The host's part: an H.264 decoder, which passes its input on. */
    static void avcDecoder() {
        // Adds a codec-list entry that advertises video/avc with YUV420 flexible colour and no
        // profile levels, so a lookup for an AVC decoder can find test.avc.decoder.
        MediaFormat any = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(any).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible })
                        .build()).build());
        // Input and output buffers are 1 << 16 = 65536 bytes each, and the transform copies each
        // input buffer to the output unchanged, so whatever is decoded can be compared byte for
        // byte.
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // The activity goes first, ahead of the encoder and the camera servers that feed them, and
        // the license server is stopped last.
        if (controller != null)
            controller.pause().stop().destroy();
        if (encoder != null)
            encoder.stop();
        if (gopro != null)
            gopro.stop();
        if (wifiCamera != null)
            wifiCamera.stop();
        licenseServer.stop();
    }

    @Test
    public void goProSegmentsFeedTheDelayedViews() throws Exception {
        gopro = goPro();
        byte[] sample = segment(0, 40);
        playlist(0, "seg0.ts");
        // Ties the track to the path where the app stores seg0.ts, with a 432x240 AVC format and
        // the segment's bytes as its one sample.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(cachePath("seg0.ts")), avcFormat(432, 240), sample);
        VideoActivity activity = startActivity(R.string.val_ext_camera_gopro);

        MediaCodec codec = awaitDecoder(activity);
        assertEquals(432, codec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, codec.getInputFormat().getInteger(MediaFormat.KEY_HEIGHT));
        // The oldest chunk in the activity's circular buffer is the segment's sample, byte for
        // byte.
        assertArrayEquals(sample, chunks(activity).get(0));
        // A toast for encoder event 3 was shown, formatted with an empty info string.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.encoder_event, 3, "")));
        // each later event replaces the one showing
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Waits for at least three toasts, then requires every toast but the newest to be
        // cancelled.
        await(() -> toasts.size() >= 3);
        for (Toast toast : toasts.subList(0, toasts.size() - 1))
            assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void goProTakesOnlyNewInsideSegments() throws Exception {
        gopro = goPro();
        // The same file through "..": served by the camera, but its download would land outside
        // the cache folder, in a folder that exists.
        File outside = new File(Environment.getExternalStorageDirectory(), "videocoach/gopro");
        // mkdirs returns true only when it creates the folder, so the test starts with that folder
        // present and empty.
        assertTrue(outside.mkdirs());
        // This playlist covers sequence numbers 5, 6 and 7; only seg0.ts and seg1.ts should reach
        // the listener.
        playlist(5, "seg0.ts", "../gopro/seg0.ts", "seg1.ts");
        List<byte[]> segments = new ArrayList<byte[]>();
        // Four segments of 30 to 33 bytes, each filled with its own index, each registered as the
        // sample at its download path.
        for (int i = 0; i < 4; i++) {
            segments.add(segment(i, 30 + i));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(cachePath("seg" + i + ".ts")),
                    avcFormat(432, 240), segments.get(i));
        }
        encoder = new LiveStreamEncoder(listener);
        encoder.start(null);
        await(() -> samples.size() >= 2);
        // The ".." entry left no file outside the cache folder, and event 4 was reported.
        assertFalse(new File(outside, "seg0.ts").exists());
        assertTrue(events.contains(4));

        // Advanced by two: only the two segments at the tail are new.
        playlist(7, "seg1.ts", "seg2.ts", "seg3.ts");
        await(() -> samples.size() >= 4 && Arrays.equals(samples.get(samples.size() - 1), segments.get(3)));
        // Exactly four samples, seg0 to seg3 in order: the overlapping seg1.ts was not taken
        // twice.
        assertEquals(4, samples.size());
        for (int i = 0; i < 4; i++)
            assertArrayEquals(segments.get(i), samples.get(i));
    }

    @Test
    public void goProStartsAgainAfterAStop() throws Exception {
        gopro = goPro();
        playlist(0, "seg0.ts");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(cachePath("seg0.ts")), avcFormat(432, 240), segment(0, 40));
        encoder = new LiveStreamEncoder(listener);
        encoder.start(null);
        // Only seg0.ts exists, so a second sample after stop and start means the restarted encoder
        // fetched the same segment again.
        await(() -> samples.size() == 1);
        encoder.stop();
        encoder.start(null);
        await(() -> samples.size() == 2);
    }

    @Test
    public void wifiCameraFeedsTheDelayedViewsAndStoresItsStream() throws Exception {
        byte[] frame = { 0, 0, 0, 1, 0x65, (byte) 0x88, 0x12, 0x34 };
        // The camera listens on port 9540 and describes a 640x480 stream at 1500000 bit/s with one
        // frame; the other arguments are passed as given.
        wifiCamera = new WifiCamera(9540, 640, 480, 1500000, 66, SPS, PPS, Arrays.asList(frame), 30);
        wifiCamera.start();
        VideoActivity activity = startActivity(R.string.val_ext_camera_wificam);
        wifiDirect(activity);

        MediaCodec codec = awaitDecoder(activity);
        assertEquals(640, codec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, codec.getInputFormat().getInteger(MediaFormat.KEY_HEIGHT));
        // ByteBuffer equality compares the remaining bytes, so the decoder's csd-0 must hold
        // exactly the SPS the camera sent.
        assertEquals(ByteBuffer.wrap(SPS), codec.getInputFormat().getByteBuffer("csd-0"));
        assertArrayEquals(frame, chunks(activity).get(0));
        // The resolution and bitrate the camera reported are saved in the default preferences as
        // "640x480" and 1500000.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("640x480", prefs.getString(activity.getString(R.string.key_video_resolution), null));
        assertEquals(1500000, prefs.getInt(activity.getString(R.string.key_video_bitrate), 0));
    }

    @Test
    public void wifiCameraReassemblesFramesAndResyncsAfterABadLength() throws Exception {
        byte[] large = frame(100000, 1);
        // (512 << 10) + 1 = 524289 bytes, one over 512 KiB; the test requires it never to appear
        // as a sample, while the 100000-byte frame before it and the 100-byte frame after it both
        // do.
        byte[] tooLarge = frame((512 << 10) + 1, 2);
        byte[] small = frame(100, 3);
        wifiCamera = new WifiCamera(9540, 640, 480, 1500000, 66, SPS, PPS, Arrays.asList(large, tooLarge, small), 30);
        wifiCamera.start();
        Context context = RuntimeEnvironment.getApplication();
        wifiDirect(context);
        encoder = new WifiCamEncoder(context, listener);
        encoder.start(null);

        await(() -> contains(large) && contains(small));
        // The lock is held while iterating, or a concurrent add could throw
        // ConcurrentModificationException.
        synchronized (samples) {
            for (byte[] sample : samples)
                assertTrue(Arrays.equals(large, sample) || Arrays.equals(small, sample));
        }
    }

    @Test
    public void wifiCameraHeaderWithABadLengthIsNotReported() throws Exception {
        byte[] small = frame(100, 3);
        wifiCamera = new WifiCamera(9540, 640, 480, 1500000, 66, SPS, PPS, Arrays.asList(small), 30);
        // Builds a header by hand, the MIME string then five ints with -1 last, and sets it into
        // WifiCamera's private header field before start, so it is sent in place of the camera's
        // own.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream header = new ObjectOutputStream(bytes);
        header.writeObject("video/avc");
        for (int value : new int[] { 640, 480, 1500000, 66, -1 })
            header.writeInt(value);
        header.flush();
        Field field = WifiCamera.class.getDeclaredField("header");
        field.setAccessible(true);
        field.set(wifiCamera, bytes.toByteArray());
        wifiCamera.start();
        Context context = RuntimeEnvironment.getApplication();
        wifiDirect(context);
        encoder = new WifiCamEncoder(context, listener);
        encoder.start(null);

        // the receiver goes on to the frames, with no stream reported
        await(() -> contains(small));
        // onFrameInfo was never called and the encoder has no output format, yet the frame that
        // follows was still delivered.
        assertNull(frameInfo);
        assertNull(encoder.getOutputFormat());
    }

    /**
     * Compares by content, since byte arrays inherit identity equals.
     */
    private boolean contains(byte[] sample) {
        synchronized (samples) {
            for (byte[] s : samples)
                if (Arrays.equals(s, sample))
                    return true;
        }
        return false;
    }

    private GoProCamera goPro() throws Exception {
        // Serves tmp's gopro folder on port 8080; newFolder creates it, and segment and playlist
        // write into it.
        GoProCamera camera = new GoProCamera(tmp.newFolder("gopro"), 8080);
        camera.start();
        return camera;
    }

    /** Writes the segment's file to the camera's folder; its bytes are also the extracted sample. */
    private byte[] segment(int n, int size) throws Exception {
        // frame fills the array with n, so each segment's bytes differ from the others' as well as
        // by size.
        byte[] data = frame(size, n);
        Files.write(new File(tmp.getRoot(), "gopro/seg" + n + ".ts").toPath(), data);
        return data;
    }

    /** Replaces the camera's playlist at once, as a live stream advances. */
    private void playlist(long sequence, String... uris) throws Exception {
        // Each entry is one second long, and the media sequence is the number of the first URI
        // listed.
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (String uri : uris)
            text.append("#EXTINF:1.0,\n").append(uri).append('\n');
        // Writing to a fresh file and moving it over amba.m3u8 atomically means the camera never
        // serves a half-written playlist.
        File next = tmp.newFile();
        Files.write(next.toPath(), text.toString().getBytes("UTF-8"));
        Files.move(next.toPath(), new File(tmp.getRoot(), "gopro/amba.m3u8").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String cachePath(String name) {
        // The app's download path for a segment; addTrack ties each extractor track to this exact
        // path.
        return Environment.getExternalStorageDirectory() + "/videocoach/tmp/" + name;
    }

    private static MediaFormat avcFormat(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        return format;
    }

    /** An Annex B IDR slice of the given size, its payload marked with n. */
    private static byte[] frame(int size, int n) {
        // Every byte is set to n, then the first five are overwritten with the start code and
        // 0x65, so size must be at least 5.
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) n);
        System.arraycopy(new byte[] { 0, 0, 0, 1, 0x65 }, 0, data, 0, 5);
        return data;
    }

    private VideoActivity startActivity(int source) {
        Context context = RuntimeEnvironment.getApplication();
        // The camera source and the key_debug_gopro flag are stored before the activity is built,
        // because setup runs its create, start and resume.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_camera), context.getString(source))
                .putBoolean(context.getString(R.string.key_debug_gopro), true).commit();
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity activity = controller.get();
        // The host makes the first view's surface available.
        DecoderView view = (DecoderView) activity.findViewById(R.id.decoder1);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 432, 240);
        return activity;
    }

    /** The Wi-Fi Direct link, as the host reports it to the context's services. */
    static void wifiDirect(Context context) {
        // The SSID and a connected, active TYPE_WIFI network are both set on the services of the
        // given context.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-vc-Camera");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until the first view's decoder has been started by the activity, and returns its codec. */
    static MediaCodec awaitDecoder(VideoActivity activity) throws Exception {
        await(() -> {
            // Both the first entry of the decoders array and its codec field are checked, since
            // either may still be null while the activity starts up.
            Object decoder = ((Object[]) field(activity, "decoders"))[0];
            return decoder != null && field(decoder, "codec") != null;
        });
        // Read again after the wait, because the lambda cannot hand the codec out.
        return (MediaCodec) field(((Object[]) field(activity, "decoders"))[0], "codec");
    }

    static List<byte[]> chunks(VideoActivity activity) {
        CircularBuffer buffer = (CircularBuffer) field(activity, "buffer");
        List<byte[]> chunks = new ArrayList<byte[]>();
        // Walks from the oldest index via nextIndex until a negative index ends the chain, copying
        // each frame's bytes.
        for (int i = buffer.getOldestIndex(); i >= 0; i = buffer.nextIndex(i, false))
            chunks.add(bytes(buffer.getFrameData(i, new MediaCodec.BufferInfo())));
        return chunks;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        // duplicate() reads without moving the original buffer's position, so its owner still sees
        // the same data.
        buffer.duplicate().get(data);
        return data;
    }

    /** Runs the main looper while the background threads work, for at most about 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 20 ms idle plus a 10 ms sleep; the condition is checked once
        // more at the end, so a success in the last round still passes.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared by the owner's own class, not at inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked AssertionError, so field can be called
            // inside the BooleanSupplier lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }
}
