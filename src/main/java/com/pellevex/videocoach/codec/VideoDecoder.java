/*
 * Plays frames from a CircularBuffer through a MediaCodec decoder that renders to a Surface, one
 * frame per start call. The first start with a format builds and starts the codec, then launches a
 * CircularDecoder thread with its own Looper and waits until that thread can take messages. From
 * then on, in STATE_RUNNING, start, seek, flush and stop only post messages to that thread's
 * DecoderHandler, so all codec work runs serially there. Callers read the frame index through
 * synchronized accessors.
 */
package com.pellevex.videocoach.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.pellevex.videocoach.util.DeviceFlags;
import com.pellevex.videocoach.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoDecoder {
	protected static final String TAG = "CircularDecoder";
	
	private Surface surface;
	private MediaCodec codec;
	private CircularDecoder decoderThread;
	private CircularBuffer frameSource;
	private DecoderCallback callback;
	/**
	 * How far start got: stop uses it to choose which teardown steps to run, and the public calls
	 * act only in STATE_RUNNING.
	 */
	private int state;
	
	/**
	 * onFlush is called on the decoder thread, in place of a decode, on the first MSG_START after
	 * a decode hit an IllegalStateException.
	 */
	public interface DecoderCallback {
		void onFlush();
	}
	
	public VideoDecoder(CircularBuffer frameSource, Surface surface, DecoderCallback callback) {
		this.surface = surface;
		this.frameSource = frameSource;
		this.callback = callback;
		state = STATE_UNINITIALIZED;
	}
	
	private class CircularDecoder extends Thread {
		private MediaCodec codec;
		private CircularBuffer frameSource;
		private DecoderCallback callback;
		
		/**
		 * -1 means nothing decoded yet; written only through the synchronized setter, whose
		 * monitor getFrameIndex and peekFrameIndex share.
		 */
		private int frameIndex;
		/**
		 * Set from decodeFrame's result; true makes the next MSG_START call onFlush and clear it
		 * instead of decoding.
		 */
		boolean flushPending;
		
		private final Object lock = new Object();
		/**
		 * Guarded by lock: run sets it once the handler exists, so awaitReady and getHandler know
		 * the thread can take messages.
		 */
		private volatile boolean ready = false;
		/**
		 * Timestamp of the last frame queued to the codec, read by getPresentationTime on the
		 * caller's thread.
		 */
		private long presentationTime;
		private DecoderHandler handler;
		
		private class DecoderHandler extends Handler {
			private WeakReference<CircularDecoder> owner;

			public DecoderHandler(CircularDecoder owner) {
				this.owner = new WeakReference<CircularDecoder>(owner);
			}
			
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				CircularDecoder owner = this.owner.get();
				
				switch (what) {
				case MSG_START:
					owner.processPending();
					break;
				case MSG_SEEK_FORWARD:
					// arg2 bit 0 is relative and bit 1 is cycle, matching how seekForward and
					// seekBackward pack them; 3 means both true.
					owner.seekForward(msg.arg1, (msg.arg2 & 1) == 1, (msg.arg2 & 2) == 2);
					break;
				case MSG_SEEK_BACKWARD:
					owner.seekBackward(msg.arg1, (msg.arg2 & 1) == 1, (msg.arg2 & 2) == 2);
					break;
				case MSG_FLUSH_CODEC:
					owner.flushCodec();
					break;
				case MSG_STOP:
					owner.quitLooper();
					break;
				default:
					throw new RuntimeException("unknown message "+what);
				}
			}
		}
		
		public CircularDecoder(MediaCodec codec, CircularBuffer frameSource, DecoderCallback callback) {
			this.frameSource = frameSource;
			// -1 makes the first decodeFrame start at the buffer's first index.
			setFrameIndex(-1);
			this.codec = codec;
			this.callback = callback;
			setName("CircularDecoder");
		}
		
		private synchronized void setFrameIndex(int index) {
			frameIndex = index;
		}
		
		/**
		 * Only moves the index: since decodeFrame advances before decoding, the next MSG_START
		 * decodes the frame after the new index. A -1 from the buffer leaves the index unchanged.
		 */
		private void seekForward(int newIndex, boolean relative, boolean cycle) {
			int index = frameSource.forwardIndex(frameIndex, newIndex, relative, cycle);
			if (index != -1) {
				setFrameIndex(index);
			}
		}
		
		private void seekBackward(int newIndex, boolean relative, boolean cycle) {
			// With no frame decoded yet there is no position to step back from, so the seek is
			// dropped.
			if (frameIndex != -1) {
				int index = frameSource.backwardIndex(frameIndex, newIndex, relative, cycle);
				if (index != -1) {
					setFrameIndex(index);
				}
			}
		}
		
		@TargetApi(21)
		private boolean decodeFrame() {
			Logger.debug(TAG, "decodeFrame()");
			
			try {
				ByteBuffer[] inputBuffers = null;
				
				if (!DeviceFlags.atLeastApi21) {
					inputBuffers = codec.getInputBuffers();
					codec.getOutputBuffers();
				}
				
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				
				// advance to the next frame index
				if (frameIndex == -1) {
					setFrameIndex(frameSource.firstIndex());
				} else {
					// A -1 here means no frame is available, so nothing is queued and the method
					// returns false.
					setFrameIndex(frameSource.nextIndex(frameIndex, true));
				}
				
				Logger.debug(TAG, "decodeFrame() index="+frameIndex);
				
				if (frameIndex != -1) {
					// get a decoder input buffer
					ByteBuffer buffer = null;
					// A -1 timeout blocks this thread until the codec frees an input buffer.
					int inputBufferIndex = codec.dequeueInputBuffer(-1);
					if (inputBufferIndex >= 0) {
						if (DeviceFlags.atLeastApi21) {
							buffer = codec.getInputBuffer(inputBufferIndex);
						} else {
							buffer = inputBuffers[inputBufferIndex];
							buffer.clear();
						}
						
						// fill the input buffer with our frame data
						frameSource.readFrame(buffer, frameIndex, info);
						
						// queue the input buffer for decoder
						codec.queueInputBuffer(inputBufferIndex, 0, info.size, info.presentationTimeUs, info.flags);
						
						presentationTime = info.presentationTimeUs;
						
						// get the decoder output: up to 10 ms for a frame, then all that is
						// ready, so that the frame shown keeps up with the frame queued
						int outputBufferIndex;
						long timeoutUs = 10000;
						do {
							outputBufferIndex = codec.dequeueOutputBuffer(info, timeoutUs);
							switch (outputBufferIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								codec.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								break;
							default:
								// true renders the buffer to the Surface given to configure in
								// start.
								codec.releaseOutputBuffer(outputBufferIndex, true);
								// After one frame is rendered the wait drops to zero, so the loop
								// only drains frames already decoded; if nothing arrives within 10
								// ms, the first INFO_TRY_AGAIN_LATER ends the loop with nothing
								// rendered.
								timeoutUs = 0;
								break;
							}
						} while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
					}
				}
				
				return false;
			} catch (IllegalStateException e) {
			}
			
			// Reached only when a codec call threw IllegalStateException; processPending stores
			// this as flushPending.
			return true;
		}
		
		/**
		 * Each MSG_START does at most one of: report a pending flush, or run one decode step.
		 */
		private void processPending() {
			if (flushPending) {
				callback.onFlush();
				flushPending = false;
			} else if (frameSource != null) {
				flushPending = decodeFrame();
			}
		}
		
		private void quitLooper() {
			// Ends Looper.loop in run, which then clears the handler and lets the thread finish
			// for stop's join.
			Looper.myLooper().quit();
			
		}
		
		public synchronized int getFrameIndex() {
			return frameIndex;
		}	
		
		public synchronized int peekFrameIndex(boolean increment) {
			return frameSource.nextIndex(frameIndex, increment);
		}
		
		/**
		 * Runs on the decoder thread, so it lands between decode steps rather than during one.
		 */
		public void flushCodec() {
			codec.flush();
		}
		
		public void awaitReady() {
			synchronized (lock) {
				while (!ready) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		public DecoderHandler getHandler() {
			synchronized (lock) {
				if (!ready) {
					throw new RuntimeException("not ready");
				}
			}
			
			return handler;
		}

		@Override
		public void run() {
			// The Looper must exist before the handler is created so the handler binds to this
			// thread.
			Looper.prepare();

			handler = new DecoderHandler(this);
			
			synchronized (lock) {
				ready = true;
				lock.notify();
			}

			Looper.loop();
			
			synchronized (lock) {
				ready = false;
				handler = null;
			}
		}
	}
	
	public int nextFrameIndex(boolean increment) {
		if (state == STATE_RUNNING) {
			return decoderThread.peekFrameIndex(increment);
		}
		
		return -1;
	}
	
	@TargetApi(18)
	public String getDecoderName() {
		// From API 18 the codec in use names itself; below it, the first non-encoder that lists
		// video/avc is reported instead.
		if (DeviceFlags.atLeastApi18) {
			if (codec != null) {
				return codec.getName();
			} else {
				return "not set";
			}
		} else {
			// don't know the codec so I will search through list to find
			// a decoder that supports AVC and return its codec name
			int infoIndex = 0;
			boolean supportsAVC = false;
			
			while (infoIndex < MediaCodecList.getCodecCount()) {
				MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(infoIndex);
				String[] formats = mediaCodecInfo.isEncoder() ? new String[0] : mediaCodecInfo.getSupportedTypes();
				for (String format : formats) {
					if (format.equals("video/avc")) {
						supportsAVC = true;
						break;
					}
				}
				
				if (supportsAVC) {
					break;
				} else {
					infoIndex++;
				}
			}
	
			MediaCodecInfo mCodecInfo = MediaCodecList.getCodecInfoAt(infoIndex);
			
			if (mCodecInfo != null) {
				return mCodecInfo.getName();
			}
			
			return "not set";
		}
	}
	
	@TargetApi(18)
	public String[] getSupportedTypes() {
		// Same search as getDecoderName; with API 18 and no codec yet, the empty array at the end
		// is returned.
		if (DeviceFlags.atLeastApi18) {
			if (codec != null) {
				return codec.getCodecInfo().getSupportedTypes();
			}
		} else {
			// don't know the codec so I will search through list to find
			// a decoder that supports AVC and return its supported types
			int infoIndex = 0;
			boolean supportsAVC = false;
			
			while (infoIndex < MediaCodecList.getCodecCount()) {
				MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(infoIndex);
				String[] formats = mediaCodecInfo.isEncoder() ? new String[0] : mediaCodecInfo.getSupportedTypes();
				for (String format : formats) {
					if (format.equals("video/avc")) {
						supportsAVC = true;
						break;
					}
				}
				
				if (supportsAVC) {
					break;
				} else {
					infoIndex++;
				}
			}
	
			MediaCodecInfo mCodecInfo = MediaCodecList.getCodecInfoAt(infoIndex);
			
			if (mCodecInfo != null) {
				return mCodecInfo.getSupportedTypes();
			}
		}
		
		return new  String[0];
	}
	
	public void seekForward(int newIndex, boolean relative, boolean cycle) {
		if (state == STATE_RUNNING) {
			Handler handler = decoderThread.getHandler();
			Message message = handler.obtainMessage(MSG_SEEK_FORWARD);
			message.arg1 = newIndex;
			// Packs relative into bit 0 and cycle into bit 1: relative true with cycle false gives
			// 1, both true give 3.
			message.arg2 = (cycle ? 1 : 0) << 1 | (relative ? 1 : 0);
			handler.sendMessage(message);
		}
	}
	
	public void seekBackward(int newIndex, boolean relative, boolean cycle) {
		if (state == STATE_RUNNING) {
			Handler handler = decoderThread.getHandler();
			Message message = handler.obtainMessage(MSG_SEEK_BACKWARD);
			message.arg1 = newIndex;
			message.arg2 = (cycle ? 1 : 0) << 1 | (relative ? 1 : 0);
			handler.sendMessage(message);
		}
	}
	
	public long getPresentationTime() {
		if (state == STATE_RUNNING) {
			return decoderThread.presentationTime;
		} else {
			return 0l;
		}
	}
	
	public int getFrameIndex() {
		if (state == STATE_RUNNING) {
			return decoderThread.getFrameIndex();
		} else {
			return -1;
		}
	}
	
	/**
	 * States in the order start reaches them; stop falls through from the current one down to
	 * release.
	 */
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_CONFIGURING = 1;
	private static final int STATE_STARTING = 2;
	private static final int STATE_STARTED = 3;
	private static final int STATE_RUNNING = 4;
	
	private static final int MSG_START = 1;
	private static final int MSG_SEEK_FORWARD = 2;
	private static final int MSG_SEEK_BACKWARD = 3;
	private static final int MSG_FLUSH_CODEC = 4;
	private static final int MSG_STOP = 5;
	
	public void flush() {
		if (state == STATE_RUNNING) {
			Handler handler = decoderThread.getHandler();
			handler.sendMessage(handler.obtainMessage(MSG_FLUSH_CODEC));
		}
	}
	
	@TargetApi(21)
	public void start(MediaFormat mediaFormat) throws IOException {
		if (state == STATE_RUNNING) {
			Handler handler = decoderThread.getHandler();
			handler.sendMessage(handler.obtainMessage(MSG_START));
		} else if (mediaFormat != null) {
			if (DeviceFlags.atLeastApi21) {
				MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
				String codecName = codecList.findDecoderForFormat(mediaFormat);
				codec = MediaCodec.createByCodecName(codecName);
			} else {
				codec = MediaCodec.createDecoderByType("video/avc");
			}
			
			state = STATE_CONFIGURING;
			
			codec.configure(mediaFormat, surface, null, 0);
			
			state = STATE_STARTING;
			codec.start();
			
			state = STATE_STARTED;

			decoderThread = new CircularDecoder(codec, frameSource, callback);
			decoderThread.start();
			// Waits for the handler so getHandler calls made in STATE_RUNNING do not throw.
			decoderThread.awaitReady();
			
			state = STATE_RUNNING;
		}
	}
	
	@TargetApi(21)
	public void stop() {
		switch (state) {
		case STATE_RUNNING:
			// the thread has been started so we need to stop it
			Handler handler = decoderThread.getHandler();
			// Messages already queued are handled before MSG_STOP; join then waits for the thread
			// to leave its loop.
			handler.sendMessage(handler.obtainMessage(MSG_STOP));
			
			try {
				decoderThread.join();
			} catch (InterruptedException e) {
			}
			// fall through
		case STATE_STARTED:
			// the codec has been started so stop it
			try {
				codec.flush();
				codec.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// fall through
		case STATE_STARTING:
			if (DeviceFlags.atLeastApi21) {
				try {
					codec.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// fall through
		case STATE_CONFIGURING:
			try {
				codec.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// Cleared in every state, including uninitialized, so a later start builds a new codec.
		codec = null;
		state = STATE_UNINITIALIZED;
	}
}
