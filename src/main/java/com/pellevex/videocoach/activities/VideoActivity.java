/*
 * Runs the coaching screen: it opens the source chosen in settings, has its encoder fill a
 * CircularBuffer, and moves up to four VideoDecoders from a tick on the main Handler every
 * TICK_MS. onResume builds a fresh buffer, the source and the decoders, and onPause tears them all
 * down, so each resume starts with empty video. Decoders draw into Surfaces that arrive through
 * onSurfaceReady. In realtime each decoder trails the newest chunk by its view's delay. In replay
 * they cycle through the buffer, slowed by playbackRate, or are stepped by seekReplay. Device
 * camera frames reach the encoder either through TextureRenderer or as preview callback buffers
 * recycled through pendingFrames.
 */
package com.pellevex.videocoach.activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.pellevex.license.License;
import com.pellevex.license.LicenseRequest;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.codec.CircularBuffer;
import com.pellevex.videocoach.codec.CircularEncoder;
import com.pellevex.videocoach.codec.Encoder;
import com.pellevex.videocoach.codec.LiveStreamEncoder;
import com.pellevex.videocoach.codec.TextureRenderer;
import com.pellevex.videocoach.codec.VideoDecoder;
import com.pellevex.videocoach.codec.VideoFileSaver;
import com.pellevex.videocoach.codec.WifiCamEncoder;
import com.pellevex.videocoach.drawing.OverlayDrawing;
import com.pellevex.videocoach.drawing.Palette;
import com.pellevex.videocoach.drawing.Shape;
import com.pellevex.videocoach.fragments.ErrorDialog;
import com.pellevex.videocoach.util.CameraUtils;
import com.pellevex.videocoach.util.DeviceFlags;
import com.pellevex.videocoach.util.Logger;
import com.pellevex.videocoach.util.PreferenceStore;
import com.pellevex.videocoach.views.AspectFrameLayout;
import com.pellevex.videocoach.views.ControlFrameLayout;
import com.pellevex.videocoach.views.DecoderView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen: the camera (device, GoPro or Wi-Fi camera) is encoded into a CircularBuffer, and
 * 1 to 4 DecoderViews each play that buffer back late by their own delay, or loop over it in
 * replay mode.
 */
