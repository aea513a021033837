package com.mividex.esqrscanner.util;

import android.os.Environment;
import android.util.Log;

public class AppLog {
    /**
     * One shared printer serves every static logging call.
     */
    private static LogPrinter backend = new FileLogPrinter();

    static {
        // FileLogPrinter.setEnabled always stores false, so println calls never reach logcat.
        backend.setEnabled(false);
        Environment.getExternalStorageDirectory().toString();
    }

    public static void verbose(String TAG, String msg) {
        backend.println(Log.VERBOSE, TAG, msg);
    }

    /**
     * This overload goes to printlnWithThrowable, which logs at warn level regardless of the
     * enabled flag.
     */
    public static void warn(String TAG, String msg, Throwable throwable) {
        backend.printlnWithThrowable(Log.WARN, TAG, msg, throwable);
    }

    public static void debug(String TAG, String msg) {
        backend.println(Log.DEBUG, TAG, msg);
    }

    public static void info(String TAG, String msg) {
        backend.println(Log.INFO, TAG, msg);
    }

    public static void warn(String TAG, String msg) {
        backend.println(Log.WARN, TAG, msg);
    }

    public static void error(String TAG, String msg) {
        backend.println(Log.ERROR, TAG, msg);
    }
}
