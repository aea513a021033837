/*
 * The output contract behind AppLog: plain lines, lines with a throwable, and an on/off switch.
 */
package com.mividex.esqrscanner.util;

public interface LogPrinter {
    void println(int priority, String tag, String content);

    void printlnWithThrowable(int priority, String tag, String content, Throwable throwable);

    void setEnabled(boolean enable);
}
