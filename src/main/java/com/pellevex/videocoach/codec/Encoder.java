/*
 * Defines the contract for a video source that a caller starts, feeds or reads, then stops and
 * releases; results come back through the nested listener as events, ready buffers and frame info.
 */
package com.pellevex.videocoach.codec;

import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public interface Encoder {
	public static interface EncoderListener {
		public void onEncoderEvent(int event, long numFrames, String info);
		public void onBufferReady(ByteBuffer buffer, int sampleFlag, long timestamp);
		public void onFrameInfo(int code, int arg1, int arg2, int arg3);
	}

	public int getCapabilities();
	public void start(CircularBuffer buffer);
	public void feedData(byte[] data, long timestamp);
	public Surface getInputSurface();
	public int getBitRate();
	public float getFrameRate();
	public void stop();
	public void release();
	public MediaFormat getOutputFormat();
}
