/*
 * Tests two parts of CircularEncoder against a shadowed codec list. The first is the static
 * bit-rate estimate, which depends on frame size, quality and the levels the AVC encoder
 * advertises. The second is the encoder thread's parser, which splits a codec config buffer into
 * csd-0 and csd-1. The parser is reached by reflection, through an EncoderThread built with a real
 * CircularEncoder as its outer instance and a null codec, buffer and listener. Each bit-rate case
 * resets the codec list first, so only that case's encoder, if any, is listed.
 */
package com.pellevex.videocoach.codec;

import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel11;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel13;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel2;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel22;
import static android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel41;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CircularEncoderTest {
    private static final byte[] SPS = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda };
    private static final byte[] PPS = { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };
    private static final byte[] IDR = { 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21 };

    /** Puts an AVC codec, sizes up to 1280x720, in the device's codec list (before it is read). */
    public static void addAvcCodec(boolean encoder, int... levels) {
        // One Baseline profile entry per given level; passing no levels gives a codec with none.
        CodecProfileLevel[] profileLevels = new CodecProfileLevel[levels.length];
        for (int i = 0; i < levels.length; i++) {
            profileLevels[i] = new CodecProfileLevel();
            profileLevels[i].profile = CodecProfileLevel.AVCProfileBaseline;
            profileLevels[i].level = levels[i];
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        // The size-range string bounds the sizes the capabilities report, from 16x16 to 1280x720.
        format.setString("size-range", "16x16-1280x720");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "avc.encoder" : "avc.decoder")
                .setIsEncoder(encoder).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setProfileLevels(profileLevels)
                        .setColorFormats(new int[0]).build()).build());
    }

    /**
     * Read together, the rows show the level capping the rate: 640x360 gets 192 at level 1.1 but
     * 2000 at level 4.1. At level 4.1, quality 1 gives twice the rate of quality 0 for both 720p
     * and 1080p.
     */
    @Test
    public void bitRateFromSizeQualityAndTheEncoderLevel() {
        // { width, height, quality, expected kbit/s (of 1024 bit), levels of the encoder... }
        int[][] cases = { { 1920, 1080, 1, 2000 }, { 640, 360, 1, 192, AVCLevel11 },
                { 640, 480, 1, 768, AVCLevel1b, AVCLevel13 }, { 1280, 720, 1, 2000, AVCLevel2 },
                { 1920, 1080, 1, 4000, AVCLevel22 }, { 640, 360, 1, 2000, AVCLevel41 },
                { 1280, 720, 0, 2000, AVCLevel41 }, { 1280, 720, 1, 4000, AVCLevel41 },
                { 1920, 1080, 0, 4000, AVCLevel41 }, { 1920, 1080, 1, 8000, AVCLevel41 } };
        // Every case must give the same result for byType false and true. Resetting the list first
        // means a four-value case, like the first, runs with no encoder listed.
        for (int[] c : cases)
            for (boolean byType : new boolean[] { false, true }) {
                ShadowMediaCodecList.reset();
                // Levels start at index 4, so a row with more than four values adds a codec with
                // those levels.
                if (c.length > 4)
                    addAvcCodec(true, Arrays.copyOfRange(c, 4, c.length));
                // Expected values are in kbit/s of 1024 bits, so 192 is compared as 196608 bit/s.
                // The row and the byType flag go into the message to show which case failed.
                assertEquals(Arrays.toString(c) + " " + byType, c[3] * 1024,
                        CircularEncoder.estimateBitRate(c[0], c[1], byType, c[2]));
            }
    }

    /** The csd-0 (SPS) and csd-1 (PPS) that the encoder thread finds in a codec config buffer. */
    private static byte[][] parseCodecConfig(byte[]... units) throws Exception {
        // A real CircularEncoder serves as the outer instance, which the inner EncoderThread
        // constructor takes as its first parameter.
        CircularEncoder encoder = new CircularEncoder(Robolectric.setupActivity(Activity.class), 640, 480, 30, 0, false,
                null);
        // The nested class is loaded by its binary name, with $ between outer and inner.
        Class<?> threadClass = Class.forName(CircularEncoder.class.getName() + "$EncoderThread");
        Constructor<?> constructor = threadClass.getDeclaredConstructor(CircularEncoder.class, MediaCodec.class,
                CircularBuffer.class, int.class, int.class, int.class, boolean.class,
                CircularEncoder.FrameListener.class);
        // setAccessible lets the test call the constructor and parseCodecConfig whatever their
        // declared access.
        constructor.setAccessible(true);
        Method parse = threadClass.getDeclaredMethod("parseCodecConfig", ByteBuffer.class);
        parse.setAccessible(true);
        ByteBuffer config = ByteBuffer.allocate(64);
        for (byte[] unit : units)
            config.put(unit);
        // flip sets the limit to the bytes written and the position to 0, so the parser sees
        // exactly the units that were put.
        config.flip();
        MediaFormat format = (MediaFormat) parse.invoke(constructor.newInstance(encoder, null, null, 0, 640, 480, false,
                null), config);
        byte[][] csd = new byte[2][];
        for (int i = 0; i < 2; i++) {
            ByteBuffer buffer = format.getByteBuffer("csd-" + i);
            // A key the parser did not set is left null in the result.
            if (buffer == null)
                continue;
            csd[i] = new byte[buffer.remaining()];
            buffer.get(csd[i]);
        }
        return csd;
    }

    @Test
    public void codecConfigSpsAndPpsInEitherOrder() throws Exception {
        // The IDR after the PPS ends the PPS and goes into neither csd. The four zero bytes after
        // the SPS in the second call are not kept in the SPS either.
        assertArrayEquals(new byte[][] { SPS, PPS }, parseCodecConfig(SPS, PPS, IDR));
        assertArrayEquals(new byte[][] { SPS, PPS }, parseCodecConfig(PPS, SPS, new byte[] { 0, 0, 0, 0 }));
    }

    @Test
    public void codecConfigUnitRunningToTheEnd() throws Exception {
        // With no start code after it, the last unit runs to the buffer's limit.
        assertArrayEquals(new byte[][] { SPS, PPS }, parseCodecConfig(SPS, PPS));
        assertArrayEquals(new byte[][] { SPS, PPS }, parseCodecConfig(PPS, SPS));
    }

    @Test
    public void codecConfigWithThreeByteStartCodesIsNotParsed() throws Exception {
        byte[][] none = new byte[2][];
        // Dropping the first byte of each array leaves three-byte start codes. The parser then
        // sets neither csd, so both entries stay null.
        assertArrayEquals(none, parseCodecConfig(Arrays.copyOfRange(SPS, 1, 9), Arrays.copyOfRange(PPS, 1, 8)));
    }
}
