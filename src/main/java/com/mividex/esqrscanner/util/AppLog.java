/*
 * A static logging facade that forwards each level to a single LogPrinter backend. The backend is
 * a FileLogPrinter, and the static initializer calls setEnabled(false) on it once the class loads.
 */
package com.mividex.esqrscanner.util;

import android.util.Log;

public class AppLog {
    private static LogPrinter backend = new FileLogPrinter();

    static {
        backend.setEnabled(false);
    }

    public static void verbose(String tag, String msg) {
        backend.println(Log.VERBOSE, tag, msg);
    }

    /**
     * This throwable variant goes through printlnWithThrowable and not println.
     */
    public static void warn(String tag, String msg, Throwable throwable) {
        backend.printlnWithThrowable(Log.WARN, tag, msg, throwable);
    }

    public static void debug(String tag, String msg) {
        backend.println(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        backend.println(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        backend.println(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        backend.println(Log.ERROR, tag, msg);
    }
}
