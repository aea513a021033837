/*
 * Helpers that parse an otpauth TOTP URI into a QrCodeInfo, hex-encode bytes, and convert between
 * 14-digit yyyyMMddHHmmss UTC strings and epoch seconds. The URI parser turns the Base32 secret
 * into hex through bytesToHexString. Date parsing checks the calendar fields with
 * checkStrDateValid before it builds a UTC Calendar. getCurrentUTCDate produces the same 14-digit
 * layout.
 */
package com.vallelin.safeidburner;

import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.TimeZone;

public class Util {

    private static final String QRDATA_OTP_START = "otpauth://totp/";

    public static QrCodeInfo parseQRCodeData(String data) {
        if (!data.startsWith(QRDATA_OTP_START)) {
            return null;
        }
        data = data.replace(QRDATA_OTP_START, "");
        String[] parts = data.split("[?]");
        // Exactly one '?' is required. "a?b?c" gives three parts and is rejected, and "a?" gives
        // one part because split drops trailing empty strings.
        if (!data.contains("?") || parts.length != 2) {
            return null;
        }
        QrCodeInfo info = new QrCodeInfo();
        if (!TextUtils.isEmpty(parts[0])) {
            String userName = URLDecoder.decode(parts[0]);
            // A label such as "Issuer:alice" gives account "Issuer" and user "alice"; any pieces
            // after a second colon are ignored.
            String[] userParts = userName.split("[:]");
            if (userParts.length == 1) {
                info.setUserName(userName);
            } else {
                info.setAccount(userParts[0]);
                info.setUserName(userParts[1]);
            }
        }
        if (!TextUtils.isEmpty(parts[1])) {
            parts = parts[1].split("&");
            for (String part : parts) {
                if (TextUtils.isEmpty(part) || !part.contains("=")) {
                    continue;
                }
                // The -1 limit keeps an empty value, as in "period=", as an empty string.
                String[] kv = part.split("=", -1);
                // Keys are matched case-sensitively and unknown keys are skipped. For "issuer=a=b"
                // only "a" is used, since kv[1] ends at the second '='.
                switch (kv[0]) {
                    case "secret":
                        info.setHexSeed(bytesToHexString(Base32.decode(URLDecoder.decode(kv[1]))));
                        break;

                    case "period":
                        info.setPeriod(URLDecoder.decode(kv[1]));
                        break;

                    case "digits":
                        info.setDigits(URLDecoder.decode(kv[1]));
                        break;

                    case "algorithm":
                        info.setAlgorithm(URLDecoder.decode(kv[1]));
                        break;

                    case "issuer":
                        info.setIssuer(URLDecoder.decode(kv[1]));
                        break;

                    default:
                        break;
                }
            }
        }
        return info;
    }

    public static String bytesToHexString(byte[] data) {
        return bytesToHexString(data, 0, data.length);
    }

    public static String bytesToHexString(byte[] src, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns null, not an empty string, for a null array or a length of zero or less.
        if (src == null || length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            // Masking turns a byte of -1 into 255, which prints as "ff", and single-digit values
            // get a leading zero, so 10 becomes "0a".
            int v = src[offset + i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static long parseDateToSecUTCTimeStamp(String strDate) {
        // Fields are read from fixed positions; a string shorter than 14 characters makes
        // substring throw, and a non-digit makes Integer.valueOf throw.
        int yyyy = Integer.valueOf(strDate.substring(0, 4));
        int MM = Integer.valueOf(strDate.substring(4, 6));
        int dd = Integer.valueOf(strDate.substring(6, 8));
        int HH = Integer.valueOf(strDate.substring(8, 10));
        int mm = Integer.valueOf(strDate.substring(10, 12));
        int ss = Integer.valueOf(strDate.substring(12, 14));
        if (!checkStrDateValid(yyyy, MM, dd)) {
            return -1;
        }
        if (HH > 23 || HH < 0 || mm > 59 || mm < 0 || ss > 59 || ss < 0) {
            return -1;
        }
        Log.i("test", "year=" + yyyy + " month=" + MM + " day=" + dd);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months count from zero, hence MM - 1. Milliseconds left over from getInstance
        // survive set() and are cut off by the division by 1000.
        calendar.set(yyyy, MM - 1, dd, HH, mm, ss);
        return calendar.getTimeInMillis() / 1000;
    }

    private static boolean checkStrDateValid(int yyyy, int MM, int dd) {
        if (yyyy > 2099 || yyyy < 1970) {
            return false;
        }
        if (MM > 12 || MM < 1) {
            return false;
        }
        if (dd < 1) {
            return false;
        }
        int maxDays = 31;
        switch (MM) {
            case 4:
            case 6:
            case 9:
            case 11:
                maxDays = 30;
                break;
            case 2:
                maxDays = 29;
                // Leap rule: within the accepted years, 2000 keeps 29 days through the
                // divide-by-400 test, while 2001 fails the divide-by-4 test and gets 28.
                if ((yyyy % 400) != 0) {
                    if ((yyyy % 4) != 0 || (yyyy % 100) == 0) {
                        maxDays = 28;
                    }
                }
                break;
        }

        return dd <= maxDays;
    }

    public static String getCurrentUTCDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Each field is padded to two digits, so month 3 becomes "03" and the result is always 14
        // characters.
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
        return "" + calendar.get(Calendar.YEAR) + MM + dd + HH + mm + ss;
    }
}
