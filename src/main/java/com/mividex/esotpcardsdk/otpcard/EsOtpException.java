/*
 * Exception for OTP card failures that resolves its message in layers. NFC codes go through the
 * parent first. Next come codes that encode the number of authentication attempts left. Then the
 * fixed OTP codes are checked, and anything else gives an empty string.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.text.TextUtils;

import com.mividex.esotpcardsdk.nfc.NfcException;

/**
 * Basic exception
 */

public class EsOtpException extends NfcException implements EsOtpErrorCode {
	public EsOtpException(int errorCode) {
		super(errorCode);
	}

	@Override
	protected String parseErrorMsg(int errorCode) {
		String errorMsg = super.parseErrorMsg(errorCode);
		if (!TextUtils.isEmpty(errorMsg)) {
			return errorMsg;
		}

		// This is a bit-mask test: 0x10C5 has all bits of 0x10C0 set, so it reports "remaining 5
		// times" from the low nibble.
		if ((errorCode & 0x10C0) == 0x10C0) {
			return "Authentication failed, remaining "
					+ (errorCode & 0xF) + " times";
		}
		// Codes with both 0xC000 bits set report the low byte, for example 0xC003 gives 3. A code
		// that also matches the mask above is caught there first.
		if ((errorCode & 0xC000) == 0xC000) {
			return "Authentication failed, remaining "
					+ (errorCode & 0xFF) + " times";
		}
		switch (errorCode) {
			case EsOtpErrorCode.NO_CUSTOM_KEY:
				errorMsg = "No customer key";
				break;
			case EsOtpErrorCode.AUTH_FAILED:
				errorMsg = "Authentication failed, remaining unlimited times";
				break;
			case EsOtpErrorCode.NO_SEED:
				errorMsg = "No seed";
				break;
			case EsOtpErrorCode.INVALID_SEED_LEN:
				errorMsg = "Invalid seed length";
				break;
			case EsOtpErrorCode.INVALID_SEED_HEX:
				errorMsg = "Invalid seed";
				break;
			case EsOtpErrorCode.INVALID_CONFIG_PARAMS:
				errorMsg = "Invalid configuration params";
				break;
			case EsOtpErrorCode.CUSTOM_KEY_LOCKED:
				errorMsg = "Customer key is locked";
				break;
			case EsOtpErrorCode.AUTH_PROCESS_FAILED:
				errorMsg = "Authentication process failed";
				break;
			case EsOtpErrorCode.INVALID_SEED_NUM:
				errorMsg = "Invalid seed number";
				break;
			case EsOtpErrorCode.INVALID_CUSTOM_KEY_LEN:
				errorMsg = "Invalid customer key length";
				break;
			case EsOtpErrorCode.INVALID_CUSTOM_KEY_HEX:
				errorMsg = "Invalid customer key";
				break;
			default:
				break;
		}
		return errorMsg;
	}
}
