/*
 * OTP-level error codes in the range 0x1001 to 0x100b, kept apart from the small NFC codes this
 * interface inherits; EsOtpException maps each one to a message.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.nfc.EsNfcErrorCode;

public interface EsOtpErrorCode extends EsNfcErrorCode {
    int NO_CUSTOM_KEY = 0x1001;
    int AUTH_FAILED = 0x1002;
    int NO_SEED = 0x1003;
    int INVALID_SEED_LEN = 0x1004;
    int INVALID_SEED_HEX = 0x1005;
    int INVALID_CONFIG_PARAMS = 0x1006;
    int CUSTOM_KEY_LOCKED = 0x1007;
    int AUTH_PROCESS_FAILED = 0x1008;
    int INVALID_SEED_NUM = 0x1009;
    int INVALID_CUSTOM_KEY_LEN = 0x100a;
    int INVALID_CUSTOM_KEY_HEX = 0x100b;
}
