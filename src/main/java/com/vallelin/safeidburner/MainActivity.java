/*
 * Connects a QR scan, a typed key and NFC taps through the activity's two fields, codeInfo and
 * customKey. The scan button starts QRScannerActivity and onActivityResult parses what comes back
 * into codeInfo, while the key button's dialog sets customKey. onResume routes tag intents to this
 * activity, and onPause stops that routing. Each tap then reaches onNewIntent, which burns only
 * when both fields are set and always reads the card. Both fields survive across taps, so every
 * later tap burns the same seed again until a new scan or key replaces them.
 */
package com.vallelin.safeidburner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mividex.esotpcardsdk.nfc.EsNfcHelper;
import com.mividex.esotpcardsdk.otpcard.EsOtpCard;
import com.mividex.esotpcardsdk.otpcard.EsOtpException;
import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.mividex.esqrscanner.QRScannerActivity;

import java.util.Map;

/**
 * Scans an otpauth://totp/ code, asks for the card's custom key, and burns the code's seed and
 * settings into the card that is tapped next. Every tapped card's serial number and clock are
 * shown.
 */
public class MainActivity extends Activity {
    /**
     * Ties the scanner's result to this launch; onActivityResult ignores any other request code.
     */
    private static final int REQUEST_SCAN = 1;

    private final BeepHelper beepHelper = new BeepHelper();
    private TextView tvCode;
    private TextView tvCard;
    /**
     * Null until a scan succeeds, and set back to null by a scan that is not an otpauth TOTP code,
     * which stops later taps from burning.
     */
    private QrCodeInfo codeInfo;
    /**
     * Null until the dialog's positive button is first pressed; it is stored as typed, and a
     * malformed key is only rejected by the card SDK when burning.
     */
    private String customKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvCode = findViewById(R.id.tv_code);
        tvCard = findViewById(R.id.tv_card);
        findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, QRScannerActivity.class);
                intent.putExtra(QRScannerActivity.EXTRA_UI_TITLE, "Scan the OTP QR code");
                intent.putExtra(QRScannerActivity.EXTRA_UI_TIP, "Place the QR code inside the frame");
                // The scanned text arrives in onActivityResult under REQUEST_SCAN.
                startActivityForResult(intent, REQUEST_SCAN);
            }
        });
        findViewById(R.id.btn_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EsInputDialog dialog = new EsInputDialog(MainActivity.this, "Card custom key (hex)");
                // Prefills the current key, so reopening the dialog shows what was entered last;
                // it is null before the first entry.
                dialog.setDefaultInput(customKey);
                // Cancel keeps the dialog's default handler, which only dismisses.
                dialog.setBtnPositiveOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read only on the positive button, so Cancel leaves the previous key in
                        // place.
                        customKey = dialog.getInputData();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without NFC hardware only the message is shown and no dispatch is enabled; onPause
        // checks the same condition before disabling.
        if (!EsNfcHelper.isSupportNfc(this)) {
            tvCard.setText("This phone has no NFC");
        } else if (EsNfcHelper.checkNfcOpen(this)) {
            // A tapped card's tag intent comes back to this activity through onNewIntent.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the system add the tag's extras to this intent when it delivers a
            // tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            EsNfcHelper.getNfcAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);
            tvCard.setText("Tap the card on the phone");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EsNfcHelper.isSupportNfc(this)) {
            // Foreground dispatch has to be released before the activity leaves the foreground, so
            // this mirrors the enable in onResume.
            EsNfcHelper.getNfcAdapter(this).disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or any other result leaves codeInfo and the shown text unchanged.
        if (requestCode != REQUEST_SCAN || resultCode != QRScannerActivity.RESULT_CODE_QR_DATA) {
            return;
        }
        // Replaces codeInfo even when parsing fails, so an old code is not burned after a bad
        // scan.
        codeInfo = Util.parseQRCodeData(data.getStringExtra(QRScannerActivity.EXTRA_QR_DATA));
        if (codeInfo == null) {
            tvCode.setText("Not an otpauth TOTP code");
            return;
        }
        // Values missing from the code are concatenated as "null", e.g. "Account: null" for a
        // label without an issuer.
        tvCode.setText("Issuer: " + codeInfo.getIssuer()
                + "\nAccount: " + codeInfo.getAccount()
                + "\nUser: " + codeInfo.getUserName()
                + "\nPeriod: " + codeInfo.getPeriod()
                + "\nDigits: " + codeInfo.getDigits()
                + "\nAlgorithm: " + codeInfo.getAlgorithm());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same SDK instance serves every tap; the finally block disconnects it each time.
        EsOtpCard card = EsOtpCard.getInstance();
        try {
            // A tag the SDK can't connect to ends the tap here, and finally still runs.
            if (!card.connectNfc(intent)) {
                return;
            }
            String burned = "";
            // Without both a scanned code and a key the tap only reads the serial number and
            // clock.
            if (codeInfo != null && customKey != null) {
                // If this throws, for example on a wrong key, the configuration is not burned and
                // the exception's message replaces the card text.
                card.burnSeed(customKey, codeInfo.getHexSeed());
                // An absent or empty period is 30 s and an absent algorithm SHA1, as otpauth codes
                // define.
                int interval = TextUtils.isEmpty(codeInfo.getPeriod()) ? 30 : Integer.parseInt(codeInfo.getPeriod());
                // Only SHA256 is matched, case-insensitively; every other value, null included,
                // burns SHA1.
                HMacAlgorithm hmac = "SHA256".equalsIgnoreCase(codeInfo.getAlgorithm())
                        ? HMacAlgorithm.SHA256 : HMacAlgorithm.SHA1;
                // The -1 arguments are the SDK's no-change value, as in its test where only the
                // last argument is set.
                card.burnConfiguration(customKey, interval, -1, hmac, -1, -1);
                beepHelper.beep(200);
                // Set only after both burns return, so a failed burn never shows this prefix.
                burned = "Card burned\n";
            }
            // Read after any burn, so the shown clock reflects the card as it is now.
            Map<Integer, String> info = card.readSnAndTime();
            String cardTime = info.get(EsOtpCard.TLV_TAG_UTC_TIME);
            // The card gives "yyyy-MM-dd HH:mm:ss"; the phone's UTC time comes as "yyyyMMddHHmmss".
            long offset = Util.parseDateToSecUTCTimeStamp(cardTime.replaceAll("\\D", ""))
                    - Util.parseDateToSecUTCTimeStamp(Util.getCurrentUTCDate());
            // The offset is card seconds minus phone seconds; a card reading 12:00:05 while the
            // phone reads 12:00:00 shows 5 s, and a card behind the phone gives a negative value.
            tvCard.setText(burned + "SN: " + info.get(EsOtpCard.TLV_TAG_SN)
                    + "\nCard time (UTC): " + cardTime
                    + "\nCard clock - phone clock: " + offset + " s");
        } catch (EsOtpException e) {
            // The SDK's text is shown as it is, e.g. "Authentication failed, remaining 2 times" or
            // "Customer key is locked".
            tvCard.setText(e.getErrorMsg());
        } finally {
            // Runs on every path, including the early return and errors, so the card never stays
            // connected into the next tap.
            card.disConnectNfc();
        }
    }
}
