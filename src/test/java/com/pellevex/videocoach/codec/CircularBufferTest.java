package com.pellevex.videocoach.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * The cases below show a ring of 16 MB with at most 4096 chunk slots.
 */
@RunWith(RobolectricTestRunner.class)
public class CircularBufferTest {
    private static final int MB = 1024 * 1024;

    /** Chunks of the given size, the i-th filled with i, a key frame every 3rd, i * 100 ms apart. */
    private static CircularBuffer filled(int chunks, int size) {
        return fill(new CircularBuffer(), chunks, size);
    }

    private static CircularBuffer fill(CircularBuffer buffer, int chunks, int size) {
        for (int i = 0; i < chunks; i++) {
            byte[] data = new byte[size];
            java.util.Arrays.fill(data, (byte) i);
            // Times are in microseconds: i * 100000 us = i * 100 ms. Key frames fall at 0, 3, 6
            // and so on.
            buffer.add(ByteBuffer.wrap(data), i % 3 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i * 100000L);
        }
        return buffer;
    }

    @Test
    public void emptyBufferHasNoIndex() {
        CircularBuffer buffer = new CircularBuffer();
        assertEquals(-1, buffer.getOldestIndex());
        assertEquals(-1, buffer.getNewestIndex());
        assertEquals(-1, buffer.firstIndex());
        assertEquals(-1, buffer.nextIndex(0, true));
        // An index with no chunk gives -1, even before anything is added.
        assertEquals(-1, buffer.getPresentationTime(0));
    }

