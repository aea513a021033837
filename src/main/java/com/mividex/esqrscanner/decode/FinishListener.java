/*
 * Finishes the given activity in any of three ways: when a dialog is cancelled, when a dialog
 * button is clicked, or when this is run as a Runnable, as InactivityTimer schedules it.
 */
package com.mividex.esqrscanner.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 动作完成监听器
 */
public final class FinishListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        Runnable {
    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        run();
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
