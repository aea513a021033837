/*
 * Runs a camera barcode scan and returns the decoded text to the caller. onCreate builds a
 * full-screen layout with a SurfaceView and a ViewfinderView above it, and readies CameraManager
 * and the inactivity timer. Opening the camera and building the DecodeThreadPool both wait until
 * the surface exists, either at once in onResume or later in surfaceCreated. executeDecode hands
 * frame bytes to the pool, and handleDecode takes a Result, beeps and vibrates, and then either
 * shows a toast or sets the result and finishes. onPause stops the CaptureHandler and closes the
 * camera, and onDestroy shuts down the pool, the player and the timer.
 */
package com.mividex.esqrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.decode.CaptureHandler;
import com.mividex.esqrscanner.decode.DecodeFormats;
import com.mividex.esqrscanner.decode.DecodeThreadPool;
import com.mividex.esqrscanner.decode.InactivityTimer;
import com.mividex.esqrscanner.util.AppLog;
import com.mividex.esqrscanner.view.ViewfinderView;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * and returns the scanned text as the activity result when a scan is successful.
 */
public class QRScannerActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Passed as both the left and right volume in initBeepSound; MediaPlayer volumes run from 0.0
     * to 1.0.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;
    private static final String TAG = QRScannerActivity.class.getSimpleName();

    public static final String EXTRA_QR_DATA = "EXTRA_QR_DATA";
    public static final String EXTRA_UI_TITLE = "EXTRA_UI_TITLE";
    public static final String EXTRA_UI_TIP = "EXTRA_UI_TIP";
    /**
     * Sent with setResult instead of RESULT_OK, so a caller must compare the resultCode with 1811
     * before reading EXTRA_QR_DATA.
     */
    public static final int RESULT_CODE_QR_DATA = 1811;

    /**
     * Stays null until the surface first exists, and is replaced each time initDecodeThreadPool
     * runs.
     */
    private DecodeThreadPool decodeThreadPool;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to choose between
     * opening the camera now and waiting for the callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    /**
     * Built once and reused across resumes; it stays null while beeps are off or if the beep asset
     * failed to load.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Worked out again on each onResume from the ringer mode.
     */
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Created in initCamera only after the driver opens, and cleared in onPause so that the next
     * initCamera builds a fresh one.
     */
    private CaptureHandler handler;
    private SurfaceView surfaceView;

    /**
     * Rewinds the player after each beep so the same prepared player can play again.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new RewindOnCompletionListener(this);

    /**
     * Assigns the surfaceView and viewfinderView fields, which onCreate and onResume read
     * afterwards, so this must run first. The viewfinder is added after the surface, which puts it
     * on top of the camera preview.
     */
    private View createContentView(Context context) {
        FrameLayout root = new FrameLayout(context);
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.setKeepScreenOn(true);
        root.setLayoutParams(rootLayoutParams);

        RelativeLayout mainLayer = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayer.setLayoutParams(mainLayoutParams);
        root.addView(mainLayer);

        surfaceView = new SurfaceView(context);
        LinearLayout.LayoutParams cameraSurfaceViewParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraSurfaceViewParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(cameraSurfaceViewParams);
        mainLayer.addView(surfaceView);

        viewfinderView = new ViewfinderView(context);
        ViewGroup.LayoutParams viewFinderViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        viewfinderView.setLayoutParams(viewFinderViewParams);
        mainLayer.addView(viewfinderView);

        return root;
    }

    /**
     * Must run before onResume, because initCamera and onPause use CameraManager.get() and
     * handleDecode and onDestroy use inactivityTimer.
     */
    private void init() {
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface already exists the camera opens at once and the pool is rebuilt for the new
        // handler; otherwise both wait for surfaceCreated.
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
            initDecodeThreadPool();
        } else {
            surfaceHolder.addCallback(this);
            // A legacy setting for camera preview surfaces.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off, so initBeepSound then builds no
        // player.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Decoding is stopped before the reference is dropped. The camera is closed on every pause
        // and reopened by onResume or surfaceCreated.
        if (handler != null) {
            handler.stopDecoding();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // decodeThreadPool is created only once the surface exists, so it is null if the surface
        // never appeared before destroy.
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * If openDriver throws, the method returns with no handler, and the pool that
     * initDecodeThreadPool builds next gets whatever handler is set, which is null on a first
     * open.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // After onPause the handler is null, so each resume gets a new CaptureHandler.
        if (handler == null) {
            handler = new CaptureHandler(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated callback from opening the camera and building the pool a
        // second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
            initDecodeThreadPool();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is closed in onPause.
        hasSurface = false;
    }

    /**
     * Must run after initCamera, because the pool captures the handler field when it is built.
     */
    private void initDecodeThreadPool() {
        // The pool built for an earlier handler or surface is shut down before it is replaced.
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        // Only the possible-formats hint is set, restricting decoding to DecodeFormats.qrCodeFormats.
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>(3);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormats.qrCodeFormats);
        decodeThreadPool = new DecodeThreadPool(handler, hints);
    }

    public void executeDecode(byte[] data, int width, int height) {
        // Frames that arrive before the pool exists are dropped without notice.
        if (decodeThreadPool != null) {
            decodeThreadPool.submitFrame(data, width, height);
        }
    }

    /**
     * Empty text shows a toast and keeps scanning. Text such as "ABC" is put under EXTRA_QR_DATA
     * with result code 1811, and the activity then finishes. Either way the timer restarts and the
     * beep and vibration fire first.
     */
    public void handleDecode(Result result) {
        inactivityTimer.restartTimer();
        playBeepSoundAndVibrate();
        String qrData = result.getText();

        if (TextUtils.isEmpty(qrData)) {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            AppLog.debug(TAG, "scan data = " + qrData);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_QR_DATA, qrData);
            setResult(RESULT_CODE_QR_DATA, intent);
            finish();
        }
    }

    /**
     * Plays beep sound and vibrates the phone.
     */
    private void playBeepSoundAndVibrate() {
        // The player is null when beeps are off or the asset failed to load, so only the vibration
        // happens.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            // Vibrator.vibrate needs the VIBRATE permission.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * If the first resume came in silent mode, a later resume in normal mode creates the player
     * then.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // The beep is played on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetManager assetManager = getAssets();
            try {
                // The asset is opened as a descriptor with an offset and a length, because it may
                // sit inside the package file. Closing it right after setDataSource is allowed.
                AssetFileDescriptor file = assetManager.openFd("beep.ogg");
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                // The player is released and nulled, so later scans skip the sound.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Matches the root view's keep-screen-on setting, for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(createContentView(this));

        Intent intent = getIntent();
        String uiTitle = intent.getStringExtra(EXTRA_UI_TITLE);
        // A missing extra leaves the ViewfinderView's own default text in place.
        if (uiTitle != null) {
            viewfinderView.setLabelText(uiTitle);
        }
        String uiTip = intent.getStringExtra(EXTRA_UI_TIP);
        if (uiTip != null) {
            viewfinderView.setHintText(uiTip);
        }

        init();

        // The request is asynchronous with request code 1, so onCreate returns before the user
        // answers.
        if (PackageManager.PERMISSION_GRANTED != this.checkSelfPermission(Manifest.permission.CAMERA)) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }
}
