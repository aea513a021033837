package com.mividex.esqrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.camera.info.CameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    private static final String CODE = "otpauth://totp/Example:alice@example.com?secret=JBSWY3DPEHPK3PXP&issuer=Example";

    @Test
    public void previewFrameWithQrCodeIsReturnedAsResult() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The phone's player knows the beep as a sound of 150 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScannerActivity.class)
                .putExtra(QRScannerActivity.EXTRA_UI_TITLE, "Scan")
                .putExtra(QRScannerActivity.EXTRA_UI_TIP, "Hold the code in the frame");
        QRScannerActivity activity = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        CameraInfo cameraInfo = ReflectionHelpers.getField(CameraManager.get(), "cameraInfo");
        ShadowCamera camera = shadowOf(cameraInfo.getCamera());
        assertTrue(camera.isPreviewing());
        Camera.Size size = cameraInfo.getCamera().getParameters().getPreviewSize();

        camera.invokePreviewCallback(frame(size.width, size.height, null));
        waitForFinish(activity, 500);
        assertFalse(activity.isFinishing());

        camera.invokePreviewCallback(frame(size.width, size.height, CODE));
        waitForFinish(activity, 10000);
        assertTrue(activity.isFinishing());
        assertEquals(QRScannerActivity.RESULT_CODE_QR_DATA, shadowOf(activity).getResultCode());
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra(QRScannerActivity.EXTRA_QR_DATA));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(players.get(0).isPlaying());
    }

    /**
     * An NV21 frame, white, with the QR code of text in its middle when text is not null.
     */
    private static byte[] frame(int width, int height, String text) throws Exception {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        if (text != null) {
            int side = Math.min(width, height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    data[(top + y) * width + left + x] = code.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return data;
    }

    private static void waitForFinish(QRScannerActivity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
