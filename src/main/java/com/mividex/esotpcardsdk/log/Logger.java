package com.mividex.esotpcardsdk.log;

import android.util.Log;

import com.mividex.esotpcardsdk.otpcard.CardUtil;

/**
 * Log class
 **/
public class Logger {
	private static String tag = "a";
	/**
	 * Every call goes to this CardUtil backend. logError always uses the fixed tag, while the
	 * other two take the caller's tag.
	 */
	private static LogBackend backend = new CardUtil();

	// logging is disabled by default
	static {
		backend.setEnabled(false);
	}

	/**
	 * print error log
	 */
	public static void logError(String msg) {
		backend.write(Log.ERROR, tag, msg);
	}

	/**
	 * print debug log
	 */
	public static void logDebug(String tag, String msg) {
		backend.write(Log.DEBUG, tag, msg);
	}

	/**
	 * print info log
	 */
	public static void logInfo(String tag, String msg) {
		backend.write(Log.INFO, tag, msg);
	}


}
