/*
 * Manages a contactless card connection: it selects the card application, reads tagged values, and
 * writes parameters or a named key after a challenge-response authentication. Every exchange goes
 * through the synchronized transceive, which turns NfcException into EsOtpException and records
 * lastSendTime. The constructor registers a ConnectStateListener, which starts a HeartbeatThread
 * on connect and clears cardSelected and keepAlive on disconnect, so the card is selected again
 * after each reconnection. keepAlive, timeoutCount and lastSendTime are shared with the heartbeat
 * thread, and connectNfc reads timeoutCount to decide when failed reconnections start counting.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mividex.esotpcardsdk.log.Logger;
import com.mividex.esotpcardsdk.nfc.NfcConnection;
import com.mividex.esotpcardsdk.nfc.NfcException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

abstract class AbstractCard extends NfcConnection {
    private static final String logTag = "b";
    /**
     * Application identifier sent in the SELECT command; its length also becomes the Lc byte
     * there.
     */
    private static final byte[] cardAid = new byte[]{(byte) 0xb0, 0x00, 0x00, 0x00, 0x00, 0x23};
    public static final int TLV_TAG_SN = 0x02;
    public static final int TLV_TAG_UTC_TIME = 0x11;
    protected boolean cardSelected = false;
    /**
     * Time of the last completed exchange; the heartbeat thread and the non-reset path of
     * transceive both measure the 40 s idle gap from it.
     */
    long lastSendTime;
    /**
     * Loop condition of HeartbeatThread; cleared on disconnect or after three unanswered idle
     * probes, and set again by resetHeartbeat.
     */
    boolean keepAlive = false;
    /**
     * Counts failed connectNfc calls once timeoutCount has reached 3; the fifth failure throws
     * TRY_REOPEN_NFC.
     */
    private int failCount = 0;
    /**
     * Number of heartbeat probes sent since the last real command, incremented by HeartbeatThread
     * and zeroed by resetHeartbeat.
     */
    int timeoutCount = 0;
    Thread heartbeatThread;

    protected AbstractCard() {
        addConnectStateListener(new ConnectStateListener(this));
    }

    /**
     * With reset false this is a heartbeat probe: the response is discarded, null is returned and
     * the counters are left alone; with reset true it is a real command whose response is returned
     * and which restarts the heartbeat counters.
     */
    synchronized byte[] transceive(byte[] data, boolean reset) throws EsOtpException {
        if (!reset) {
            // heartbeat requests are sent only after 40 s without traffic
            if (System.currentTimeMillis() - this.lastSendTime > 40 * 1000) {
                try {
                    super.transceive(data);
                }
                catch (NfcException e) {
                    throw new EsOtpException(e.getErrorCode());
                }
                this.lastSendTime = System.currentTimeMillis();
            }
            return null;
        }
        else {
            byte[] result;
            try {
                result = super.transceive(data);
            }
            catch (NfcException e) {
                throw new EsOtpException(e.getErrorCode());
            }
            this.lastSendTime = System.currentTimeMillis();

            // Traffic from a real command proves the link is alive, so the probe and failure
            // counts start again from zero.
            resetHeartbeat();

            return result;
        }
    }

    final void resetHeartbeat() {
        this.keepAlive = true;
        this.timeoutCount = 0;
        this.failCount = 0;
    }

    private boolean authenticate(byte[] paramsKey) throws EsOtpException {
        Logger.logInfo(logTag, "enter doAuth");
        // Asks the card for a random challenge; the response ends with a two-byte status word that
        // is stripped below.
        byte[] rndData = transceive(new byte[]{(byte) 0x80, (byte) 0x4B, (byte) 0x08, (byte) 0x00, (byte) 0x00}, true);

        if (!CardUtil.isSuccessResponse(rndData)) {
            return false;
        }
        byte[] rndRawData = Arrays.copyOf(rndData, rndData.length - 2);
        byte[] encData = new byte[16];
        // The challenge is copied into a zero-filled 16-byte block, so it must be at most 16
        // bytes; an 8-byte challenge plus 9000 (10 bytes) yields 8 data bytes followed by 8 zero
        // bytes.
        System.arraycopy(rndRawData, 0, encData, 0, rndRawData.length);
        byte[] keyBytes = CryptoUtil.encryptEcb(1024, paramsKey, encData);
        if (keyBytes == null) {
            return false;
        }

        ByteBuffer sendBuf = ByteBuffer.allocate(5 + keyBytes.length);
        sendBuf.put((byte) 0x80);
        sendBuf.put((byte) 0xCE);
        sendBuf.put((byte) 0x00);
        sendBuf.put((byte) 0x00);
        sendBuf.put((byte) keyBytes.length);
        sendBuf.put(keyBytes);
        // Returns the encrypted challenge as proof of the key; a rejection is not reported as
        // false but thrown with the code mapped from the status word, such as CUSTOM_KEY_LOCKED
        // for 6983.
        byte[] resp = transceive(sendBuf.array(), true);

        if (!CardUtil.isSuccessResponse(resp)) {
            throw new EsOtpException(CardUtil.statusToErrorCode(resp));
        }

        return true;
    }

    private boolean selectCard() throws EsOtpException {
        Logger.logDebug(logTag, "enter selectCard");
        ByteBuffer selectApdu = ByteBuffer.allocate(5 + cardAid.length);
        selectApdu.put((byte) 0x00);
        selectApdu.put((byte) 0xA4);
        selectApdu.put((byte) 0x04);
        selectApdu.put((byte) 0x00);
        selectApdu.put((byte) cardAid.length);
        selectApdu.put(cardAid);

        // The flag mirrors the last SELECT result, so a failed select forces another attempt on
        // the next operation.
        cardSelected = CardUtil.isSuccessResponse(transceive(selectApdu.array(), true));
        return cardSelected;
    }

    protected final SparseArray<byte[]> readTagValues(int index, ArrayList<Integer> tagList) throws EsOtpException {
        Logger.logInfo(logTag, "enter readSnAndTime");

        CardUtil.checkIndex(index);
        if (!cardSelected) {
            if (!selectCard()) {
                throw new EsOtpException(EsOtpErrorCode.SELECT_CARD_FAILED);
            }
        }

        int[] requestTags = new int[tagList.size()];

        for (int i = 0; i < requestTags.length; i++) {
            requestTags[i] = tagList.get(i);
        }

        // For tags {0x02, 0x11} the request is 80 41 00 00 02 02 11.
        byte[] response = transceive(CardUtil.buildTagRequest((byte) 0, requestTags), true);

        if (!CardUtil.isSuccessResponse(response)) {
            return null;
        }
        byte[] responseData = Arrays.copyOf(response, response.length - 2);

        SparseArray<byte[]> tagValues = CardUtil.filterTlv(requestTags, responseData);
        // Values nested inside a 0x95 container are parsed as a second TLV level and override any
        // top-level entry with the same tag.
        byte[] tlvData = CardUtil.parseTlv(responseData).get((byte) 0x95);
        if (tlvData != null) {
            SparseArray<byte[]> additionalValues = CardUtil.filterTlv(requestTags, tlvData);

            for (int i = 0; i < additionalValues.size(); i++) {
                tagValues.put(additionalValues.keyAt(i), additionalValues.valueAt(i));
            }
        }

        return tagValues;
    }

    protected final boolean writeParams(int index, HashMap<String, String> paramsList, String paramsKey)
            throws EsOtpException {
        CardUtil.checkIndex(index);
        CardUtil.checkInput(paramsKey);
        byte[] key = CardUtil.hexToBytes(paramsKey);
        if (key == null) {
            return false;
        }

        if (!cardSelected) {
            if (!selectCard()) {
                throw new EsOtpException(EsOtpErrorCode.SELECT_CARD_FAILED);
            }
        }

        if (!authenticate(key)) {
            throw new EsOtpException(EsOtpErrorCode.AUTH_PROCESS_FAILED);
        }

        HashMap<String, String> iccTlv = new HashMap<>();
        // The parameter TLVs are wrapped in one tag 81 container whose length is half the hex
        // length of the inner string.
        iccTlv.put("81", CardUtil.buildTlvString(paramsList));
        String iccHexData = CardUtil.buildTlvString(iccTlv);

        byte[] iccData = CardUtil.hexToBytes(iccHexData);

        // The MAC is computed over the command as built with class byte 0x80 and Lc equal to the
        // plain data length, while the command actually sent uses 0x84 and an Lc that also covers
        // the MAC.
        byte[] dataHash = CryptoUtil.computeMac(1024, key, CardUtil.buildApdu(
                (byte) 0xD4, (byte) 0, (byte) 0, iccData));

        if (dataHash == null) {
            return false;
        }

        ByteBuffer sendBuf = ByteBuffer.allocate(5 + iccData.length + dataHash.length);
        sendBuf.put((byte) 0x84);
        sendBuf.put((byte) 0xD4);
        sendBuf.put((byte) 0);
        sendBuf.put((byte) 0);
        // Lc is a single byte, so data plus MAC must stay within 255 bytes.
        sendBuf.put((byte) (iccData.length + dataHash.length));
        sendBuf.put(iccData);
        sendBuf.put(dataHash);

        byte[] response = transceive(sendBuf.array(), true);

        return CardUtil.isSuccessResponse(response);
    }

    protected final boolean writeNamedKey(String alias, String authKey, int index)
            throws EsOtpException {
        CardUtil.checkIndex(index);
        if (TextUtils.isEmpty(alias)) {
            throw new EsOtpException(EsOtpErrorCode.NO_SEED);
        }
        else if (!CardUtil.isHexString(alias)) {
            throw new EsOtpException(EsOtpErrorCode.INVALID_SEED_HEX);
        }
        else if (alias.length() > 126 || alias.length() < 2) {
            throw new EsOtpException(EsOtpErrorCode.INVALID_SEED_LEN);
        }
        else {
            CardUtil.checkInput(authKey);
            byte[] key = CardUtil.hexToBytes(authKey);
            if (key == null) {
                return false;
            }
            else {
                if (!cardSelected) {
                    if (!selectCard()) {
                        throw new EsOtpException(EsOtpErrorCode.SELECT_CARD_FAILED);
                    }
                }

                if (!authenticate(key)) {
                    throw new EsOtpException(EsOtpErrorCode.AUTH_PROCESS_FAILED);
                }

                byte[] aliasBytes = CardUtil.hexToBytes(alias);
                // A 1-byte alias "AB" becomes a 16-byte block AB 80 00…00, which is encrypted and
                // then covered by the MAC.
                byte[] encAliasData = CardUtil.padBlock(aliasBytes);
                encAliasData = CryptoUtil.encryptEcb(1024, key, encAliasData);
                if (encAliasData == null) {
                    return false;
                }

                byte[] dataHash = CryptoUtil.computeMac(1024, key, CardUtil.buildApdu(
                        (byte) 0xC5, (byte) 1, (byte) 0, encAliasData));
                if (dataHash == null) {
                    return false;
                }

                ByteBuffer sendBuf = ByteBuffer.allocate(5 + encAliasData.length + dataHash.length);
                sendBuf.put((byte) 0x84);
                sendBuf.put((byte) 0xC5);
                sendBuf.put((byte) 1);
                sendBuf.put((byte) 0);
                sendBuf.put((byte) (encAliasData.length + dataHash.length));
                sendBuf.put(encAliasData);
                sendBuf.put(dataHash);
                byte[] response = transceive(sendBuf.array(), true);
                return CardUtil.isSuccessResponse(response);
            }
        }
    }

    @Override
    public boolean connectNfc(Intent intent) throws EsOtpException {
        boolean result;

        try {
            result = super.connectNfc(intent);
        }
        catch (NfcException e) {
            throw new EsOtpException(e.getErrorCode());
        }

        // Failed connections are counted only after three idle heartbeat probes; any successful
        // command or a new heartbeat thread clears both counters.
        if (timeoutCount >= 3) {
            if (!result) {
                failCount++;
            }

            if (failCount >= 5) {
                throw new EsOtpException(EsOtpErrorCode.TRY_REOPEN_NFC);
            }
        }

        return result;
    }
}
