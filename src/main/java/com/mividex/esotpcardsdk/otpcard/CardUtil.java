/*
 * Static helpers build command APDUs, read status words, convert between hex strings and bytes,
 * and encode or decode TLV data with one-byte tags and lengths. Validators throw EsOtpException
 * with specific error codes for bad seed index, key or hex input. An instance also serves as a
 * LogBackend that forwards to android.util.Log only after setEnabled(true). Status checks compare
 * the lowercase hex of the last two response bytes.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.mividex.esotpcardsdk.log.LogBackend;
import com.mividex.esotpcardsdk.log.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardUtil implements LogBackend {
    private boolean logEnabled = false;

    /**
     * Returns the digit's position in the uppercase digit string, so 'A' gives 10; callers
     * uppercase their input first.
     */
    private static byte hexChar2Nibble(char c) {
        String upperHex = "0123456789ABCDEF";
        return (byte) upperHex.indexOf(c);
    }

    static SparseArray<byte[]> filterTlv(int[] tags, byte[] data) {
        SparseArray<byte[]> result = new SparseArray<>();
        Map<Byte, byte[]> dataTlv = parseTlv(data);

        for (int tag : tags) {
            // Tags are looked up by their low byte, matching the Byte keys produced by parseTlv;
            // requested tags absent from the data are left out of the result.
            if (dataTlv.get((byte) tag) != null) {
                result.put(tag, dataTlv.get((byte) tag));
            }
        }

        return result;
    }

    public static String byteToHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    public static String lowByteHex(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >> 16);
        bytes[2] = (byte) (i >> 8);
        bytes[3] = (byte) i;
        String hex = CardUtil.bytesToHex(bytes);
        // Keeps only the last two hex digits, that is the low byte: 0x1234 gives "34".
        return hex.substring(hex.length() - 2, hex.length());
    }

    public static String longToHex(long timestamp) {
        String hex = Long.toHexString(timestamp);
        StringBuilder sb = new StringBuilder(hex);
        // Left-pads to 16 hex digits, so 255 becomes "00000000000000ff".
        while (sb.length() < 16) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    static String buildTlvString(HashMap<String, String> values) {
        Iterator<String> keys = values.keySet().iterator();
        StringBuilder tlvString = new StringBuilder();

        while (keys.hasNext()) {
            String tag = keys.next();
            String value = values.get(tag);
            switch (tag) {
                case "81":
                case "86":
                    tlvString.append(tag);
                    // Tags 81 and 86 take their length from the value, for example "0A0105" gives
                    // length 03 and "81030A0105".
                    tlvString.append(CardUtil.byteToHex((byte) (value.length() / 2)));
                    break;
                case "0A":
                case "0B":
                case "0D":
                case "1F":
                case "22":
                case "23":
                    tlvString.append(tag);
                    tlvString.append("01");
                    break;
                case "0F":
                    tlvString.append(tag);
                    tlvString.append("04");
                    break;
                default:
                    // Unknown tags are skipped entirely, value included; output order follows
                    // HashMap iteration, not insertion order.
                    continue;
            }
            tlvString.append(value);
        }

        return tlvString.toString();
    }

    public static boolean isHexString(String src) {
        // Odd-length strings are rejected before the regex, and an empty string fails the regex
        // because at least one digit is required.
        if (src.length() % 2 != 0) {
            return false;
        }
        else {
            Pattern pattern = Pattern.compile("^[A-Fa-f0-9]+$");//16进制正则表达式

            Matcher matcher = pattern.matcher(src);
            return matcher.matches();
        }
    }

    public static boolean isSuccessResponse(byte[] response) {
        String status = CardUtil.getStatusWord(response);
        // Only status 9000 counts as success; a null response or one shorter than two bytes gives
        // a null status and therefore false.
        return status != null && status.equals("9000");
    }

    static byte[] buildApdu(byte ins, byte p1, byte p2, byte[] data) {
        ByteBuffer sendBuf = ByteBuffer.allocate(5 + data.length);
        sendBuf.put((byte) 0x80);
        sendBuf.put(ins);
        sendBuf.put(p1);
        sendBuf.put(p2);
        // Lc is one byte, so the data must be at most 255 bytes.
        sendBuf.put((byte) data.length);
        sendBuf.put(data);
        return sendBuf.array();
    }

    static byte[] buildTagRequest(byte p1, int[] tags) {
        ByteBuffer request = ByteBuffer.allocate(5 + tags.length);
        request.put((byte) 0x80);
        request.put((byte) 0x41);
        request.put((byte) 0x0);
        request.put(p1);
        request.put((byte) tags.length);

        for (int tag : tags) {
            // Each tag is sent as its low eight bits.
            request.put((byte) tag);
        }

        return request.array();
    }

    public static int statusToErrorCode(byte[] response) {
        String status = CardUtil.getStatusWord(response);

        if (status == null) {
            return EsOtpErrorCode.AUTH_PROCESS_FAILED;
        }

        // Status words come from bytesToHex in lowercase, hence the case-insensitive comparisons.
        if (status.equalsIgnoreCase("6983")) {
            return EsOtpErrorCode.CUSTOM_KEY_LOCKED;
        }

        if (status.equalsIgnoreCase("6f08")) {
            return EsOtpErrorCode.AUTH_FAILED;
        }

        // status 63Cx maps to error code 0x10Cx
        if (status.substring(0, 3).equalsIgnoreCase("63c")) {
            // For "63c2" the text "000010c2" parses to 0x10C2, which is 4290.
            return Integer.valueOf("000010" + status.substring(2, 4), 16);
        }

        return EsOtpErrorCode.AUTH_PROCESS_FAILED;
    }

    public static void checkIndex(int index) throws EsOtpException{
        // Only seed slots 0 to 9 are accepted.
        if (index < 0 || index > 9) {
            throw new EsOtpException(EsOtpErrorCode.INVALID_SEED_NUM);
        }
    }

    public static byte[] hexToBytes(String s) {
        if (s != null && !s.equals("")) {
            // Characters are read in pairs, so "0a1B" gives {0x0A, 0x1B}; with an odd length the
            // last character is ignored.
            s = s.toUpperCase();
            int bytes = s.length() / 2;
            char[] chars = s.toCharArray();
            byte[] data = new byte[bytes];

            for (int i = 0; i < bytes; ++i) {
                int pos = i * 2;
                data[i] = (byte) (hexChar2Nibble(chars[pos]) << 4 | hexChar2Nibble(chars[pos + 1]));
            }

            return data;
        }
        else {
            return null;
        }
    }

    public static void checkInput(String key) throws EsOtpException{
        if (TextUtils.isEmpty(key)) {
            throw new EsOtpException(EsOtpErrorCode.NO_CUSTOM_KEY);
        }
        else if (!CardUtil.isHexString(key)) {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CUSTOM_KEY_HEX);
        }
        else if (key.length() < 2 || key.length() > 32) {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CUSTOM_KEY_LEN);
        }
    }

    public static byte[] padBlock(byte[] data) {
        // Padding is always added: 0x80 followed by zeros up to the next multiple of 16, so 5
        // bytes become 16 and 16 bytes become 32.
        int padLen = data.length % 16 != 0 ? 16 - data.length % 16 : 16;
        byte[] paddedBuf = new byte[data.length + padLen];
        System.arraycopy(data, 0, paddedBuf, 0, data.length);
        paddedBuf[data.length] = (byte) 0x80;
        return paddedBuf;
    }

    public static String bytesToHex(byte[] bytes) {
        int size = bytes.length;
        StringBuilder hex = new StringBuilder();

        if (bytes != null && size > 0) {
            for (int i = 0; i < size; i++) {
                // Each byte becomes two lowercase hex digits, with a leading zero added below
                // 0x10.
                String currentByte = Integer.toHexString(bytes[i] & 0xff);
                if (currentByte.length() < 2) {
                    hex.append(0);
                }
                hex.append(currentByte);
            }
            return hex.toString();
        }
        else {
            return null;
        }
    }

    static Map<Byte, byte[]> parseTlv(byte[] data) {
        Map<Byte, byte[]> resultMap = new HashMap<>();

        int offset = 0;

        // Each entry is tag byte, length byte, then value, and a repeated tag keeps its last
        // value: 02 02 AB CD yields {0x02: AB CD}.
        while (offset < data.length) {
            byte tag = data[offset];
            int length = data[offset + 1];
            byte[] value = Arrays.copyOfRange(data, offset + 2, offset + 2 + length);
            Logger.logDebug("parseTLVData", "found tag:" + CardUtil.bytesToHex(new byte[]{tag}) + " value:" + CardUtil.bytesToHex(value));
            resultMap.put(tag, value);
            offset += 2;
            offset += length;
        }

        return resultMap;
    }

    private static String getStatusWord(byte[] response) {
        if (response != null && response.length > 1) {
            // The last two bytes ...90 00 become "9000".
            return CardUtil.bytesToHex(Arrays.copyOfRange(response, response.length - 2, response.length));
        }
        else {
            return null;
        }
    }

    @Override
    public void write(int priority, String tag, String content) {
        // Messages are dropped while logging is disabled or when the tag or content is null.
        if (tag != null && content != null && logEnabled) {
            Log.println(priority, tag, content);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
