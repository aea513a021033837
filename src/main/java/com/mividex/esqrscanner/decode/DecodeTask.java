/*
 * Decodes one camera preview frame as a QR code and reports the first success. The pool sets a
 * frame with setFrame and submits the task. run decodes the frame unless the shared found flag is
 * already set, and posts a decode_succeeded message to the pool's handler if it wins. Finally it
 * puts its own hashCode back on the pool's idle list so it can be reused.
 */
package com.mividex.esqrscanner.decode;

import android.os.Message;

import com.mividex.esqrscanner.R;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.camera.PlanarLuminanceSource;
import com.mividex.esqrscanner.util.AppLog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

/**
 * 功能     : 帧解码处理线程类
 */
class DecodeTask implements Runnable {

    /**
     * Each task has its own reader, since tasks run on separate pool threads. The reader is reset
     * after every attempt.
     */
    private final QRCodeReader reader;
    private DecodeThreadPool dispatcher;
    private byte[] data;
    private int width;
    private int height;
    private final String TAG = "e";

    /**
     * 构造方法，初始化扫码解码类
     *
     * @param dispatcher 线程池类的实例
     * @param hints      存储解码格式的Hash表
     */
    DecodeTask(DecodeThreadPool dispatcher, Hashtable hints) {
        this.dispatcher = dispatcher;
        reader = new QRCodeReader();
    }

    /**
     * 设置当前操作要处理的帧数据
     *
     * @param data   帧数据
     * @param width  图像宽度
     * @param height 图像高度
     */
    final void setFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /**
     * 对帧数据的扫码解码以及后续处理工作，该方法由线程池控制运行
     */
    @Override
    public void run() {
        // The fields are copied to locals once. The pool sets a new frame only after this task has
        // put itself back on the idle list.
        byte[] frame = data;
        int w = width;
        int h = height;
        AppLog.debug(TAG, "debug time decode");

        long start = System.currentTimeMillis();
        PlanarLuminanceSource source = CameraManager.get().buildLuminanceSource(frame, w, h);
        Result rawResult = null;
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // Skips the decoding work when another task has already succeeded since this frame was
        // submitted.
        if (!DecodeThreadPool.found) {
            try {
                rawResult = reader.decode(bitmap);
            } catch (ReaderException re) {
                // 未识别到二维码，结果保持为空
            } finally {
                reader.reset();
            }
        }
        // The flag is checked again after decoding, and checked and set under one lock, so that a
        // task finishing after or alongside another's success does not send a second result.
        synchronized (DecodeThreadPool.class) {
            if (rawResult != null && !DecodeThreadPool.found) {
                DecodeThreadPool.found = true;
                long end = System.currentTimeMillis();
                AppLog.debug(TAG, "debug time Found barcode (" + (end - start) + " ms");
                Message.obtain(dispatcher.resultHandler, R.id.decode_succeeded, rawResult).sendToTarget();
            }
        }

        // Runs after every attempt, whether a code was found or not. Without it the pool would run
        // out of idle ids and stop submitting frames.
        synchronized (dispatcher.idleDecoderIds) {
            AppLog.debug(TAG, "恢复可用，Runnable :" + hashCode());
            dispatcher.idleDecoderIds.add(hashCode());
        }
    }
}
