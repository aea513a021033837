/*
 * Marks each new thread as a daemon, so threads it makes, such as the inactivity timer's, never
 * keep the JVM from exiting.
 */
package com.mividex.esqrscanner.decode;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory {
    DaemonThreadFactory() {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
