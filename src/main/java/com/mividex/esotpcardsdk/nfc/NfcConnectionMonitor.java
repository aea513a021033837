/*
 * Background thread started by NfcConnection.connectNfc that polls every 500 ms until the IsoDep
 * link drops or is cleared, then closes it and reports the disconnect to the listeners.
 */
package com.mividex.esotpcardsdk.nfc;

import com.mividex.esotpcardsdk.log.Logger;

final class NfcConnectionMonitor extends Thread {
	private NfcConnection connection;

	NfcConnectionMonitor(NfcConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void run() {
		try {
			while (connection.isoDep != null && connection.isoDep.isConnected()) {
				try {
					Thread.sleep(500);
				} catch (Exception ignored) {
				}
			}
			if (connection.isoDep != null) {
				Logger.logDebug(NfcConnection.tag, "isodep close");
				connection.isoDep.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even when closing threw, so listeners still hear of the disconnect.
		connection.notifyListeners(false);
	}
}
