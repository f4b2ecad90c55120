package com.pellevex.videocoach.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

import com.pellevex.videocoach.codec.CircularEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * For camer related utilities
 *
 */
public class CameraUtils {
	private static final String TAG = "CameraUtils";
	/**
	 * Set by openCamera; getCameraDisplayOrientation reads whichever camera was opened last, or
	 * camera 0 if none has been.
	 */
	private static int cameraId;

	/**
	 * Determines the screen orientation of the active camera.
	 * 
	 * @return orientation in degrees
	 */
	public static int getCameraDisplayOrientation(Activity activity) {
		int degrees = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		// The front camera is mirrored, so its rotation is reversed. Example: orientation 270 at
		// display rotation 90 gives (270+90)%360=0, then (360-0)%360=0; the back camera at 90 with
		// rotation 90 gives 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// Adding 360 keeps the value non-negative before the modulo, e.g. 90-270+360=180.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Attempts to find a fixed preview frame rate that matches the desired
	 * frame rate.
	 *
	 * @return The expected frame rate, in thousands of frames per second.
	 */
	public static int chooseFrameRate(Camera.Parameters parameters,
			int desiredThousandFps) {
		// Look for a fixed range equal to the desired rate.
		List<int[]> frameRates = parameters.getSupportedPreviewFpsRange();
		for (int[] rate : frameRates) {
			// Only a fixed range (min equal to max) at exactly the requested rate counts here,
			// e.g. {30000,30000} for 30000.
			if (rate[0] == rate[1] && rate[0] == desiredThousandFps) {
				parameters.setPreviewFpsRange(rate[0], rate[1]);
				return rate[0];
			}
		}

		// If that failed, try setPreviewFrameRate().
		List<Integer> rates = parameters.getSupportedPreviewFrameRates();
		if (rates != null) {
			for (int rate : rates) {
				// Integer division drops the fraction, so 29970 matches a rate of 29 and the full
				// thousandths value is returned.
				if (rate == desiredThousandFps / 1000) {
					parameters.setPreviewFrameRate(desiredThousandFps / 1000);
					return desiredThousandFps;
				}
			}
		}

		// Fall back to any range that contains the desired rate
		for (int[] rate : frameRates) {
			if (desiredThousandFps >= rate[0]
					&& desiredThousandFps <= rate[1]) {
				parameters.setPreviewFpsRange(rate[0], rate[1]);
				return desiredThousandFps;
			}
		}

		// Couldn't find a match to given rate
		int[] range = new int[2];
		parameters.getPreviewFpsRange(range);
		int actual;
		if (range[0] == range[1]) {
			actual = range[0];
		} else {
			// With a variable range, half the maximum is reported as the expected rate, e.g.
			// {15000,30000} gives 15000.
			actual = range[1] / 2;
		}
		Logger.warn(TAG, "Couldn't find match for " + desiredThousandFps
				+ ", using " + actual);
		return actual;
	}

	/**
	 * Gets preview size for specified orientatino and best size.
	 *
	 * @param cameraOrientation
	 *            either Camera.CameraInfo.CAMERA_FACING_BACK or
	 *            Camera.CameraInfo.CAMERA_FACING_FRONT
	 * @param display
	 *            to figure out the best preview size
	 * @return preview size for the orientation
	 * 
	 */
	public static String getPreviewSizeString(int cameraOrientation,
			Display display) {
		String previewSize = "";

		Camera c = openCamera(cameraOrientation);
		if (c != null) {
			previewSize = choosePreviewSize(c.getParameters(), display);
			c.release();
		}
		return previewSize;
	}

	/**
	 * Chooses the supported preview size whose aspect ratio is closest to the
	 * display's.
	 * 
	 * @return preview size string, e.g. "1920x1080"
	 */
	@TargetApi(17)
	public static String choosePreviewSize(Camera.Parameters parms,
			Display display) {
		float bestRatioDiff = Float.MAX_VALUE;

		List<Camera.Size> list = parms.getSupportedPreviewSizes();
		int bestX = 0;
		int bestY = 0;
		// If no size passes the encoder check, the first listed size, or 176x144 for an empty
		// list, is returned.
		if (list.size() > 0) {
			bestX = list.get(0).width; // in case we fail to find a good one
			bestY = list.get(0).height;
		} else {
			// What? Use something.
			bestX = 176;
			bestY = 144;
		}

		Point displaySize = new Point();
		if (DeviceFlags.atLeastApi17) {
			display.getRealSize(displaySize);
		} else {
			display.getSize(displaySize);
		}
		int maxX = displaySize.x;
		int maxY = displaySize.y;
		// Ratio of the display as currently held, so portrait and landscape give reciprocal
		// values.
		float ratio = (float) maxX / (float) maxY;
		// Sort by area, smallest first
		Collections.sort(list, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				// Area difference in int; camera sizes keep this well within range.
				return lhs.width * lhs.height - rhs.width * rhs.height;
			}
		});
		String supportedSizes = "";
		for (Camera.Size size : list) {
			supportedSizes += size.width + "x" + size.height + " ";
			float sizeRatio = (float) size.width / (float) size.height;
			float ratioDiff = Math.abs((sizeRatio - ratio) / ratio);
			// Ties use <=, and the list is sorted by area ascending, so among equally good ratios
			// the largest supported size wins.
			if (ratioDiff <= bestRatioDiff) {
				// make sure it is something that the encoder could use on
				// this OS version
				if (CircularEncoder.isHardwareSizeSupported(size)) {
					bestRatioDiff = ratioDiff;
					bestX = size.width;
					bestY = size.height;
				}
			}
		}
		Logger.debug(TAG, "supported previews=" + supportedSizes + "display="
				+ maxX + "x" + maxY + ",selected preview=" + bestX + "x"
				+ bestY);
		return bestX + "x" + bestY;
	}

	/**
	 * Gets all available camera facings including back/front
	 * 
	 * @return return camera facings (front/back) available on the device
	 */
	public static int[] getCameraFacings() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// With no cameras at all the result is front only.
		int[] cameras = new int[1];

		int numCameras = Camera.getNumberOfCameras();
		boolean backCamera = false;
		boolean frontCamera = false;
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info == null) {
				cameras = new int[1];
				cameras[0] = Camera.CameraInfo.CAMERA_FACING_BACK;
				return cameras;
			}

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCamera = true;
			} else {
				frontCamera = true;
			}
		}
		if (backCamera && frontCamera) {
			cameras = new int[2];
			cameras[0] = Camera.CameraInfo.CAMERA_FACING_BACK;
			cameras[1] = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else if (backCamera) {
			cameras = new int[1];
			cameras[0] = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else {
			cameras = new int[1];
			cameras[0] = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		return cameras;
	}

	/**
	 * Gets dropdown list of supported preview sizes for specified camera
	 * orientation
	 *
	 * @param cameraOrientation
	 *            either Camera.CameraInfo.CAMERA_FACING_BACK or
	 *            Camera.CameraInfo.CAMERA_FACING_FRONT
	 * @return list of preview sizes formatted for dropdown
	 * 
	 */
	public static String[] getPreviewSizes(int cameraOrientation) {
		String[] sizes = { "" };

		Camera c = openCamera(cameraOrientation);
		if (c != null) {
			sizes = getPreviewSizeList(c.getParameters());
			c.release();
		}
		return sizes;
	}

	/**
	 * Gets formatted list of supported preview sizes
	 *
	 * @param parms
	 *            information about the camera
	 * @return supported camera preview size
	 */
	public static String[] getPreviewSizeList(Camera.Parameters parms) {
		List<String> list = new ArrayList<String>();

		List<Camera.Size> psl = parms.getSupportedPreviewSizes();
		// Sort by area, largest first
		Collections.sort(psl, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return rhs.width * rhs.height - lhs.width * lhs.height;
			}
		});
		for (Camera.Size size : psl) {
			// make sure it is something that the encoder could use on this
			// OS version
			if (CircularEncoder.isHardwareSizeSupported(size)) {
				list.add(size.width + "x" + size.height);
			}
		}
		// toArray ignores the one-slot array when the list is larger, but with no usable sizes it
		// returns that array holding a single null.
		String[] arr = new String[1];
		arr = list.toArray(arr);
		return arr;
	}

	/**
	 * Opens the first camera with the given facing, else the first that opens; the caller must
	 * release it. Returns null when none can be opened.
	 */
	public static Camera openCamera(int cameraOrientation) {
		Camera camera = null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		try {
			int numCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == cameraOrientation) {
					// Camera.open throws if the camera is in use; then another camera is tried.
					try {
						camera = Camera.open(i);
					} catch (RuntimeException e) {
						continue;
					}
					// Store it away
					CameraUtils.cameraId = i;
					break;
				}
			}
			if (camera == null) {
				Logger.error(TAG,
						"No camera found; opening first available");
				for (int i = 0; i < numCameras; i++) {
					try {
						camera = Camera.open(i);
					} catch (RuntimeException e) {
						continue;
					}
					if (camera != null) {
						// Store it away
						CameraUtils.cameraId = i;
						break;
					}
				}
			}
		} catch (Exception e) {
			// Camera unavailable; no camera is returned
			camera = null;
		}
		return camera;
	}
}
