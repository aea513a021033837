/*
 * Runs QRScannerActivity under Robolectric with a shadowed camera and no real surface. The tests
 * fire the surface callbacks themselves and push NV21 frames built with zxing's QRCodeWriter into
 * the preview callback. Decoding runs off the main thread, so waitFor keeps idling the main looper
 * until the result or finish is posted. One test covers the result, vibration, beep and a
 * restarted scan; the other covers closing without a surface, a camera granted after the surface
 * came, and a trip to the background.
 */
package com.mividex.esqrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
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
import com.mividex.esqrscanner.decode.DecodeThreadPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    private static final String CODE = "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example";

    /**
     * Registered before any activity is built, so Robolectric's player has media info for the
     * beep's data source.
     */
    @Before
    public void beepIsKnown() {
        // The phone's player knows the beep as a sound of 150 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    @Test
    public void previewFrameWithQrCodeIsReturnedAsResult() throws Exception {
        // The back camera and CAMERA permission have to exist before setup, or the activity can't
        // open the camera when the surface appears.
        addBackCamera();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScannerActivity.class)
                .putExtra(QRScannerActivity.EXTRA_UI_TITLE, "Scan")
                .putExtra(QRScannerActivity.EXTRA_UI_TIP, "Hold the code in the frame");
        QRScannerActivity activity = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
        // Creating the surface opens the camera and starts the preview that the next assertion
        // checks.
        surface(activity, true);
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());

        // A blank frame must not produce a result; waiting 500 ms and then asserting shows that
        // nothing finished the activity.
        camera.invokePreviewCallback(frame(null));
        waitFor(activity::isFinishing, 500);
        assertFalse(activity.isFinishing());

        // The longer wait covers decoding on the pool thread and the posted result.
        camera.invokePreviewCallback(frame(CODE));
        waitFor(activity::isFinishing, 10000);
        assertTrue(activity.isFinishing());
        assertEquals(QRScannerActivity.RESULT_CODE_QR_DATA, shadowOf(activity).getResultCode());
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra(QRScannerActivity.EXTRA_QR_DATA));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A successful scan vibrates for 200 ms and starts the first player created.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(players.get(0).isPlaying());

        // Asked to scan again, the stopped preview starts once more and the next code comes back too.
        Intent first = shadowOf(activity).getResultIntent();
        ((Handler) ReflectionHelpers.getField(activity, "handler")).sendEmptyMessage(R.id.restart_preview);
        // Idling runs the restart message that was posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(frame(CODE));
        // Compared by reference: a new result intent means the second decode was delivered.
        waitFor(() -> shadowOf(activity).getResultIntent() != first, 10000);
        assertNotSame(first, shadowOf(activity).getResultIntent());
    }

    @Test
    public void scanningOutlivesPausesAndNewSurfaces() throws Exception {
        // Closed before its surface ever appeared.
        Robolectric.buildActivity(QRScannerActivity.class).setup().pause().stop().destroy();

        // The surface comes while the camera can't be opened yet, as before the camera permission
        // is granted; the camera opens on the next resume, on the surface that is still there.
        ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class).setup();
        QRScannerActivity activity = controller.get();
        // The surface arrives before any camera exists, so opening fails; adding the camera and
        // pausing then resuming opens it on the kept surface.
        surface(activity, true);
        addBackCamera();
        controller.pause().resume();
        shadowOf(camera()).invokePreviewCallback(frame(CODE));
        waitFor(activity::isFinishing, 10000);
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra(QRScannerActivity.EXTRA_QR_DATA));

        // Sent to the background and back, the surface is destroyed and made anew.
        DecodeThreadPool pool = ReflectionHelpers.getField(activity, "decodeThreadPool");
        // The pool taken before the pause must have its executor shut down once the surface is
        // destroyed and made anew.
        controller.pause();
        surface(activity, false);
        controller.resume();
        surface(activity, true);
        assertTrue(((ExecutorService) ReflectionHelpers.getField(pool, "executor")).isShutdown());
    }

    /**
     * Registers camera 0 as back-facing with orientation 90 and grants the permission the activity
     * checks.
     */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Tells the activity that its surface was created, or destroyed.
     */
    private static void surface(QRScannerActivity activity, boolean created) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks content, the layout root and its first child to the SurfaceView, so this breaks if
        // the layout's nesting changes.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Calls every registered callback, as the system would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera camera() {
        // Reads CameraManager's private field, so it works only while a camera is open.
        CameraInfo cameraInfo = ReflectionHelpers.getField(CameraManager.get(), "cameraInfo");
        return cameraInfo.getCamera();
    }

    /**
     * An NV21 preview frame, white, with the QR code of text in its middle when text is not null.
     */
    private static byte[] frame(String text) throws Exception {
        // Uses the camera's preview size, the same width and height requestPreviewFrame sends with
        // each frame.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 holds width*height luma bytes plus half that again of chroma; 640×480 gives 460800
        // bytes.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 0xFF);
        if (text != null) {
            // Half the shorter side, centred, fits inside the three-quarter framing square: at
            // 640×480 the code spans x 200–440 and y 120–360, inside the square at 140–500 by
            // 60–420.
            int side = Math.min(width, height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only the Y plane is written, with dark modules as 0 on white.
                    data[(top + y) * width + left + x] = code.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return data;
    }

    /**
     * Polls every 20 ms and returns silently on timeout, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
