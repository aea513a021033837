package com.vallelin.safeidburner.stubs;

import com.mividex.esotpcardsdk.otpcard.CardUtil;
import com.mividex.esotpcardsdk.otpcard.CryptoUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the card SDK's native crypto library, which can't be had here: a Robolectric shadow
 * of CryptoUtil that implements its two native methods with javax.crypto. The stand-in card uses
 * the same code.
 */
@Implements(CryptoUtil.class)
public class ShadowCryptoUtil {
    /**
     * The MAC is cut to this many bytes.
     */
    public static final int MAC_LENGTH = 4;
    /**
     * Returned for a key longer than 16 bytes, a length that does not fit, or a short output.
     */
    static final int BAD_INPUT = 0x0A000001;

    /**
     * AES-128/ECB without padding: callers hand whole blocks.
     */
    @Implementation
    protected static int symmEncEcb(int algo, byte[] key, byte[] data, int len, byte[] enc, int[] encLen) {
        if (key.length > 16 || len > data.length || len % 16 != 0 || encLen[0] < len || enc.length < len) {
            return BAD_INPUT;
        }
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(data, len)), 0, enc, 0, len);
        encLen[0] = len;
        return 0;
    }

    @Implementation
    protected static int symmMac(int algo, byte[] key, byte[] data, int len, byte[] mac, int[] macLen) {
        if (key.length > 16 || len > data.length || macLen[0] < MAC_LENGTH || mac.length < MAC_LENGTH) {
            return BAD_INPUT;
        }
        System.arraycopy(mac(key, Arrays.copyOf(data, len)), 0, mac, 0, MAC_LENGTH);
        macLen[0] = MAC_LENGTH;
        return 0;
    }

    /**
     * AES-128/ECB without padding in either direction, the key zero-padded to 16 bytes.
     */
    public static byte[] aes(int mode, byte[] key, byte[] data) {
        return crypt("AES/ECB/NoPadding", mode, key, data);
    }

    /**
     * AES CBC-MAC with a zero IV over the data padded as CardUtil.padBlock pads: the first
     * MAC_LENGTH bytes of the last block.
     */
    public static byte[] mac(byte[] key, byte[] data) {
        byte[] chain = crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, CardUtil.padBlock(data));
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length - 16 + MAC_LENGTH);
    }

    private static byte[] crypt(String transformation, int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
            if (transformation.contains("CBC")) {
                cipher.init(mode, keySpec, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(mode, keySpec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
