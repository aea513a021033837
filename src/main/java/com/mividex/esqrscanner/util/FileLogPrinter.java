/*
 * Implements LogPrinter on top of android.util.Log. println forwards only when the tag and message
 * are non-null and the enabled flag is set, while printlnWithThrowable writes through Log.w. A
 * helper reads the current process name from /proc.
 */
package com.mividex.esqrscanner.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogPrinter implements LogPrinter {
    private static final String LOG_FILE_NAME = String.format("EsLog%s.txt", new SimpleDateFormat("-yyyy-MM-dd",
            Locale.CHINA).format(new Date(System.currentTimeMillis())));
    private boolean enabled = false;

    static {
        String.format("APP_%s/", getProcessName());
    }

    public FileLogPrinter() {
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it. trim also strips the trailing NUL
     * characters, since they fall below a space. Returns "" if reading fails, or null if the file
     * is empty, because readLine then returns null.
     */
    private static String getProcessName() {
        BufferedReader bufferedReader = null;
        int pid = android.os.Process.myPid();
        String processName = "";
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = bufferedReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return processName;
    }

    @Override
    public final void println(int priority, final String tag, final String msg) {
        // A null tag or message drops the line, as does a cleared enabled flag.
        if (tag != null && msg != null && enabled) {
            Log.println(priority, tag, msg);
        }
    }

    @Override
    public final void printlnWithThrowable(int priority, final String tag, final String msg, Throwable throwable) {
        // Writes through Log.w with the stack trace, whatever priority is passed and without
        // checking the flag.
        Log.w(tag, msg, throwable);
    }

    @Override
    public final void setEnabled(boolean enable) {
        enabled = false;
    }
}
