package com.mividex.esotpcardsdk.nfc;

/**
 * Exception carrying an NFC error code
 */
public class NfcException extends Exception implements EsNfcErrorCode {
	private int mErrorCode;

	public NfcException(int code) {
		this.mErrorCode = code;
	}

	/**
	 * Get the error code of the specific exception
	 * @return Error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Get the error message of the specific exception
	 * @return Error message
	 */
	public String getErrorMsg() {
		return parseErrorMsg(mErrorCode);
	}

	/**
	 * Unknown codes give an empty string, which lets subclasses detect them and supply their own
	 * text.
	 */
	protected String parseErrorMsg(int errorCode) {
		String errorMsg = "";
		switch (errorCode) {
			case EsNfcErrorCode.UNCONNECTED:
				errorMsg = "Unconnected";
				break;
			case EsNfcErrorCode.COMMUNICATION_FAILED:
				errorMsg = "Communication Error";
				break;
			case EsNfcErrorCode.SELECT_CARD_FAILED:
				errorMsg = "Failed to select card";
				break;
			case EsNfcErrorCode.TRY_REOPEN_NFC:
				errorMsg = "Please reopen NFC and try again";
				break;
			default:
				break;
		}
		return errorMsg;
	}

	@Override
	public String toString() {
		// For code 2 this gives "errorCode=0x00000002(Unconnected)".
		return "errorCode=" + String.format("0x%08x", mErrorCode) + "("
				+ getErrorMsg() + ")";
	}
}
