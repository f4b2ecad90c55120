/*
 * Computes device and platform flags once, in static initializers run when the class is first
 * loaded, from the build's device name, SDK level and whether the MediaMuxer class can be loaded;
 * other code only reads the public static fields.
 */
package com.pellevex.videocoach.util;

import android.os.Build;

public class DeviceFlags {
	// True for a fixed set of devices, matched by build device name
	public static boolean hasPreviewQuirk;
	static {
	hasPreviewQuirk = Build.DEVICE.equals("ducati") || 
			Build.DEVICE.equals("ME302C") ||
			Build.DEVICE.startsWith("degas") || 
			Build.DEVICE.startsWith("403SC") || 
			Build.DEVICE.startsWith("santos") || Build.DEVICE.startsWith("lt02");}

	public static boolean atLeastApi17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static boolean atLeastApi18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	public static boolean atLeastApi19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	public static boolean atLeastApi21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	public static boolean notMe302c = !Build.DEVICE.equals("ME302C");
	public static boolean hasMediaMuxer;

	static{
		try {
			// Class.forName throws ClassNotFoundException when the running platform lacks the
			// class, so the flag becomes true only if loading succeeds.
			Class.forName("android.media.MediaMuxer");
			hasMediaMuxer = true;
		} catch (ClassNotFoundException e) {
			hasMediaMuxer = false;
		}	
	}
}
