/*
 * Java wrappers over two native routines, ECB encryption and MAC. Each wrapper sizes an output
 * buffer and passes its capacity in a one-element array, which the native side replaces with the
 * real length. The wrapper then trims the buffer to that length, or returns null on a nonzero
 * status.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.log.Logger;

import java.util.Arrays;

public class CryptoUtil {

    private final static String tag = CryptoUtil.class.getSimpleName();

    public static byte[] encryptEcb(int algo, byte[] key, byte[] data) {
        final int MAX = 80;
        // The capacity is the input length plus 80, so native output longer than that has no room.
        byte[] enc = new byte[data.length + MAX];
        int[] encLen = new int[]{enc.length};
        int rtn = symmEncEcb(algo, key, data, data.length, enc, encLen);
        if (rtn == 0) {
            return Arrays.copyOf(enc, encLen[0]);
        }
        Logger.logInfo(tag, String.format("symmEncEcb failed: 0x%08x", rtn));
        return null;
    }

    public static byte[] computeMac(int algo, byte[] key, byte[] data) {
        final int MAX = 80;
        // The MAC buffer is a fixed 80 bytes, whatever the data length.
        byte[] mac = new byte[MAX];
        int[] macLen = {MAX};
        int rtn = symmMac(algo, key, data, data.length, mac, macLen);
        if (rtn == 0) {
            return Arrays.copyOf(mac, macLen[0]);
        }
        Logger.logInfo(tag, String.format("symmMac failed: 0x%08x", rtn));
        return null;
    }

    public static native int symmEncEcb(int algo, byte[] key, byte[] data, int len, byte[] enc, int[] encLen);

    public static native int symmMac(int algo, byte[] key, byte[] data, int len, byte[] mac, int[] macLen);
}
