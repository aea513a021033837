package com.mividex.esotpcardsdk.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

/**
 * Helpers for checking NFC availability
 */
public class EsNfcHelper {
    /**
     * check NFC device is open or not, if not, the NFC settings screen is opened
     */
    public static boolean checkNfcOpen(Activity activity) {
        // Returns false both without NFC hardware and with NFC switched off. In the second case it
        // also opens the system NFC settings, so check again after the user returns.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            return false;
        }
        if (!nfcAdapter.isEnabled()) {
            activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            return false;
        }
        return true;
    }
    /**
     * check whether the device supports NFC
     */
    public static boolean isSupportNfc(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context.getApplicationContext());
        return nfcAdapter != null;
    }

    /**
     * Null on devices without NFC.
     */
    public static NfcAdapter getNfcAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context.getApplicationContext());
    }

}