public class VideoActivity extends AnalyticsActivity implements ControlFrameLayout.ControlListener,
		DecoderView.DecoderListener, Palette.SelectionListener, CircularEncoder.FrameListener,
		Encoder.EncoderListener, VideoDecoder.DecoderCallback, VideoFileSaver.SaveCallback,
		TextureView.SurfaceTextureListener, Camera.PreviewCallback {
	private static final String TAG = "VideoActivity";
	/** How often the decoders are moved on, in milliseconds. */
	private static final int TICK_MS = 10;
	/** Frame length used to turn a replay seek in milliseconds into frames. */
	private static final int FRAME_MS = 33;
	/**
	 * Container ids for the four views; index i matches viewIds[i], decoderViews[i] and every
	 * per-view array below, and only the first numViews containers are shown.
	 */
	private final int[] frameIds = { R.id.decoder_frame1, R.id.decoder_frame2, R.id.decoder_frame3, R.id.decoder_frame4 };
	private final int[] viewIds = { R.id.decoder1, R.id.decoder2, R.id.decoder3, R.id.decoder4 };

	private PreferenceStore settings;
	private ControlFrameLayout control;
	private DecoderView[] decoderViews = new DecoderView[4];
	private OverlayDrawing overlay;
	private Palette palette;
	private TextureView preview;
	private Handler handler = new Handler();

	private CircularBuffer buffer;
	private Encoder encoder;
	private Camera camera;
	private TextureRenderer renderer;
	/**
	 * Preview buffers handed to the encoder, oldest first; onFrameRequested returns the head to
	 * the camera. Guarded by its own lock because the preview callback, the encoder's request and
	 * onPause all touch it.
	 */
	private final ArrayDeque<byte[]> pendingFrames = new ArrayDeque<byte[]>();
	private int videoWidth, videoHeight;
	private boolean mirrored;
	/**
	 * Per-view state, indexed by view id 0 to 3. A slot is null while its view has no surface, is
	 * hidden, or its decoder failed.
	 */
	private VideoDecoder[] decoders = new VideoDecoder[4];
	private Surface[] surfaces = new Surface[4];
	/**
	 * True once the decoder has been started with the encoder's output format and seeked to its
	 * delay; reset in onPause.
	 */
	private boolean[] started = new boolean[4];
	/**
	 * Uptime in ms of the last replay step, used only to time replay.
	 */
	private long[] lastDecode = new long[4];
	/**
	 * Delay of each view behind the newest chunk, in ms.
	 */
	private int[] delays = new int[4];
	private int numViews;
	private boolean zoomSync, paused, realtime = true;
	/** Set once the buffer holds its first chunk: replay has something to play. */
	private boolean recording;
	/**
	 * Replay slowdown: the wait between chunks is multiplied by it, so 1 plays at recorded speed
	 * and 2 at half speed.
	 */
	private int playbackRate = 1;
	/**
	 * Milliseconds of seek input left over after whole frames, carried between seekReplay calls;
	 * its sign follows the last leftover.
	 */
	private int seekRemainderMs;
	private VideoFileSaver saver;
	private LicenseRequest licenseRequest;
	private Toast eventToast;

	/**
	 * Re-posts itself after each run, so it keeps running from the post in onResume until onPause
	 * removes it.
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			updateDecoders();
			handler.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * The same rule as the settings' hardware support: the camera frames go through GL to the
	 * encoder's input Surface, else preview buffers are converted and fed to the encoder.
	 */
	public boolean isTextureMode() {
		return !DeviceFlags.hasPreviewQuirk && DeviceFlags.atLeastApi18;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		settings = new PreferenceStore(this);

		control = (ControlFrameLayout) findViewById(R.id.control);
		control.setListener(this);
		// Each button forwards its click to ControlFrameLayout, which was given this activity as
		// listener just above.
		findViewById(R.id.playToggle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { control.pauseToggleClicked(v); }
		});
		findViewById(R.id.modeToggle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { control.realtimeToggleClicked(v); }
		});
		findViewById(R.id.tools_toggle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { control.toolsToggleClicked(v); }
		});
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { control.settingsClicked(v); }
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { save(); }
		});
		for (int i = 0; i < 4; i++)
			decoderViews[i] = (DecoderView) findViewById(viewIds[i]);
		overlay = (OverlayDrawing) findViewById(R.id.overlay);
		// Drawing always starts from an empty shape list when the screen is created.
		overlay.setShapes(new ArrayList<Shape>());
		palette = (Palette) findViewById(R.id.palette);
		palette.setListener(this);
		preview = (TextureView) findViewById(R.id.preview);
		preview.setSurfaceTextureListener(this);

		// ControlFrameLayout has set up the licence while the layout was inflated.
		if (License.getLicenseStatus() == LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED) {
			// Kept so that onDestroy can stop the request.
			licenseRequest = new LicenseRequest();
			licenseRequest.send();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The setting is a string holding the view count, 2 by default; the second row is shown
		// only for 3 or 4 views.
		numViews = Integer.parseInt(settings.getStringRes(R.string.key_num_delayed_views, "2"));
		zoomSync = settings.getBooleanRes(R.string.key_zoom_sync, false);
		mirrored = settings.getBooleanRes(R.string.key_cam_hflip, false);
		findViewById(R.id.decoder_row2).setVisibility(numViews > 2 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < 4; i++)
			findViewById(frameIds[i]).setVisibility(i < numViews ? View.VISIBLE : View.GONE);

		// A fresh buffer on every resume, so video from before a pause is gone; every decoder made
		// below reads from it.
		buffer = new CircularBuffer();
		startSource(settings.getStringRes(R.string.key_camera, getString(R.string.val_back_camera)));
		// encoder stays null when the camera or its encoder could not be set up, and then the
		// maximum delay is left as it was.
		if (encoder != null)
			DecoderView.setMaxDelay(CircularBuffer.getMaxDurationSeconds(encoder.getBitRate()) * 1000);
		for (int i = 0; i < numViews; i++) {
			// Stored delays are read per view; the defaults are 2000 ms for view 0, 4000 ms for
			// view 1, and so on up to 8000 ms for view 3.
			delays[i] = settings.getInt(delayKey(i), (i + 1) * 2000);
			decoderViews[i].bindDecoder(i, delays[i], this);
			// A decoder is made here only if its surface already arrived; otherwise onSurfaceReady
			// makes it later.
			if (surfaces[i] != null)
				decoders[i] = new VideoDecoder(buffer, surfaces[i], this);
		}
		// The mode toggle stays disabled until updateDecoders sees the first chunk.
		recording = false;
		control.setModeEnabled(false);
		control.showControls(true);
		handler.post(tick);
	}

	private static String delayKey(int viewId) {
		return "delay" + viewId;
	}

	/**
	 * GoPro and Wi-Fi sources make their own encoder. Any other value opens a device camera: the
	 * front one only for the front-camera value, else the back one.
	 */
	private void startSource(String source) {
		if (source.equals(getString(R.string.val_ext_camera_gopro))) {
			encoder = new LiveStreamEncoder(this);
		} else if (source.equals(getString(R.string.val_ext_camera_wificam))) {
			encoder = new WifiCamEncoder(this, this);
		} else {
			startCamera(source.equals(getString(R.string.val_front_camera))
					? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
			// startCamera leaves encoder null when it fails, and then nothing is started.
			if (encoder == null)
				return;
		}
		encoder.start(buffer);
		// If the preview surface already exists it is used now; otherwise
		// onSurfaceTextureAvailable starts the preview once it appears.
		if (camera != null && preview.isAvailable())
			startPreview(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
	}

	private void startCamera(int facing) {
		camera = CameraUtils.openCamera(facing);
		if (camera == null) {
			showError(getString(R.string.no_camera));
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		String size = settings.getStringRes(R.string.key_resolution, "");
		// The resolution setting is used only when it looks like "1280x720"; anything else falls
		// back to a size chosen for the display.
		if (!size.matches("\\d+x\\d+"))
			size = CameraUtils.choosePreviewSize(parameters, getWindowManager().getDefaultDisplay());
		videoWidth = Integer.parseInt(size.split("x")[0]);
		videoHeight = Integer.parseInt(size.split("x")[1]);
		parameters.setPreviewSize(videoWidth, videoHeight);
		// The frame rate comes in thousandths of a frame per second, as frameRate / 1000 below
		// shows: 30000 asks for 30 fps.
		int frameRate = CameraUtils.chooseFrameRate(parameters, 30000);
		camera.setParameters(parameters);
		camera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(this));
		((AspectFrameLayout) findViewById(R.id.camera_preview)).setAspectRatio((double) videoWidth / videoHeight);

		// The quality index is 0 for the normal value and 1 for any other value.
		int quality = settings.getStringRes(R.string.key_quality, getString(R.string.val_quality_normal))
				.equals(getString(R.string.val_quality_normal)) ? 0 : 1;
		CircularEncoder circularEncoder = new CircularEncoder(this, videoWidth, videoHeight,
				frameRate / 1000, quality, mirrored, this);
		// A nonzero capabilities value means the encoder cannot be used: an error is shown, the
		// camera is released and encoder is not set.
		if (circularEncoder.getCapabilities() != 0) {
			showError(getString(R.string.no_encoder, circularEncoder.getCapabilities()));
			camera.release();
			camera = null;
			return;
		}
		encoder = circularEncoder;
	}

	/**
	 * Starts the camera preview once the preview's surface is there: through GL in texture mode,
	 * else straight to the preview with callback buffers for the encoder.
	 */
	private void startPreview(SurfaceTexture surface, int width, int height) {
		try {
			if (isTextureMode()) {
				// In texture mode the camera previews into the renderer's texture, and the
				// renderer draws each frame to the preview and to the encoder.
				renderer = new TextureRenderer(surface, width, height, encoder, videoWidth, videoHeight, mirrored);
				camera.setPreviewTexture(renderer.getCameraTexture());
			} else {
				camera.setPreviewTexture(surface);
				camera.setPreviewCallbackWithBuffer(this);
				// Each buffer holds one frame at 12 bits per pixel, for example 1280 × 720 × 3 / 2
				// = 1,382,400 bytes. With two buffers, the camera can fill one while the encoder
				// holds the other.
				for (int i = 0; i < 2; i++)
					camera.addCallbackBuffer(new byte[videoWidth * videoHeight * 3 / 2]);
			}
			camera.startPreview();
		} catch (IOException e) {
			Logger.error(TAG, "preview failed: " + e);
			showError(getString(R.string.no_camera));
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is queued before it is fed, so onFrameRequested returns buffers in the order
		// the encoder took them. nanoTime / 1000 gives microseconds.
		synchronized (pendingFrames) {
			pendingFrames.add(data);
		}
		encoder.feedData(data, System.nanoTime() / 1000);
	}

	/**
	 * The encoder has taken the oldest frame: its buffer goes back to the camera.
	 */
	@Override
	public void onFrameRequested() {
		byte[] frame;
		synchronized (pendingFrames) {
			frame = pendingFrames.poll();
		}
		// The field is read once into a local, so the null check and the call see the same camera
		// even if onPause clears the field.
		Camera camera = this.camera;
		if (frame != null && camera != null)
			camera.addCallbackBuffer(frame);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tick is removed first, so no update runs against decoders that are being torn down.
		handler.removeCallbacks(tick);
		if (saver != null) {
			saver.stop();
			saver.release();
		}
		saver = null;
		for (int i = 0; i < 4; i++) {
			if (decoders[i] != null)
				decoders[i].stop();
			decoders[i] = null;
			// Resetting started makes the next resume give each new decoder the format and seek it
			// again.
			started[i] = false;
		}
		if (camera != null) {
			// The callback is cleared before stopping, so no more preview frames are queued for a
			// released camera.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (renderer != null)
			renderer.release();
		renderer = null;
		if (encoder != null) {
			encoder.release();
			encoder.stop();
		}
		encoder = null;
		// Queued buffers belonged to the released camera and are dropped.
		synchronized (pendingFrames) {
			pendingFrames.clear();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		control.release();
		if (licenseRequest != null)
			licenseRequest.stop();
	}

	/**
	 * Moves each decoder on: in realtime to its delay behind the newest chunk, in replay around
	 * the buffer at 1/rate speed; nothing while paused. A decoder starts once its surface is
	 * ready and the encoder's output format is known.
	 */
	private void updateDecoders() {
		int newest = buffer.getNewestIndex();
		// Nothing happens until the buffer holds a chunk and a source is running.
		if (newest < 0 || encoder == null)
			return;
		// The first chunk after a resume enables the realtime/replay toggle, once.
		if (!recording) {
			recording = true;
			control.setModeEnabled(true);
		}
		MediaFormat format = encoder.getOutputFormat();
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < numViews; i++) {
			VideoDecoder decoder = decoders[i];
			// Decoders wait until the encoder reports its output format.
			if (decoder == null || format == null)
				continue;
			try {
				// On the first tick with a format, the decoder is started, placed at its delay,
				// and not stepped further this tick.
				if (!started[i]) {
					decoder.start(format);
					started[i] = true;
					seekToDelay(i);
					continue;
				}
				if (paused)
					continue;
				int current = decoder.getFrameIndex();
				// A decoder that has shown nothing begins at the oldest key frame. In realtime
				// nextIndex gives -1 after the newest chunk, so the decoder waits; in replay it
				// wraps to firstIndex.
				int next = current < 0 ? buffer.firstIndex() : buffer.nextIndex(current, !realtime);
				boolean due;
				if (realtime) {
					// a delay longer than the buffer holds plays as far behind as it allows
					due = next >= 0 && buffer.getPresentationTime(next) <= Math.max(buffer.getPresentationTime(newest)
							- delays[i], buffer.getPresentationTime(buffer.getOldestIndex()));
				} else {
					long shown = buffer.getPresentationTime(current);
					// Example: chunks 33 ms apart at rate 2 → a step every 66 ms. Wrapping from
					// newest to first gives a negative gap, clamped to 0, and so does a decoder
					// with nothing shown, so either steps at once.
					long gap = shown < 0 ? 0 : Math.max(0, buffer.getPresentationTime(next) - shown);
					due = next >= 0 && now - lastDecode[i] >= gap * playbackRate;
				}
				if (due) {
					// A due step calls start with the format again; this is how the decoder is
					// moved on.
					decoder.start(format);
					lastDecode[i] = now;
				}
			} catch (IOException | RuntimeException e) {
				Logger.error(TAG, "decoder " + i + " failed: " + e);
				// A failing decoder is dropped while the others go on; only a new surface or the
				// next resume makes another.
				decoders[i] = null;
			}
		}
	}

	/**
	 * Seeks the decoder to the chunk its delay behind the newest one (the oldest chunk when the
	 * buffer is shorter than the delay) and flushes it.
	 */
	private void seekToDelay(int viewId) {
		VideoDecoder decoder = decoders[viewId];
		int newest = buffer.getNewestIndex();
		if (decoder == null || newest < 0)
			return;
		long target = buffer.getPresentationTime(newest) - delays[viewId];
		int index = newest;
		// Walks back one chunk at a time, without wrapping, until a chunk is at or before the
		// target or the oldest is reached. Example: chunks 33 ms apart with a 2000 ms delay → 61
		// steps.
		while (buffer.getPresentationTime(index) > target) {
			int previous = buffer.backwardIndex(index, 1, true, false);
			if (previous < 0)
				break;
			index = previous;
		}
		decoder.seekForward(index, false, false);
		decoder.flush();
	}

	@Override
	public void onSurfaceReady(int viewId, Surface surface) {
		// The surface is kept even for a hidden view, so a later resume with more views can use
		// it. A decoder is made only once a buffer exists, for a view in use that has none.
		surfaces[viewId] = surface;
		if (buffer != null && viewId < numViews && decoders[viewId] == null)
			decoders[viewId] = new VideoDecoder(buffer, surface, this);
	}

	@Override
	public void onDelayChanged(int viewId, int delayMs) {
		// The delay is saved for the next resume. A started decoder jumps now; one not yet started
		// seeks when it starts.
		delays[viewId] = delayMs;
		settings.putInt(delayKey(viewId), delayMs);
		if (started[viewId])
			seekToDelay(viewId);
	}

	@Override
	public void onZoomStep(int viewId, boolean zoomIn) {
		// With zoom sync every visible view follows; otherwise only the touched one.
		for (int i = 0; i < numViews; i++)
			if (zoomSync || i == viewId)
				decoderViews[i].setScaling(zoomIn);
	}

	@Override
	public void onPan(int viewId, float deltaX, float deltaY) {
		for (int i = 0; i < numViews; i++)
			if (zoomSync || i == viewId)
				decoderViews[i].panBy(deltaX, deltaY);
	}

	/**
	 * Tool 0 drags the delays, 1 zooms and pans the views, 2 draws on them with the palette.
	 */
	@Override
	public void onToolModeChanged(int toolMode) {
		// Any tool value other than 1 or 2 is treated as 0.
		int gesture = toolMode == 1 ? 1 : toolMode == 2 ? 2 : 0;
		for (int i = 0; i < numViews; i++)
			decoderViews[i].setModeGestureMode(gesture);
		overlay.setTouchEnabled(toolMode == 2);
		palette.setVisibility(toolMode == 2 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onToolSelected(Palette.Tool tool) {
		overlay.setTool(tool);
	}

	@Override
	public void onColorSelected(int color) {
		overlay.setColor(color);
	}

	@Override
	public void onSettingsClicked() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	public void onPauseToggled(boolean paused) {
		this.paused = paused;
		// Unpausing in realtime puts each view back at its delay behind the newest chunk, instead
		// of going on from where it stopped; in replay the views go on from where they paused.
		if (!paused && realtime)
			for (int i = 0; i < numViews; i++)
				if (started[i])
					seekToDelay(i);
	}

	@Override
	public void onReplaySeek() {
	}

	@Override
	public void onControlsVisibilityChanged(boolean controlsShown) {
		for (int i = 0; i < numViews; i++)
			decoderViews[i].setPromptVisible(controlsShown);
	}

	/**
	 * In replay the views leave their touches to the controls, which set the speed or seek.
	 */
	@Override
	public void onRealtimeToggled(boolean realtime) {
		this.realtime = realtime;
		for (int i = 0; i < numViews; i++) {
			decoderViews[i].setTouchLocked(!realtime);
			// Returning to realtime re-seeks every started decoder to its delay.
			if (realtime && started[i])
				seekToDelay(i);
		}
	}

	public void setDecoderOverlayVisible(boolean visible) {
		findViewById(R.id.replay_marker).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read by updateDecoders, which multiplies each replay gap by it.
	 */
	public void setPlaybackRate(int rate) {
		playbackRate = rate;
	}

	/**
	 * Moves the paused replay by deltaMs, forward or back, looping around the buffer, and shows
	 * the frame there. What is less than a frame is kept for the next move.
	 */
	public void seekReplay(int deltaMs) {
		// Example: +50 ms with nothing left over → 1 frame, 17 ms kept; another +50 → 67 → 2
		// frames, 1 kept. -50 → -1 frame and -17 kept, since integer division truncates toward
		// zero.
		seekRemainderMs += deltaMs;
		int frames = seekRemainderMs / FRAME_MS;
		seekRemainderMs -= frames * FRAME_MS;
		for (int i = 0; i < numViews; i++) {
			if (!started[i] || frames == 0)
				continue;
			// the decoder then shows the chunk after the one it is moved to: frames from the one shown
			if (frames > 0)
				decoders[i].seekForward(frames - 1, true, true);
			else
				decoders[i].seekBackward(1 - frames, true, true);
			try {
				decoders[i].start(null);
			} catch (IOException e) {
				Logger.error(TAG, "seek failed: " + e);
			}
		}
	}

	/**
	 * A decoding or draining step failed: the decoders start again from a flushed state.
	 */
	@Override
	public void onFlush() {
		// The field is read into a local and null slots are skipped, since failed or unused views
		// have no decoder.
		VideoDecoder[] decoders = this.decoders;
		for (VideoDecoder decoder : decoders)
			if (decoder != null)
				decoder.flush();
	}

	/**
	 * Writes the buffered video to a new MP4 file in the saved-videos folder.
	 */
	private void save() {
		MediaFormat format = encoder == null ? null : encoder.getOutputFormat();
		// Without a known format or any chunk there is nothing to write, and result 2 reports a
		// failed save.
		if (format == null || buffer.getNewestIndex() < 0) {
			onResult(2);
			return;
		}
		File folder = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		folder.mkdirs();
		// The folder path is stored so that the result message can name it.
		settings.putStringRes(R.string.key_saved_video_folder, folder.getPath());
		// The file is named from the current local time in yyyyMMdd_HHmmss form.
		File file = new File(folder, "VideoCoach_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
		// One saver serves every save until onPause stops and releases it.
		if (saver == null)
			saver = new VideoFileSaver(buffer, format, this);
		// The length passed is the whole span the ring can hold at the encoder's bit rate.
		saver.save(file, CircularBuffer.getMaxDurationSeconds(encoder.getBitRate()));
	}

	@Override
	public void onResult(final int result) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Result 0 means saved and 1 means interrupted; any other value means failed. The
				// message runs on the UI thread because the saver may report from its own thread.
				int message = result == 0 ? R.string.video_saved
						: result == 1 ? R.string.video_save_interrupted : R.string.video_save_failed;
				Toast.makeText(VideoActivity.this, getString(message,
						settings.getStringRes(R.string.key_saved_video_folder, "")), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showError(String message) {
		ErrorDialog dialog = new ErrorDialog();
		dialog.setMessage(message);
		dialog.show(getFragmentManager(), "error");
	}

	@Override
	public void onEncoderEvent(final int event, long numFrames, final String info) {
		// Encoder events are shown only while the debug setting is on.
		if (settings.getBooleanRes(R.string.key_debug_gopro, false)) {
			runOnUiThread(new Runnable() {
				public void run() {
					// each event replaces the one showing
					if (eventToast != null)
						eventToast.cancel();
					eventToast = Toast.makeText(VideoActivity.this, getString(R.string.encoder_event, event,
							info == null ? "" : info), Toast.LENGTH_SHORT);
					eventToast.show();
				}
			});
		}
	}

	@Override
	public void onBufferReady(ByteBuffer sample, int sampleFlag, long timestamp) {
		// buffer is null only before the first onResume; chunks arriving earlier are dropped.
		if (buffer != null)
			buffer.add(sample, sampleFlag, timestamp);
	}

	/**
	 * The Wi-Fi camera reports its stream: width, height, bit rate and profile.
	 */
	@Override
	public void onFrameInfo(int code, int arg1, int arg2, int arg3) {
		// Stored as the resolution string width x height, with the bit rate and profile beside it;
		// the maximum delay then follows the reported bit rate.
		settings.putStringRes(R.string.key_video_resolution, code + "x" + arg1);
		settings.putIntRes(R.string.key_video_bitrate, arg2);
		settings.putStringRes(R.string.key_video_quality, Integer.toString(arg3));
		DecoderView.setMaxDelay(CircularBuffer.getMaxDurationSeconds(arg2) * 1000);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Both camera and encoder must be ready; otherwise startSource starts the preview once
		// they are.
		if (camera != null && encoder != null)
			startPreview(surface, width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
