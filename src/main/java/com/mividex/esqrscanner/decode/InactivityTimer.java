/*
 * Finishes the activity 300 seconds after construction or after the last restartTimer call, using
 * one daemon scheduler thread. Each restart cancels the pending task first, so at most one is
 * scheduled. shutdown cancels it and stops the scheduler, after which restartTimer can no longer
 * schedule.
 */
package com.mividex.esqrscanner.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 文件名    : InactivityTimer.java
 * 功能     : 当 ActivityA 在一段时间内没有活动时，活动监视器就会将其结束掉
 */
public class InactivityTimer {
    private final Activity activity;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    private ScheduledFuture timeoutTask = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        restartTimer();
    }

    /**
     * 取消结束Activity的动作
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            // cancel(true) also interrupts the finish task if it has already started.
            timeoutTask.cancel(true);
            timeoutTask = null;
        }
    }

    /**
     * 设置时间闹钟，300s执行FinishListener#run()
     */
    public final void restartTimer() {
        cancelTimeout();
        timeoutTask = scheduler.schedule(new FinishListener(activity), 300L, TimeUnit.SECONDS);
    }

    public final void shutdown() {
        cancelTimeout();
        scheduler.shutdown();
    }
}
