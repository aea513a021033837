package com.mividex.esqrscanner.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.mividex.esqrscanner.R;
import com.mividex.esqrscanner.camera.info.CameraFacing;
import com.mividex.esqrscanner.camera.info.CameraInfo;

import java.io.IOException;

/**
 * 相机管理类：打开后置摄像头，控制预览，并把预览帧和对焦结果发给扫码消息处理类
 */
public final class CameraManager {
    /**
     * A finished focus is reported after this delay, so focusing repeats at this pace while
     * previewing.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;
    private static CameraManager cameraManager;
    private final Context context;
    private CameraInfo cameraInfo;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * 初始化相机管理类，只在第一次调用时创建实例
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * 打开后置摄像头并把预览显示到 holder 上
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (cameraInfo == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && cameraInfo == null; id++) {
                Camera.getCameraInfo(id, info);
                // Camera.CameraInfo's facing values 0 and 1 are the ordinals of BACK and FRONT.
                CameraFacing facing = CameraFacing.copyValues()[info.facing];
                if (facing == CameraFacing.BACK) {
                    cameraInfo = new CameraInfo(id, Camera.open(id), facing, info.orientation);
                    // The scanner is held in portrait, so the preview turns by the sensor's
                    // orientation.
                    cameraInfo.getCamera().setDisplayOrientation(info.orientation);
                }
            }
            if (cameraInfo == null) {
                throw new IOException("No back camera");
            }
        }
        cameraInfo.getCamera().setPreviewDisplay(holder);
    }

    /**
     * 释放摄像头
     */
    public void closeDriver() {
        if (cameraInfo != null) {
            cameraInfo.getCamera().release();
            cameraInfo = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (cameraInfo != null && !previewing) {
            cameraInfo.getCamera().startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (cameraInfo != null && previewing) {
            // Dropping the callback stops frames from reaching a handler that no longer decodes.
            cameraInfo.getCamera().setPreviewCallback(null);
            cameraInfo.getCamera().stopPreview();
            previewing = false;
        }
    }

    /**
     * 请求自动对焦，对焦完成后向 handler 发送 message
     */
    public void requestAutoFocus(final Handler handler, final int message) {
        if (cameraInfo != null && previewing) {
            cameraInfo.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    handler.sendEmptyMessageDelayed(message, AUTO_FOCUS_INTERVAL_MS);
                }
            });
        }
    }

    /**
     * 每个预览帧都以 R.id.decode 发给 handler，arg1、arg2 为预览宽高
     */
    public void requestPreviewFrame(final Handler handler) {
        if (cameraInfo != null && previewing) {
            final Camera.Size size = cameraInfo.getCamera().getParameters().getPreviewSize();
            cameraInfo.getCamera().setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 屏幕上的识别框
     */
    public Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return centerSquare(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 取预览帧中识别框内的亮度数据
     */
    public PlanarLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarLuminanceSource(data, width, height, centerSquare(width, height));
    }

    /**
     * The framing rect is a centred square of three quarters of the shorter side. Taken the same
     * way on the screen and on the frame, it covers the same part of the picture whether or not
     * the sensor is turned against the screen.
     */
    private static Rect centerSquare(int width, int height) {
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
