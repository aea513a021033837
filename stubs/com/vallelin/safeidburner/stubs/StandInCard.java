package com.vallelin.safeidburner.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.mividex.esotpcardsdk.otpcard.CardUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the NFC OTP card, a device. It holds a custom key, a serial number, a clock, the
 * seed and the settings, and answers the APDUs that AbstractCard sends, each answer computed from
 * what it was sent and what it holds, with ShadowCryptoUtil's crypto.
 */
public class StandInCard {
    private static final byte[] AID = {(byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x23};
    private static final int OK = 0x9000;

    private final byte[] key;
    private final String serialNumber;
    /**
     * How many seconds the card's clock runs ahead of the phone's.
     */
    private final long clockOffsetSec;
    /**
     * Wrong keys allowed before the key locks; 0 is unlimited.
     */
    private int authCount;
    private int triesLeft;
    private byte[] challenge;
    private boolean authenticated;
    private final SecureRandom random = new SecureRandom();

    /**
     * The seed as lowercase hex, null until one is burnt.
     */
    public String seedHex;
    /**
     * Each setting by its upper-case hex tag (0D interval, 0A HMAC, 1F PIN reset, 0F AES counter,
     * 22 auth count), its value as upper-case hex.
     */
    public final Map<String, String> settings = new HashMap<>();

    public StandInCard(String keyHex, String serialNumber, long clockOffsetSec, int authCount) {
        this.key = CardUtil.hexToBytes(keyHex);
        this.serialNumber = serialNumber;
        this.clockOffsetSec = clockOffsetSec;
        this.authCount = authCount;
        this.triesLeft = authCount;
    }

    /**
     * Holds this card to the phone: the phone's NFC gives this tag intent, with the IsoDep
     * technology, to the activity in front.
     */
    public Intent tap() {
        ShadowCardIsoDep.card = this;
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Answers one command APDU with its data, if any, and the status word.
     */
    byte[] answer(byte[] apdu) {
        byte ins = apdu[1];
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        switch (ins) {
            case (byte) 0xA4:
                // Selecting the card starts a new session, which needs a new authentication.
                authenticated = false;
                return status(Arrays.equals(data, AID) ? OK : 0x6A82);
            case 0x4B:
                challenge = new byte[apdu[2]];
                random.nextBytes(challenge);
                return respond(challenge, OK);
            case (byte) 0xCE:
                return status(authenticate(data));
            case (byte) 0xD4:
            case (byte) 0xC5:
                return status(write(apdu, data));
            case 0x41:
                return respond(readTags(data), OK);
            default:
                return status(0x6D00);
        }
    }

    private int authenticate(byte[] response) {
        if (authCount > 0 && triesLeft == 0) {
            return 0x6983;
        }
        // The right answer is the challenge, zero-filled to a block, encrypted with the key. A
        // challenge serves one try.
        boolean right = challenge != null
                && Arrays.equals(response, ShadowCryptoUtil.aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(challenge, 16)));
        challenge = null;
        authenticated = right;
        if (right) {
            triesLeft = authCount;
            return OK;
        }
        if (authCount == 0) {
            return 0x6F08;
        }
        triesLeft--;
        return 0x63C0 | triesLeft;
    }

    /**
     * Both writes carry a MAC over the same command sent with class 80 and without the MAC.
     */
    private int write(byte[] apdu, byte[] data) {
        if (!authenticated) {
            return 0x6982;
        }
        byte[] body = Arrays.copyOf(data, data.length - ShadowCryptoUtil.MAC_LENGTH);
        byte[] macInput = ByteBuffer.allocate(5 + body.length).put((byte) 0x80).put(apdu, 1, 3)
                .put((byte) body.length).put(body).array();
        if (!Arrays.equals(ShadowCryptoUtil.mac(key, macInput), Arrays.copyOfRange(data, body.length, data.length))) {
            return 0x6988;
        }
        if (apdu[1] == (byte) 0xD4) {
            store(body);
            return OK;
        }
        if (body.length == 0 || body.length % 16 != 0) {
            return 0x6700;
        }
        byte[] plain = ShadowCryptoUtil.aes(Cipher.DECRYPT_MODE, key, body);
        // The padding is one 80 byte followed by zeros.
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0) {
            end--;
        }
        seedHex = CardUtil.bytesToHex(Arrays.copyOf(plain, end));
        return OK;
    }

    /**
     * Stores each value of a settings TLV; 81 and 86 hold nested TLVs.
     */
    private void store(byte[] tlv) {
        for (int i = 0; i + 1 < tlv.length; i += 2 + (tlv[i + 1] & 0xFF)) {
            byte[] value = Arrays.copyOfRange(tlv, i + 2, i + 2 + (tlv[i + 1] & 0xFF));
            if (tlv[i] == (byte) 0x81 || tlv[i] == (byte) 0x86) {
                store(value);
                continue;
            }
            settings.put(CardUtil.byteToHex(tlv[i]).toUpperCase(), CardUtil.bytesToHex(value).toUpperCase());
            if (tlv[i] == 0x22) {
                authCount = value[0];
                triesLeft = authCount;
            }
        }
    }

    /**
     * Serial number (02) and UTC seconds (11) as TLV; other tags are left out.
     */
    private byte[] readTags(byte[] tags) {
        ByteBuffer out = ByteBuffer.allocate(64);
        for (byte tag : tags) {
            if (tag == 0x02) {
                out.put(tag).put((byte) serialNumber.length()).put(serialNumber.getBytes());
            } else if (tag == 0x11) {
                out.put(tag).put((byte) 4).putInt((int) (System.currentTimeMillis() / 1000 + clockOffsetSec));
            }
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private static byte[] status(int sw) {
        return respond(new byte[0], sw);
    }

    private static byte[] respond(byte[] data, int sw) {
        return ByteBuffer.allocate(data.length + 2).put(data).putShort((short) sw).array();
    }
}
