package com.mividex.esotpcardsdk.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.mividex.esotpcardsdk.log.Logger;
import com.mividex.esotpcardsdk.otpcard.CardUtil;

import java.io.IOException;
import java.util.HashSet;

/**
 * Handle NFC connection and related callback
 */
public class NfcConnection {
	final static String tag = "a";
	/**
	 * Package-visible so NfcConnectionMonitor can poll it.
	 */
	IsoDep isoDep;

	private HashSet<NfcConnectStateListener> listeners = new HashSet<>();

	/**
	 * Callbacks run while the listeners lock is held. Adding or removing a listener from inside a
	 * callback changes the set during iteration.
	 */
	void notifyListeners(boolean connected) {
		synchronized (listeners) {
			for (NfcConnectStateListener l : listeners) {
				if (connected) {
					l.onConnected();
				} else {
					l.onDisConnected();
				}
			}
		}
	}

	/**
	 * transceive with NFC device
	 * @param send send data to NFC device
	 * @return received data
	 * @throws NfcException NfcException.
	 */
	protected final byte[] transceive(byte[] send) throws NfcException {
		// Fails with UNCONNECTED before touching the link when there is no live connection.
		if (isoDep == null || !isoDep.isConnected()) {
			throw new NfcException(EsNfcErrorCode.UNCONNECTED);
		}
		try {
			Logger.logInfo(tag, "transceive sent: " + CardUtil.bytesToHex(send));
			byte[] recv = isoDep.transceive(send);
			Logger.logInfo(tag, "transceive received: " + CardUtil.bytesToHex(recv));
			return recv;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, which is always reported as COMMUNICATION_FAILED.
		Logger.logDebug(tag, "transceive throw COMMUNICATION_FAILED");
		throw new NfcException(EsNfcErrorCode.COMMUNICATION_FAILED);
	}

	/**
	 * add a listener to field: listeners
	 * @param listener listener of NFC connection
	 */
	public void addConnectStateListener(NfcConnectStateListener listener) {
		// Null is ignored, and the same instance is never added twice.
		synchronized (listeners) {
			for (NfcConnectStateListener l : listeners) {
				if (l == listener) {
					return;
				}
			}
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Connect to the NFC tag carried by the intent
	 * @param returnIntent Get from Intent
	 * @throws NfcException NfcException.
	 * @return True means connected
	 */
	public boolean connectNfc(Intent returnIntent) throws NfcException {
		// Returns false when the intent has no tag, the tag lacks IsoDep, or connect fails.
		// Listeners get onConnected before the timeout is set and the monitor starts.
		Tag tag = returnIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			return false;
		}
		isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			return false;
		}
		try {
			isoDep.connect();
			notifyListeners(true);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Set the IsoDep communication timeout to 10s
		isoDep.setTimeout(10000);
		// One monitor per successful connect. It reports onDisConnected once the link drops.
		NfcConnectionMonitor monitor = new NfcConnectionMonitor(this);
		monitor.start();
		return true;
	}

	/**
	 * Handle disconnect NFC
	 */
	public void disConnectNfc() {
		// isoDep is cleared only when close succeeds. The monitor then sees null, ends its loop
		// and notifies listeners.
		if (isoDep != null && isoDep.isConnected()) {
			try {
				isoDep.close();
				isoDep = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check SDK NFC connection.
	 * @return true means connected
	 */
	public boolean isConnected() {
		if (isoDep == null) {
			return false;
		}
		return isoDep.isConnected();
	}

	/**
	 * Untie {@link NfcConnectStateListener}
	 * @param listener NfcConnectStateListener
	 */
	public void removeConnectStateListener(NfcConnectStateListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

}
