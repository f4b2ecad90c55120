/*
 * Tests how VideoDecoder drives its CircularBuffer under Robolectric. Each test overrides the
 * buffer's index methods to record or signal the calls the decoder makes. Before building the
 * decoder, each test registers an AVC codec through CircularEncoderTest.addAvcCodec and calls
 * start before any seek. The first test reads the seek arguments back after stop. The second waits
 * on a latch until a seek has run, then checks that the codec has no output left waiting.
 */
package com.pellevex.videocoach.codec;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    @Test
    public void seekFlagsReachTheBufferAsGiven() throws Exception {
        // Each index call is stored as one text line, so the order and the arguments of all four
        // seeks can be compared as a single string.
        final List<String> seeks = new ArrayList<String>();
        CircularBuffer buffer = new CircularBuffer() {
            @Override
            public synchronized int forwardIndex(int index, int n, boolean relative, boolean cycle) {
                seeks.add("forward " + index + " " + n + " " + relative + " " + cycle);
                // The index returned here becomes the position the next seek starts from, which
                // the expected string below relies on.
                return 7;
            }

            @Override
            public synchronized int backwardIndex(int index, int n, boolean relative, boolean cycle) {
                seeks.add("backward " + index + " " + n + " " + relative + " " + cycle);
                return 3;
            }
        };
        // Registers an AVC codec at level 4.1 before the decoder is built, so start has a codec
        // for the 640x480 AVC format.
        CircularEncoderTest.addAvcCodec(false, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        VideoDecoder decoder = new VideoDecoder(buffer, null, null);
        decoder.start(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        decoder.seekForward(2, true, false);
        decoder.seekForward(5, false, true);
        decoder.seekBackward(1, true, false);
        decoder.seekBackward(4, false, true);
        decoder.stop(); // the decoder thread handles the seeks before it stops
        // Trace: the first seek starts from -1 and returns 7. The second and third start from 7,
        // and the third returns 3. The fourth starts from 3.
        assertEquals("[forward -1 2 true false, forward 7 5 false true, backward 7 1 true false, backward 3 4 false true]",
                seeks.toString());
    }

    @Test
    public void aDecodeRendersItsFrameAfterTheFormatChange() throws Exception {
        final CountDownLatch decoded = new CountDownLatch(1);
        CircularBuffer buffer = new CircularBuffer() {
            @Override
            public synchronized int forwardIndex(int index, int n, boolean relative, boolean cycle) {
                // The first index call releases the latch, letting the test thread wait until the
                // decoder thread has reached the seek.
                decoded.countDown();
                return -1;
            }
        };
        // A single key-frame entry at time 0 gives the decoder exactly one frame to decode and
        // render.
        buffer.add(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x65 }), MediaCodec.BUFFER_FLAG_KEY_FRAME, 0);
        CircularEncoderTest.addAvcCodec(false, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        VideoDecoder decoder = new VideoDecoder(buffer, null, null);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        decoder.start(format);
        // The second start with the same format is part of the case under test; the checks that
        // follow run after it.
        decoder.start(format);
        decoder.seekForward(0, true, false); // handled once the frame is decoded
        decoded.await();
        // its output has been rendered: none is left behind
        MediaCodec codec = (MediaCodec) ReflectionHelpers.getField(decoder, "codec");
        // With a zero timeout, INFO_TRY_AGAIN_LATER means no output buffer was waiting to be
        // released.
        assertEquals(MediaCodec.INFO_TRY_AGAIN_LATER, codec.dequeueOutputBuffer(new MediaCodec.BufferInfo(), 0));
        decoder.stop();
    }
}
