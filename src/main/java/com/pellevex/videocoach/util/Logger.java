package com.pellevex.videocoach.util;

import android.util.Log;

/**
 * Logging helper. Tags starting with "!" are not logged; debug output is
 * disabled.
 * 
 */
public final class Logger {

	/**
	 * Debug output is disabled; does nothing.
	 */
	public static void debug(String tag, String msg) {
	}

	/**
	 * Traces error message.
	 */
	public static void error(String tag, String msg) {
		// A leading "!" suppresses output, so tags such as "!HttpReq" are never written to the
		// log.
		if (!tag.startsWith("!"))
			Log.e(tag, msg);
	}

	/**
	 * Traces warning message.
	 */
	public static void warn(String tag, String msg) {
		if (!tag.startsWith("!"))
			Log.w(tag, msg);
	}
}
