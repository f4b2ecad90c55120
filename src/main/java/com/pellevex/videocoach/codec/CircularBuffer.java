package com.pellevex.videocoach.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Ring of encoded chunks: their bytes in one ring of CAPACITY bytes, and each chunk's place,
 * size, flags and time in a ring of slots. Adding a chunk drops the oldest chunks whose bytes or
 * slot it needs. An index counts the chunks added, up to INDEXES, so that the index of a chunk that
 * has been dropped does not come back with a newer one; its slot is index % SLOTS. -1 means "no
 * index".
 * <p>
 * The encoder adds on its own thread while the decoders and the saver read on theirs, so every
 * method is synchronized.
 */
public class CircularBuffer {
    private static final int CAPACITY = 16 * 1024 * 1024;
    private static final int SLOTS = 4096;
    /**
     * 4096 << 18 = 2^30. Because it is a multiple of SLOTS, index % SLOTS runs on from 4095 to 0
     * when the index wraps from INDEXES - 1 to 0.
     */
    private static final int INDEXES = SLOTS << 18;
    /** The highest frame rate of the sources: the camera asks for 30, the Wi-Fi camera sends 30. */
    private static final int MAX_FRAME_RATE = 30;

    private final ByteBuffer data = ByteBuffer.allocateDirect(CAPACITY);
    private final int[] offsets = new int[SLOTS];
    private final int[] sizes = new int[SLOTS];
    private final int[] flags = new int[SLOTS];
    private final long[] timesUs = new long[SLOTS];
    private int oldest;
    private int count;

    /**
     * How many seconds of video at the given bit rate the ring holds: its bytes, or at low bit
     * rates its slots, whichever runs out first.
     */
    public static int getMaxDurationSeconds(int bitRate) {
        // 16 MiB is 134,217,728 bits, which lasts 33 s at 4 Mbit/s. The slots give 4096 / 30 = 136
        // s, so the result is 33. bitRate must be above 0 because it is a divisor.
        return (int) Math.min((long) CAPACITY * 8 / bitRate, SLOTS / MAX_FRAME_RATE);
    }

    /**
     * Copies the chunk between the buffer's position and limit into the ring.
     */
    public synchronized void add(ByteBuffer buffer, int flag, long ptsUs) {
        int size = buffer.remaining();
        // A chunk larger than the whole ring is dropped without notice.
        if (size > CAPACITY)
            return;
        int head = 0;
        if (count > 0) {
            int newest = getNewestIndex();
            head = offsets[newest % SLOTS] + sizes[newest % SLOTS];
        }
        // A chunk that does not fit before the end of the ring starts again at 0; the chunks
        // between the head and the end are dropped with it.
        boolean wrap = head + size > CAPACITY;
        int start = wrap ? 0 : head;
        while (count > 0) {
            int o = offsets[oldest % SLOTS];
            // The oldest chunk goes when its bytes overlap the new chunk, when all SLOTS are
            // taken, or, on wrap, when it lies between the head and the end.
            boolean overwritten = o < start + size && o + sizes[oldest % SLOTS] > start;
            if (count < SLOTS && !overwritten && !(wrap && o >= head))
                break;
            oldest = (oldest + 1) % INDEXES;
            count--;
        }
        // The slot of the index that the new chunk takes, one past the newest.
        int slot = (oldest + count) % SLOTS;
        // Duplicates are used so that neither the ring's nor the caller's position moves.
        ByteBuffer target = data.duplicate();
        target.position(start);
        target.put(buffer.duplicate());
        offsets[slot] = start;
        sizes[slot] = size;
        flags[slot] = flag;
        timesUs[slot] = ptsUs;
        count++;
    }

    private boolean isValid(int index) {
        return index >= 0 && index < INDEXES && age(index) < count;
    }

    /** Place of a valid index from the oldest chunk, 0 for the oldest. */
    private int age(int index) {
        // Adding INDEXES keeps this positive once indexes have wrapped past INDEXES - 1 to 0.
        return (index - oldest + INDEXES) % INDEXES;
    }

    public synchronized int getOldestIndex() {
        return count > 0 ? oldest : -1;
    }

    public synchronized int getNewestIndex() {
        return count > 0 ? (oldest + count - 1) % INDEXES : -1;
    }

    /**
     * Where decoding starts: the oldest key frame, else the oldest chunk.
     */
    public synchronized int firstIndex() {
        for (int i = 0; i < count; i++) {
            int index = (oldest + i) % INDEXES;
            if ((flags[index % SLOTS] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                return index;
        }
        return getOldestIndex();
    }

    /**
     * The chunk after index. After the newest chunk it is -1, or with cycle the firstIndex().
     * After a chunk that has left the ring, it is the oldest chunk held.
     */
    public synchronized int nextIndex(int index, boolean cycle) {
        if (!isValid(index))
            return index < 0 || index >= INDEXES ? -1 : getOldestIndex();
        if (index == getNewestIndex())
            return cycle ? firstIndex() : -1;
        return (index + 1) % INDEXES;
    }

    /**
     * With relative, the chunk n places after index: past the newest it is -1, or with cycle it
     * goes on from the oldest. Without relative, n itself when it is a valid index.
     */
    public synchronized int forwardIndex(int index, int n, boolean relative, boolean cycle) {
        if (!relative)
            return isValid(n) ? n : -1;
        return moveBy(index, n, cycle);
    }

    /**
     * As forwardIndex, n places before index; before the oldest it goes on from the newest.
     */
    public synchronized int backwardIndex(int index, int n, boolean relative, boolean cycle) {
        if (!relative)
            return isValid(n) ? n : -1;
        return moveBy(index, -n, cycle);
    }

    private int moveBy(int index, int n, boolean cycle) {
        if (!isValid(index))
            return -1;
        int age = age(index) + n;
        if (age < 0 || age >= count) {
            if (!cycle)
                return -1;
            // With count 10, one before the oldest (age -1) becomes age 9, the newest.
            age = (age % count + count) % count;
        }
        return (oldest + age) % INDEXES;
    }

    /**
     * Presentation time of the chunk in milliseconds, -1 for an invalid index.
     */
    public synchronized long getPresentationTime(int index) {
        return isValid(index) ? timesUs[index % SLOTS] / 1000 : -1;
    }

    /**
     * A copy of the chunk, with its size, flags and time in info; null for an invalid index.
     */
    public synchronized ByteBuffer getFrameData(int index, MediaCodec.BufferInfo info) {
        if (!isValid(index))
            return null;
        // A copy, so that later adds that overwrite the ring do not change it.
        ByteBuffer copy = ByteBuffer.allocate(sizes[index % SLOTS]);
        readFrame(copy, index, info);
        copy.flip();
        return copy;
    }

    /**
     * Puts the chunk into buffer at its position, with its size, flags and time in info; an
     * invalid index puts nothing and gives size 0.
     */
    public synchronized void readFrame(ByteBuffer buffer, int index, MediaCodec.BufferInfo info) {
        if (!isValid(index)) {
            info.set(0, 0, 0, 0);
            return;
        }
        int slot = index % SLOTS;
        ByteBuffer chunk = data.duplicate();
        chunk.limit(offsets[slot] + sizes[slot]);
        chunk.position(offsets[slot]);
        buffer.put(chunk);
        info.set(0, sizes[slot], timesUs[slot], flags[slot]);
    }
}
