package com.mividex.esqrscanner.camera;

import android.graphics.Rect;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * 预览帧的亮度数据：取帧开头的 Y 平面，裁剪到识别框内，交给 zxing 解码
 */
public final class PlanarLuminanceSource extends LuminanceSource {
    private final PlanarYUVLuminanceSource yPlane;

    public PlanarLuminanceSource(byte[] data, int dataWidth, int dataHeight, Rect rect) {
        super(rect.width(), rect.height());
        // zxing's own YUV source reads only the Y plane, which comes first in the camera's NV21
        // frames.
        yPlane = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return yPlane.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return yPlane.getMatrix();
    }
}
