package com.pellevex.videocoach.codec;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    @Test
    public void seekFlagsReachTheBufferAsGiven() throws Exception {
        final List<String> seeks = new ArrayList<String>();
        CircularBuffer buffer = new CircularBuffer() {
            @Override
            public synchronized int forwardIndex(int index, int n, boolean relative, boolean cycle) {
                seeks.add("forward " + index + " " + n + " " + relative + " " + cycle);
                return 7;
            }

            @Override
            public synchronized int backwardIndex(int index, int n, boolean relative, boolean cycle) {
                seeks.add("backward " + index + " " + n + " " + relative + " " + cycle);
                return 3;
            }
        };
        CircularEncoderTest.addAvcCodec(false, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        VideoDecoder decoder = new VideoDecoder(buffer, null, null);
        decoder.start(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480));
        decoder.seekForward(2, true, false);
        decoder.seekForward(5, false, true);
        decoder.seekBackward(1, true, false);
        decoder.seekBackward(4, false, true);
        decoder.stop(); // the decoder thread handles the seeks before it stops
        assertEquals("[forward -1 2 true false, forward 7 5 false true, backward 7 1 true false, backward 3 4 false true]",
                seeks.toString());
    }
}
