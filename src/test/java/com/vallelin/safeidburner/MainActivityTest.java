/*
 * Drives MainActivity through button clicks, scan results handed back with receiveResult, the key
 * dialog and tag intents from StandInCard taps. nfc() has to be called first, because it sets NFC
 * up and builds the activity that the other helpers use. The tests check what the card holds after
 * each tap and what the two text views show, for a successful burn, a wrong key, an empty period,
 * a non-otpauth scan, and NFC that is off or absent.
 */
package com.vallelin.safeidburner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.esqrscanner.QRScannerActivity;
import com.vallelin.safeidburner.stubs.StandInCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * Period 60 and SHA256 differ from the defaults, so the burned settings show that both were
     * read.
     */
    private static final String CODE = "otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
            + "&issuer=Example&period=60&digits=6&algorithm=SHA256";

    private ActivityController<MainActivity> controller;

    /**
     * The NFC feature and adapter state are set before setup, because onResume checks them when
     * the activity first resumes.
     */
    private NfcAdapter nfc(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(enabled);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return adapter;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Also checks that the button launched the scanner, then returns the result as the scanner
     * would.
     */
    private void scan(String data) {
        controller.get().findViewById(R.id.btn_scan).performClick();
        Intent scanner = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(scanner, QRScannerActivity.RESULT_CODE_QR_DATA,
                new Intent().putExtra(QRScannerActivity.EXTRA_QR_DATA, data));
    }

    /**
     * Opens the key dialog, types the key and presses the given button; returns what it showed.
     */
    private String enterKey(String key, int button) {
        controller.get().findViewById(R.id.btn_key).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.es_et_input);
        // Read before typing, so the return value shows the dialog's prefill.
        String shown = input.getText().toString();
        input.setText(key);
        dialog.findViewById(button).performClick();
        return shown;
    }

    @Test
    public void scannedCodeIsBurntIntoTappedCard() {
        NfcAdapter adapter = nfc(true);
        assertSame(controller.get(), shadowOf(adapter).getEnabledActivity());
        scan(CODE);
        // The label prefix becomes the account and the part after the colon the user.
        assertEquals("Issuer: Example\nAccount: Example\nUser: alice\nPeriod: 60\nDigits: 6\nAlgorithm: SHA256",
                text(R.id.tv_code));
        enterKey(KEY, R.id.es_btn_msg_dialog_positive);
        // Reopening shows the saved key, and Cancel keeps it despite the typed "FF".
        assertEquals(KEY, enterKey("FF", R.id.es_btn_msg_dialog_cancel));

        // The card clock is 5 s ahead; 4 is also accepted, since a second boundary can pass
        // between the card's read and the phone's.
        StandInCard card = new StandInCard(KEY, "ES0000000042", 5, 3);
        controller.newIntent(card.tap());
        assertEquals("3132333435363738393031323334353637383930", card.seedHex);
        // "3C" is 60 and "02" is SHA256.
        assertEquals("3C", card.settings.get("0D"));
        assertEquals("02", card.settings.get("0A"));
        assertTrue(text(R.id.tv_card), text(R.id.tv_card).matches(
                "Card burned\nSN: ES0000000042\nCard time \\(UTC\\): \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"
                        + "\nCard clock - phone clock: [45] s"));

        enterKey("FFEEDDCCBBAA99887766554433221100", R.id.es_btn_msg_dialog_positive);
        controller.newIntent(card.tap());
        // The wrong key is now stored, so this tap fails and tv_card shows the SDK's message.
        assertEquals("Authentication failed, remaining 2 times", text(R.id.tv_card));

        // An empty period burns 30 s, as an absent one does.
        scan("otpauth://totp/alice?secret=GEZDGNBVGY3TQOJQ&period=");
        // The wrong key from the previous tap is still stored, so the right one has to be entered
        // again.
        enterKey(KEY, R.id.es_btn_msg_dialog_positive);
        controller.newIntent(card.tap());
        // "1E" is 30.
        assertEquals("1E", card.settings.get("0D"));

        scan("https://example.com/");
        // Any text other than an otpauth TOTP code is rejected.
        assertEquals("Not an otpauth TOTP code", text(R.id.tv_code));
    }

    @Test
    public void nfcMissingOrSwitchedOffIsReported() {
        // With NFC switched off, the activity sends the user to the NFC settings screen.
        nfc(false);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Pausing and resuming repeats the check in onResume against the removed hardware.
        controller.pause().resume();
        assertEquals("This phone has no NFC", text(R.id.tv_card));
    }
}
