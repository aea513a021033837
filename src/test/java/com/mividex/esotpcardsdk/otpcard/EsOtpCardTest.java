/*
 * Drives the EsOtpCard singleton against StandInCard objects, each reached through the intent its
 * tap() returns. Every test connects before calling the SDK, and @After disconnects, because the
 * same instance is shared by all tests. The tests cover seed and setting burns, serial number and
 * clock reads, the countdown of wrong-key attempts, input checks that fail before anything is
 * sent, and connection listeners.
 */
package com.mividex.esotpcardsdk.otpcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.mividex.esotpcardsdk.nfc.NfcConnectStateListener;
import com.vallelin.safeidburner.stubs.StandInCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EsOtpCardTest {
    /**
     * 32 hex digits, 16 bytes; WRONG_KEY has the same length, so it fails authentication rather
     * than the length check.
     */
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String WRONG_KEY = "FFEEDDCCBBAA99887766554433221100";
    /**
     * 40 hex digits, 20 bytes.
     */
    private static final String SEED = "3132333435363738393031323334353637383930";

    private final EsOtpCard sdk = EsOtpCard.getInstance();

    /**
     * Without this, a card connected by one test would still be connected on the shared instance
     * in the next.
     */
    @After
    public void disconnect() {
        sdk.disConnectNfc();
    }

    @Test
    public void burnSeedLeavesSeedOnCard() throws Exception {
        StandInCard card = new StandInCard(KEY, "SN1", 0, 0);
        assertTrue(sdk.connectNfc(card.tap()));
        // The card keeps the seed's hex exactly as passed.
        assertTrue(sdk.burnSeed(KEY, SEED));
        assertEquals(SEED, card.seedHex);
    }

    @Test
    public void burnConfigurationLeavesEverySettingOnCard() throws Exception {
        StandInCard card = new StandInCard(KEY, "SN1", 0, 0);
        sdk.connectNfc(card.tap());
        // Each setting lands as hex under its tag: 60 as "3C", SHA256 as "02", 0x01020304L as
        // "01020304" and 5 as "05".
        assertTrue(sdk.burnConfiguration(KEY, 60, 30, HMacAlgorithm.SHA256, 0x01020304L, 5));
        assertEquals("3C", card.settings.get("0D"));
        assertEquals("02", card.settings.get("0A"));
        assertEquals("01", card.settings.get("1F"));
        assertEquals("01020304", card.settings.get("0F"));
        assertEquals("05", card.settings.get("22"));
    }

    @Test
    public void readSnAndTimeGivesSerialNumberAndUtcClock() throws Exception {
        // The third argument moves the card's clock by that many seconds, here one hour behind;
        // the check allows 3 s between the read and the assertion.
        sdk.connectNfc(new StandInCard(KEY, "ES0012345678", -3600, 0).tap());
        Map<Integer, String> info = sdk.readSnAndTime();
        assertEquals("ES0012345678", info.get(EsOtpCard.TLV_TAG_SN));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long cardMillis = format.parse(info.get(EsOtpCard.TLV_TAG_UTC_TIME)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - 3600_000L - cardMillis) < 3000);
    }

    @Test
    public void wrongKeyCountsDownThenLocks() throws Exception {
        StandInCard card = new StandInCard(KEY, "SN1", 0, 0);
        sdk.connectNfc(card.tap());
        // Before any limit is configured a failure reports unlimited tries; setting a limit of 3
        // starts the count afresh at 2, 1 and 0, after which even the right key is refused as
        // locked.
        assertEquals("Authentication failed, remaining unlimited times", burnError(WRONG_KEY, SEED));
        sdk.burnConfiguration(KEY, -1, -1, HMacAlgorithm.NoChange, -1, 3);
        assertEquals("Authentication failed, remaining 2 times", burnError(WRONG_KEY, SEED));
        assertEquals("Authentication failed, remaining 1 times", burnError(WRONG_KEY, SEED));
        assertEquals("Authentication failed, remaining 0 times", burnError(WRONG_KEY, SEED));
        assertEquals("Customer key is locked", burnError(KEY, SEED));
    }

    @Test
    public void badInputThrowsBeforeReachingCard() {
        // Nothing is connected, so anything sent would fail as unconnected instead.
        assertEquals("Invalid seed", burnError(KEY, "31323"));
        // Five hex digits are rejected as "Invalid seed", and an empty seed as "No seed".
        assertEquals("No seed", burnError(KEY, ""));
        // 34 hex digits fail on length.
        assertEquals("Invalid customer key length", burnError(KEY + "00", SEED));
        // "00GG" is also too short, so the character check runs before the length check.
        assertEquals("Invalid customer key", burnError("00GG", SEED));
        try {
            // An interval of 45 is rejected with INVALID_CONFIG_PARAMS, while 30 and 60 pass
            // elsewhere.
            sdk.burnConfiguration(KEY, 45, -1, HMacAlgorithm.SHA1, -1, -1);
            fail();
        } catch (EsOtpException e) {
            assertEquals(EsOtpErrorCode.INVALID_CONFIG_PARAMS, e.getErrorCode());
        }
    }

    @Test
    public void connectStateIsTrackedAndReported() throws Exception {
        // Latches let the test wait for listener calls that may come on another thread; disconnect
        // gets up to 3 s.
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        NfcConnectStateListener listener = new NfcConnectStateListener() {
            @Override
            public void onConnected() {
                connected.countDown();
            }

            @Override
            public void onDisConnected() {
                disconnected.countDown();
            }
        };
        sdk.addConnectStateListener(listener);
        try {
            // An intent that carries no tag is refused without connecting.
            assertFalse(sdk.connectNfc(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
            assertTrue(sdk.connectNfc(new StandInCard(KEY, "SN1", 0, 0).tap()));
            assertTrue(sdk.isConnected());
            assertTrue(connected.await(1, TimeUnit.SECONDS));
            sdk.disConnectNfc();
            assertFalse(sdk.isConnected());
            assertTrue(disconnected.await(3, TimeUnit.SECONDS));
        } finally {
            // Removed in finally so the listener doesn't stay on the shared instance after a
            // failure.
            sdk.removeConnectStateListener(listener);
        }
    }

    /**
     * Returns the error text, or "no error" when the burn passes, so a failed assertion shows what
     * happened.
     */
    private String burnError(String key, String seed) {
        try {
            sdk.burnSeed(key, seed);
            return "no error";
        } catch (EsOtpException e) {
            return e.getErrorMsg();
        }
    }
}
