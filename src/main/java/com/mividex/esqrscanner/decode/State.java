/*
 * Int constants for the three scan states; the private constructor prevents instances.
 */
package com.mividex.esqrscanner.decode;

/**
 * 扫码状态：预览中、识别成功、结束
 */
final class State {
    static final int PREVIEW = 0;
    static final int SUCCESS = 1;
    static final int DONE = 2;

    private State() {
    }
}