    @Test
    public void chunksReadBackWithTheirTimeAndFlags() {
        CircularBuffer buffer = filled(5, 10);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer frame = buffer.getFrameData(4, info);
        assertEquals(10, info.size);
        assertEquals(400000L, info.presentationTimeUs);
        // getPresentationTime returns milliseconds: 400000 us becomes 400.
        assertEquals(400, buffer.getPresentationTime(4));
        assertEquals(0, info.flags);
        assertEquals(4, frame.get(9));
        ByteBuffer input = ByteBuffer.allocate(16);
        buffer.readFrame(input, 3, info);
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, info.flags);
        // readFrame copies into input and advances its position by the chunk's 10 bytes.
        assertEquals(10, input.position());
        // only the chunk's bytes are copied, from its position to its limit
        ByteBuffer part = ByteBuffer.wrap(new byte[] { 9, 1, 2, 9 });
        part.position(1).limit(3);
        buffer.add(part, 0, 500000L);
        assertArrayEquals(new byte[] { 1, 2 }, buffer.getFrameData(5, info).array());
    }

    @Test
    public void fullRingDropsTheOldestChunks() {
        // 4 MB chunks: the ring of 16 MB holds 4; the 5th wraps to the start over the 1st
        CircularBuffer buffer = filled(6, 4 * MB);
        assertEquals(2, buffer.getOldestIndex());
        assertEquals(5, buffer.getNewestIndex());
        // firstIndex is the oldest key frame held: 3, since 2 is not a key frame.
        assertEquals(3, buffer.firstIndex());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        assertEquals(2, buffer.getFrameData(2, info).get(0));
        assertEquals(5, buffer.getFrameData(5, info).get(4 * MB - 1));
        // An index that has left the ring reads as null.
        assertEquals(null, buffer.getFrameData(1, info));
        // a chunk that does not fit before the end drops the chunks after the head as well
        CircularBuffer wrapped = filled(3, 6 * MB);
        // Chunks 0 and 1 take 12 MB. Chunk 2 needs 6 of the 4 MB left, so it goes to the start
        // over chunk 0.
        assertEquals(1, wrapped.getOldestIndex());
        assertEquals(2, wrapped.getFrameData(2, info).get(0));
        // every slot used: the oldest chunk gives its slot, and its index does not come back
        CircularBuffer slots = filled(4097, 1);
        assertEquals(1, slots.getOldestIndex());
        assertEquals(4096, slots.getNewestIndex());
        // Chunk 4096 is at 4096 * 100 ms = 409600 ms.
        assertEquals(409600, slots.getPresentationTime(4096));
        assertEquals(-1, slots.getPresentationTime(0));
    }

    @Test
    public void stepsWithAndWithoutCycling() {
        CircularBuffer buffer = filled(5, 10);
        assertEquals(1, buffer.nextIndex(0, false));
        assertEquals(-1, buffer.nextIndex(4, false));
        assertEquals(0, buffer.nextIndex(4, true));
        // after a chunk that has left the ring: the oldest held
        assertEquals(0, buffer.nextIndex(7, true));

        assertEquals(3, buffer.forwardIndex(1, 2, true, false));
        assertEquals(-1, buffer.forwardIndex(3, 2, true, false));
        // The last argument wraps past either end: from 3, two steps forward passes the newest (4)
        // and lands on 0. Backward from 1, two steps lands on 4.
        assertEquals(0, buffer.forwardIndex(3, 2, true, true));
        assertEquals(2, buffer.forwardIndex(0, 2, false, false));
        assertEquals(-1, buffer.forwardIndex(0, 9, false, false));

        assertEquals(1, buffer.backwardIndex(3, 2, true, false));
        assertEquals(-1, buffer.backwardIndex(1, 2, true, false));
        assertEquals(4, buffer.backwardIndex(1, 2, true, true));
        assertEquals(3, buffer.backwardIndex(4, 3, false, false));
    }

    /** Saves the buffer's last seconds to a file with a new saver, and gives the file once it has its result. */
    private static java.io.File save(CircularBuffer buffer, int seconds, int expectedResult) throws Exception {
        java.io.File file = java.io.File.createTempFile("save", ".mp4");
        java.util.concurrent.BlockingQueue<Integer> result = new java.util.concurrent.LinkedBlockingQueue<Integer>();
        VideoFileSaver saver = new VideoFileSaver(buffer,
                android.media.MediaFormat.createVideoFormat("video/avc", 320, 240), result::add);
        saver.save(file, seconds);
        // The saver reports through the callback, so a blocking queue waits up to 10 s for its
        // result.
        assertEquals(Integer.valueOf(expectedResult), result.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        saver.release();
        return file;
    }

    /**
     * Newest chunk 99 is at 9.9 s, and 9.9 - 7 = 2.9 s. Chunk 29 is not a key frame but 30 is, so
     * chunks 30 to 99 give 70 chunks.
     */
    @Test
    public void saverWritesFromTheCutToTheNewestChunk() throws Exception {
        // 100 chunks 100 ms apart: 9.9 s; a 5 s save keeps the last 5 s plus its 2 s margin, from
        // the first key frame on: 10 bytes a chunk, from the key frame at 3.0 s to the newest
        assertEquals(70 * 10, save(filled(100, 10), 5, 0).length());
    }

    @Test
    public void saveLosingItsChunkGoesOnFromTheOldestAndStartsOnAKeyFrame() throws Exception {
        // every slot full: the encoder adds a chunk before the saver's first read, dropping the
        // chunk the save starts at; the oldest held then is not a key frame
        CircularBuffer buffer = new CircularBuffer() {
            boolean added;

            @Override
            public synchronized ByteBuffer getFrameData(int index, MediaCodec.BufferInfo info) {
                // Only the first read adds a chunk, so the drop happens once, after the saver has
                // picked its start.
                if (!added)
                    add(ByteBuffer.wrap(new byte[] { 0 }), 0, 409600000L);
                added = true;
                return super.getFrameData(index, info);
            }
        };
        byte[] saved = java.nio.file.Files.readAllBytes(save(fill(buffer, 4096, 1), 1000, 0).toPath());
        // from chunk 3, the first key frame held, to the newest
        assertEquals(4094, saved.length);
        // After the extra add, chunks 1 to 4096 are held. Chunks 3 to 4096 make 4094 one-byte
        // chunks, each holding its own index.
        assertEquals(3, saved[0]);
    }
}
