/*
 * Runs frame decoding on four threads with four reusable DecodeTask objects, keyed by their
 * hashCode. submitFrame hands a frame to the first idle task and removes its id, and the task adds
 * the id back when done. Frames that arrive while all four tasks are busy are dropped. The static
 * found flag is shared with the tasks and with CaptureHandler.
 */
package com.mividex.esqrscanner.decode;

import android.os.Handler;

import com.mividex.esqrscanner.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能     : 帧数据解码线程池
 */
public class DecodeThreadPool {

    private static final String TAG = "d";
    final List<Integer> idleDecoderIds;
    Handler resultHandler;
    private ExecutorService executor;
    private Map<Integer, DecodeTask> decoders;
    /**
     * Static, so it is shared by every instance, and reset whenever a pool is created.
     */
    static boolean found;

    /**
     * 构造方法，初始化实例
     *
     * @param handler 消息处理句柄
     * @param hints   存储解码格式的Hash表
     */
    public DecodeThreadPool(Handler handler, Hashtable hints) {
        resultHandler = handler;
        executor = Executors.newFixedThreadPool(4);
        decoders = new HashMap<>();
        idleDecoderIds = new ArrayList<>();
        found = false;
        for (int j = 0; j < 4; j++) {
            DecodeTask decodeTask = new DecodeTask(this, hints);
            decoders.put(decodeTask.hashCode(), decodeTask);
            idleDecoderIds.add(decodeTask.hashCode());
        }

    }

    /**
     * 释放线程执行器
     */
    public final void shutdown() {
        // Interrupts running tasks and drops any queued ones; the executor cannot be used
        // afterwards.
        executor.shutdownNow();
    }

    /**
     * 提交新的帧数据进行解码
     *
     * @param frame     帧数据
     * @param previewW  预览图像宽度
     * @param previewH  预览图像高度
     */
    public final void submitFrame(byte[] frame, int previewW, int previewH) {
        synchronized (idleDecoderIds) {
            // With no idle task, this frame is discarded and never decoded.
            if (!idleDecoderIds.isEmpty()) {
                DecodeTask decodeTask = decoders.get(idleDecoderIds.get(0));
                decodeTask.setFrame(frame, previewW, previewH);
                executor.execute(decodeTask);
                AppLog.debug(TAG, "变为不可用，Runnable :" + idleDecoderIds.get(0));
                idleDecoderIds.remove(0);
            }
        }
    }
}
