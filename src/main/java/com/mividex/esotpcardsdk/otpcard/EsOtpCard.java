package com.mividex.esotpcardsdk.otpcard;

import android.util.SparseArray;

import com.mividex.esotpcardsdk.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class EsOtpCard extends AbstractCard {
    private static final String logTag = EsOtpCard.class.getSimpleName();
    /**
     * volatile makes double-checked locking publish a fully built instance to other threads.
     */
    private static volatile EsOtpCard instance;

    private EsOtpCard() {
    }

    public static EsOtpCard getInstance() {
        if (instance == null) {
            synchronized (EsOtpCard.class) {
                if (instance == null) {
                    instance = new EsOtpCard();
                }
            }
        }
        return instance;
    }

    /**
     * Burn the configuration parameters to the OTP card
     *
     * @param authKey   The custom authentication key (hex coded)
     * @param interval  The interval of generating OTP code, only support 30 and 60, unit: second,
     *                  -1 means does not change
     * @param pinReset  The timeout time delay to confirm Pin status, only support 15, 30, 60, and 120, unit: second,
     *                  -1 means does not change
     * @param hmacAlgo  The hmac algorithm, only support SHA1(a little bit better performance), SHA256(more secure),
     *                  NoChange means does not change
     * @param aesCount  The initial counter of AES encryption (unsigned 32-bit integer),
     *                  -1 means does not change
     * @param authTimes The configurable authentication count, 0 means unrestricted, only support 0 and 3 to 15,
     *                  -1 means does not change
     * @return True or false
     * @throws EsOtpException EsOtpException.
     */
    public boolean burnConfiguration(String authKey, int interval, int pinReset,
            HMacAlgorithm hmacAlgo, long aesCount, int authTimes) throws EsOtpException {
        // Interval and HMAC go into a nested TLV under "86"; the rest go directly into params. -1
        // or NoChange omits a field. Any other unsupported value throws INVALID_CONFIG_PARAMS
        // before anything reaches the card, because writeParams runs last.
        Logger.logInfo(logTag, "enter burnConfiguration");
        HashMap<String, String> params = new HashMap<>();
        String strInterval = null;
        String strPinReset = null;
        switch (interval) {
            case -1:

                break;

            case 30:
                // Seconds as one hex byte: 30 is 0x1E and 60 is 0x3C.
                strInterval = "1E";
                break;

            case 60:
                strInterval = "3C";
                break;

            default:
                break;
        }

        HashMap<String, String> config = new HashMap<>();
        if (strInterval == null && interval == -1) {
            // No change
        } else if (strInterval != null) {
            config.put("0D", strInterval);
        } else {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CONFIG_PARAMS);
        }

        if (hmacAlgo == HMacAlgorithm.NoChange) {
            // No change
        } else if (hmacAlgo == HMacAlgorithm.SHA1) {
            config.put("0A", "01");
        } else if (hmacAlgo == HMacAlgorithm.SHA256) {
            config.put("0A", "02");
        } else {
            // A null hmacAlgo also reaches this throw.
            throw new EsOtpException(EsOtpErrorCode.INVALID_CONFIG_PARAMS);
        }

        switch (pinReset) {
            case -1:

                break;

            case 15:
                // Card codes 00 to 03 stand for 15, 30, 60 and 120 seconds, in that order.
                strPinReset = "00";
                break;

            case 30:
                strPinReset = "01";
                break;

            case 60:
                strPinReset = "02";
                break;

            case 120:
                strPinReset = "03";
                break;

            default:
                break;
        }

        if (strPinReset == null && pinReset == -1) {
            // No change
        } else if (strPinReset != null) {
            params.put("1F", strPinReset);
        } else {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CONFIG_PARAMS);
        }

        if (aesCount == -1) {
            // No change
        } else if (aesCount >= 0 && aesCount <= 0xFFFFFFFFL) {
            // The range check limits the value to unsigned 32 bits. Only characters 8 to 15 of the
            // hex string are sent.
            params.put("0F", CardUtil.longToHex(aesCount).substring(8, 16));
        } else {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CONFIG_PARAMS);
        }

        if (authTimes == -1) {
            // No change
        } else if (authTimes == 0 || (authTimes >= 3 && authTimes <= 15)) {
            // 0 means unlimited. 1 and 2 are rejected.
            params.put("22", CardUtil.lowByteHex(authTimes));
        } else {
            throw new EsOtpException(EsOtpErrorCode.INVALID_CONFIG_PARAMS);
        }
        // The nested TLV is sent only when interval or HMAC changes.
        if (config.size() > 0) {
            params.put("86", CardUtil.buildTlvString(config));
        }
        return writeParams(0, params, authKey);
    }

    public boolean burnSeed(String authKey, String seed) throws EsOtpException {
        Logger.logInfo(logTag, "enter burnSeed");
        return writeNamedKey(seed, authKey, 0);
    }

    /**
     * Read the serial number and the time stored on the OTP card
     */
    public Map<Integer, String> readSnAndTime() throws EsOtpException {
        // Key 0x02 maps to the serial number text and key 0x11 to the time as "yyyy-MM-dd
        // HH:mm:ss" in UTC. A tag missing from the card's answer is left out, and a null read
        // gives an empty map.
        Map<Integer, String> infos = new HashMap<>();
        ArrayList<Integer> tags = new ArrayList<>();
        tags.add(TLV_TAG_SN);
        tags.add(TLV_TAG_UTC_TIME);
        SparseArray<byte[]> tagValues = readTagValues(0, tags);

        if (tagValues == null) {
            return infos;
        }

        if (tagValues.get(TLV_TAG_SN) != null) {
            // Bytes are decoded with the platform default charset.
            String sn = new String(tagValues.get(TLV_TAG_SN));
            infos.put(TLV_TAG_SN, sn);
        }

        if (tagValues.get(TLV_TAG_UTC_TIME) != null) {
            String strSec = CardUtil.bytesToHex(tagValues.get(TLV_TAG_UTC_TIME));
            // The card time is big-endian seconds since the epoch, e.g. bytes 00 01 51 80 give
            // 86400, one day after the epoch.
            long sec = Long.parseLong(strSec, 16);
            long timeMillis = sec * 1000;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timeMillis);
            String MM = calendar.get(Calendar.MONTH) + 1 + "";
            if (MM.length() != 2) {
                MM = "0" + MM;
            }
            String dd = calendar.get(Calendar.DAY_OF_MONTH) + "";
            if (dd.length() != 2) {
                dd = "0" + dd;
            }
            String HH = calendar.get(Calendar.HOUR_OF_DAY) + "";
            if (HH.length() != 2) {
                HH = "0" + HH;
            }
            String mm = calendar.get(Calendar.MINUTE) + "";
            if (mm.length() != 2) {
                mm = "0" + mm;
            }
            String ss = calendar.get(Calendar.SECOND) + "";
            if (ss.length() != 2) {
                ss = "0" + ss;
            }
            String time = calendar.get(Calendar.YEAR) + "-" + MM + "-" + dd + " "
                    + HH + ":" + mm + ":" + ss;
            infos.put(TLV_TAG_UTC_TIME, time);
        }
        return infos;
    }
}
