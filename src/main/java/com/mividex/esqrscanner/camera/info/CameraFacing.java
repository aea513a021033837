package com.mividex.esqrscanner.camera.info;

/**
 * 摄像头类型枚举
 */
public enum CameraFacing {
    /**
     * The constants are declared in order, so BACK has ordinal 0 and FRONT has ordinal 1.
     */
    BACK, FRONT;

    /**
     * 复制枚举值
     *
     * @return CameraFacing[] 摄像头类型
     */
    public static CameraFacing[] copyValues() {
        // This returns a fresh array, so callers may change it without affecting the enum.
        return values().clone();
    }
}
