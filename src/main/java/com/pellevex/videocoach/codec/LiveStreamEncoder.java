/*
 * Pulls a live HLS stream from a camera host over HTTP and hands its H.264 samples to a listener
 * at roughly the frame rate. On the handler's thread, a fetch task reads the playlist, and when
 * its media sequence grows it writes the playlist to the cache directory and chains download tasks
 * for the new segments, returning to fetching when none are left. Each downloaded file goes to an
 * extractor thread that splits the AVC track into samples and appends them, with synthetic
 * timestamps, to a synchronized queue. A separate polling task takes one sample per tick and
 * passes it on; stop() ends extraction and polling and keeps new fetches or downloads from being
 * posted.
 */
package com.pellevex.videocoach.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import com.pellevex.videocoach.util.HttpRequest;
import com.pellevex.videocoach.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LiveStreamEncoder implements Encoder {
	public static final String SUPPORTED_SIZES[] = {"432x240"};

	private final int bitRate = 512 * 1000;
	private final float frameRate = 22.5f;
	/**
	 * The host comes from the videocoach.gopro.host system property, falling back to the built-in
	 * address.
	 */
	private final String playlistUrl = "http://" + System.getProperty("videocoach.gopro.host", "10.5.5.9") + ":8080/live/amba.m3u8";
	private final String segmentBaseUrl = "http://" + System.getProperty("videocoach.gopro.host", "10.5.5.9") + ":8080/live/";
	private String cacheDir = Environment.getExternalStorageDirectory() + "/videocoach/tmp/";
	
	private EncoderListener listener;
	private Handler handler;
	private ExtractorThread extractor;
	/**
	 * Last accepted #EXT-X-MEDIA-SEQUENCE value; start() sets it to -1, meaning no playlist has
	 * been taken yet.
	 */
	private long mediaSequence;
	private List<String> segmentUris;
	private int segmentIndex;
	/**
	 * Queue of extracted samples, filled by the extractor thread and drained by pollBufferTask;
	 * every access goes through a synchronized method.
	 */
	private List<SampleEntry> buffers;
	private MediaFormat outputFormat;
	private long presentationTimeUs;
	private boolean stopped;

	private Runnable fetchPlaylistTask = new Runnable() {
		public void run() {
			HttpRequest request = new HttpRequest() {
				public void onResponse(int status, String msg, String body) {
					if (status == 200) {
						long sequence = parseMediaSequence(body);
						// Only a newer sequence counts as a change; a playlist without the tag
						// parses as -1 and is never taken, so fetching repeats.
						if (sequence > mediaSequence) {
							listener.onEncoderEvent(0, 0, null);
							writePlaylist(body);
							segmentUris = parseSegmentUris(body);
							if (mediaSequence == -1)
								segmentIndex = 0;
							else {
								// Only segments added since the last playlist are downloaded: with
								// a previous sequence of 10, a new sequence of 12 and 5 URIs, the
								// index is 5 - 2 = 3, so the last two are fetched. A jump larger
								// than the list goes negative and is clamped to 0.
								segmentIndex = segmentUris.size() - (int) (sequence - mediaSequence);
								if (segmentIndex < 0)
									segmentIndex = 0;
							}
							scheduleDownload();
							// Assigned only after the index is computed, because that computation
							// needs the previous sequence.
							mediaSequence = sequence;
						} else {
							scheduleFetch();
						}
					} else {
						listener.onEncoderEvent(1, 0, null);
						scheduleFetch();
					}
				}
			};
			request.setUrl(playlistUrl);
			request.execute();
		}
	};

	private Runnable downloadSegmentTask = new Runnable() {
		public void run() {
			if (segmentIndex < segmentUris.size()) {
				String uri = segmentUris.get(segmentIndex);
				// A URI whose canonical location falls outside the cache directory, such as one
				// climbing out with ../, is skipped and reported with event 4.
				if (!isInsideCacheDir(uri)) {
					segmentIndex++;
					listener.onEncoderEvent(4, 0, null);
					scheduleDownload();
					return;
				}
				HttpRequest request = new HttpRequest() {
					public void onResponse(int status, String msg, String body) {
						// The body is read as a path, and the part after its last slash names the
						// cached file handed to the extractor.
						int pos = body.lastIndexOf("/");
						String segmentFile = body.substring(pos + 1);
						if (status == 200) {
							extractSegment(segmentFile);
							listener.onEncoderEvent(3, 0, null);
						} else {
							listener.onEncoderEvent(4, 0, null);
						}
						scheduleDownload();
					}
				};
				request.setUrl(segmentBaseUrl + uri);
				request.setDownloadPath(cacheDir + uri);
				request.execute();
				// The next download is posted to the handler, so it runs after this increment and
				// picks the following URI.
				segmentIndex++;
			} else {
				scheduleFetch();
			}
		}
	};
	
	private Runnable pollBufferTask = new Runnable() {
		public void run() {
			if (!stopped) {
				long delay;
				SampleEntry entry = pollBuffer();
				if (entry != null)
					listener.onBufferReady(entry.buffer, entry.sampleFlag, entry.timestampUs);
				else
					listener.onEncoderEvent(6, 0, null);

				// Adjust the polling rate to the queue fill level
				if (getBufferCount() > 10)
					delay = 42;
				else if (getBufferCount() < 8)
					delay = 46;
				else
					delay = 44;
				// One frame lasts 1000000 / 22.5 ≈ 44444 µs, so 44 ms roughly keeps pace; a queue
				// above 10 drains faster at 42 ms and one below 8 refills at 46 ms.
				handler.postDelayed(this, delay);
			}
		}
	};
	
	/**
	 * Must run on a thread with a Looper, since the Handler binds to it; polling starts here,
	 * before start() is called.
	 */
	public LiveStreamEncoder(EncoderListener listener) {
		this.listener = listener;
		this.segmentUris = new ArrayList<String>();
		createDirectory(cacheDir);
		handler = new Handler();
		buffers = new ArrayList<SampleEntry>();
		handler.post(pollBufferTask);
	}
	
	private void createDirectory(String path) {
		File file = new File(path);
		if (!file.exists())
			file.mkdirs();
	}

	private boolean isInsideCacheDir(String uri) {
		try {
			// Canonical paths resolve . and .. segments; the trailing separator keeps a sibling
			// directory that shares the name prefix from matching.
			String base = new File(cacheDir).getCanonicalPath() + File.separator;
			String target = new File(cacheDir + uri).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	private class SampleEntry {
		private ByteBuffer buffer;
		private int sampleFlag;
		private long timestampUs;
	}

	private synchronized void addBuffer(ByteBuffer buffer, int sampleFlag, long timestampUs) {
		SampleEntry entry = new SampleEntry();
		entry.buffer = buffer;
		entry.sampleFlag = sampleFlag;
		entry.timestampUs = timestampUs;
		buffers.add(entry);
	}
	
	@Override
	public int getCapabilities() {
		return 0;
	}

	@Override
	public void start(CircularBuffer buffer) {
		// Create the extraction thread
		extractor = new ExtractorThread();
		// The thread exists before the first fetch so downloaded segments have an extractor to
		// enqueue into.
		extractor.start();
		
		// After a stop() the polling starts again; before one it runs since construction.
		if (stopped)
			handler.post(pollBufferTask);
		stopped = false;
		// -1 lets the first playlist be accepted and downloaded from its first segment.
		mediaSequence = -1;
		scheduleFetch();
		presentationTimeUs = 0;
	}
	
	private void writePlaylist(String body) {
		// Overwritten with each accepted playlist; write errors are only printed.
		File file = new File(cacheDir + "amba.m3u8");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(body);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void extractSegment(String segmentFile) {
		extractor.enqueuePath(cacheDir + segmentFile);
	}
	
	private class ExtractorThread extends Thread {
		private List<String> pendingPaths;
		private volatile boolean stopRequested;
		
		private ExtractorThread() {
			pendingPaths = new ArrayList<String>();
			stopRequested = false;
			setName("GoProEncoder");
		}

		private void extractSamples(String path) {
			boolean found = false;
			MediaExtractor extractor = new MediaExtractor();
			try {
				extractor.setDataSource(path);
				int n = extractor.getTrackCount();
				for (int i = 0; i < n; i++) {
					MediaFormat format = extractor.getTrackFormat(i);
					String mimeType = format.getString(MediaFormat.KEY_MIME);
					if (mimeType.toLowerCase().equals("video/avc")) {
						outputFormat = format;
						extractor.selectTrack(i);
						found = true;
						break;
					}
				}
				if (found) {
					// The file length bounds every sample in it, so the first buffer is sized to
					// the whole file.
					int fileSize = (int) new File(path).length();
					ByteBuffer buffer = ByteBuffer.allocateDirect(fileSize);
					int sampleSize;
					// Only the first sample gets flag 1
					int sampleFlag = 1;
					while ((sampleSize = extractor.readSampleData(buffer, 0)) >= 0) {
						// The sample is the first sampleSize bytes; readSampleData sets these bounds
						// itself only from API 21 on.
						buffer.limit(sampleSize).position(0);
						addBuffer(buffer, sampleFlag, presentationTimeUs);
						if (sampleFlag == 1)
							sampleFlag = 0;
						// Timestamps are synthetic and continue across segments, stepping by about
						// 44444 µs per sample at 22.5 fps.
						presentationTimeUs += 1000000 / frameRate;
						if (!extractor.advance())
							break;
						// Each sample needs its own buffer because the queued entry keeps a
						// reference; the remaining bytes bound the rest, e.g. a 100000-byte file
						// with a 30000-byte first sample gets a 70000-byte next buffer.
						buffer = ByteBuffer.allocateDirect(fileSize -= sampleSize);
					}
				} else {
					// Without an AVC track, the MIME types and video sizes are reported with event
					// 5.
					String info = "";
					for (int i = 0; i < n; i++) {
						MediaFormat format = extractor.getTrackFormat(i);
						info += " " + format.getString(MediaFormat.KEY_MIME);
						if (format.getString(MediaFormat.KEY_MIME).startsWith("video"))
							info += " " + format.getInteger(MediaFormat.KEY_WIDTH)
									+ "x" + format.getInteger(MediaFormat.KEY_HEIGHT);
					}
					listener.onEncoderEvent(5, 0, info);
				}
			} catch (IOException e) {
				e.printStackTrace();
				listener.onEncoderEvent(5, 0, e.getMessage());
			} finally {
				extractor.release();
			}
		}
		
		private synchronized void enqueuePath(String path) {
			pendingPaths.add(path);
			// Interrupting cuts the run loop's 500 ms sleep short so the new path is extracted
			// without waiting.
			interrupt();
		}
		
		private synchronized boolean hasPending() {
			return !pendingPaths.isEmpty();
		}

		private synchronized String peekFirstPath() {
			return pendingPaths.get(0);
		}

		private synchronized void removeFirstPath() {
			pendingPaths.remove(0);
		}

		private void stopAndJoin() {
			stopRequested = true;
			try {
				interrupt();
				// The interrupt wakes a sleeping loop, so join() returns once the loop reaches its
				// stopRequested check.
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pendingPaths.clear();
		}

		@Override
		public void run() {
			while (true) {
				if (stopRequested)
					break;
				while (hasPending()) {
					// The path is removed only after extraction, so hasPending stays true while it
					// is being processed.
					extractSamples(peekFirstPath());
					removeFirstPath();
				}
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void feedData(byte[] data, long timestamp) {
	}

	@Override
	public Surface getInputSurface() {
		return null;
	}

	@Override
	public int getBitRate() {
		return bitRate;
	}

	@Override
	public float getFrameRate() {
		return frameRate;
	}

	@Override
	public void stop() {
		// Setting stopped first keeps scheduleFetch and scheduleDownload from posting again and
		// makes an already queued poll tick return without reposting.
		stopped = true;
		if (extractor != null)
			extractor.stopAndJoin();
		handler.removeCallbacks(pollBufferTask);
	}

	@Override
	public void release() {		
	}

	@Override
	public MediaFormat getOutputFormat() {
		return outputFormat;
	}

	private long parseMediaSequence(String body) {
		long sequence = -1;
		String[] lines = body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
				try {
					// An unparsable value is ignored, keeping -1 or the last valid tag value.
					sequence = Long.valueOf(lines[i].substring("#EXT-X-MEDIA-SEQUENCE:".length()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return sequence;
	}
	
	private List<String> parseSegmentUris(String body) {
		List<String> uris = new ArrayList<String>();
		String[] lines = body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Each segment URI is taken as the line right after its #EXTINF tag.
			if (lines[i].startsWith("#EXTINF:")) {
				if (i + 1 < lines.length)
					uris.add(lines[i + 1]);
			}
		}
		return uris;
	}

	private void scheduleFetch() {
		if (!stopped)
			handler.post(fetchPlaylistTask);
	}
	
	private void scheduleDownload() {
		if (!stopped)
			handler.post(downloadSegmentTask);
	}
	
	private synchronized SampleEntry pollBuffer() {
		if (buffers.size() > 0) {
			Logger.debug("!GoProEncoder", "buffer queue size : " + buffers.size());
			SampleEntry entry = buffers.get(0);
			buffers.remove(0);
			return entry;
		} else {
			Logger.debug("!GoProEncoder", "buffer queue empty !");
			return null;
		}
	}
	
	private synchronized int getBufferCount() {
		return buffers.size();
	}
}
