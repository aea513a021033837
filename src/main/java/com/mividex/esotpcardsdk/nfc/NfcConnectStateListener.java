package com.mividex.esotpcardsdk.nfc;

/**
 * Listener of NFC connection state
 */

public interface NfcConnectStateListener {
	/**
	 * Callback when NFC transceive connected
	 */
	void onConnected();

	/**
	 * Callback when NFC transceive disconnected
	 */
	void onDisConnected();
}
