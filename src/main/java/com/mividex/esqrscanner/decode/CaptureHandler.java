package com.mividex.esqrscanner.decode;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.R;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.util.AppLog;
import com.google.zxing.Result;

/**
 * 该类主要实现相应消息分发处理
 */
public final class CaptureHandler extends Handler {
    private static final String TAG = "a";
    private final QRScannerActivity activity;
    private int state;

    // 实例化消息处理类
    public CaptureHandler(QRScannerActivity activity) {
        this.activity = activity;
        // The state starts as SUCCESS so that restartPreview below passes its guard, starts the
        // preview and switches to PREVIEW. Without this, no focus or frame request would ever be
        // made.
        state = State.SUCCESS;
        restartPreview();
    }

    /**
     * 重新显示相机预览
     */
    private void restartPreview() {
        // This guard stops a repeated restart_preview from requesting focus and frames again while
        // already previewing, or after stopDecoding has set DONE.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            // A success stopped the preview and set the pool's found flag; both are undone so that
            // frames arrive and are decoded again.
            DecodeThreadPool.found = false;
            CameraManager.get().startPreview();
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            CameraManager.get().requestPreviewFrame(this);
        }

    }

    /**
     * 关闭显示相机预览
     */
    public final void stopDecoding() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // This discards any queued success result, so handleDecode is not reached after decoding
        // stops.
        removeMessages(R.id.decode_succeeded);
    }

    /**
     * 消息处理
     *
     * @param message 消息对象
     */
    @Override
    public final void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Auto-focus is requested again only while previewing, so the focus loop ends once a
            // decode succeeds or decoding stops.
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
                return;
            }
        } else {
            if (message.what == R.id.restart_preview) {
                AppLog.debug(TAG, "Got restart preview message");
                restartPreview();
                return;
            }
            if (message.what == R.id.decode) {
                AppLog.debug(TAG, "Got decode decode message");
                state = State.PREVIEW;
                activity.executeDecode((byte[]) message.obj, message.arg1, message.arg2);
                return;
            }
            if (message.what == R.id.decode_succeeded) {
                AppLog.debug(TAG, "Got decode succeeded message");
                // Preview stops before the state becomes SUCCESS, which lets a later
                // restart_preview resume it.
                CameraManager.get().stopPreview();
                state = State.SUCCESS;
                activity.handleDecode((Result) message.obj);
                return;
            }
            if (message.what == R.id.product_query) {
                AppLog.debug(TAG, "Got product query message");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) message.obj));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
            }
        }
    }
}
