/*
 * Checks Util's otpauth parsing, Base32 in both directions, and the UTC date helpers, including
 * their calendar rules and the -1 returned for invalid dates.
 */
package com.vallelin.safeidburner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void parsesLabelWithIssuerAndEveryParameter() {
        // The label is percent-decoded and split at its colon into account and user.
        QrCodeInfo info = Util.parseQRCodeData("otpauth://totp/Example:alice%40example.com"
                + "?secret=JBFHX9CSUMMI2IFV&issuer=Example&period=60&digits=8&algorithm=SHA256");
        assertEquals("Example", info.getAccount());
        assertEquals("alice@example.com", info.getUserName());
        assertEquals("48656c6c6f21deadbeef", info.getHexSeed());
        assertEquals("Example", info.getIssuer());
        assertEquals("60", info.getPeriod());
        assertEquals("8", info.getDigits());
        assertEquals("SHA256", info.getAlgorithm());
    }

    @Test
    public void labelWithoutIssuerIsTheUserAlone() {
        QrCodeInfo info = Util.parseQRCodeData("otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV");
        assertNull(info.getAccount());
        assertEquals("alice", info.getUserName());
        assertNull(info.getPeriod());
        // An empty period stays "" rather than null, and parameters match in any order.
        info = Util.parseQRCodeData("otpauth://totp/alice?period=&secret=JBFHX9CSUMMI2IFV");
        assertEquals("", info.getPeriod());
        assertEquals("48656c6c6f21deadbeef", info.getHexSeed());
    }

    @Test
    public void rejectsTextThatIsNotAnOtpauthTotpCode() {
        assertNull(Util.parseQRCodeData("https://example.com/?secret=JBFHX9CSUMMI2IFV"));
        assertNull(Util.parseQRCodeData("otpauth://hotp/alice?secret=JBFHX9CSUMMI2IFV"));
        assertNull(Util.parseQRCodeData("otpauth://totp/alice"));
        // A second '?' in the text makes it invalid, as do another scheme, hotp, and a missing
        // secret.
        assertNull(Util.parseQRCodeData("otpauth://totp/alice?secret=A?B"));
    }

    @Test
    public void base32EncodesAndDecodesEitherCase() {
        // Encoding gives upper case with no '=' padding, and decoding accepts lower case.
        assertEquals("MZXW6YTBOI", Base32.encode("foobar".getBytes()));
        assertArrayEquals("foobar".getBytes(), Base32.decode("mzxw6ytboi"));
    }

    @Test
    public void utcDatesParseWithCalendarRules() {
        // 2024 and 2000 have a leap day, while 2100 (a century not divisible by 400) and 2023
        // don't; hour 24 is also rejected with -1.
        assertEquals(1709164800L, Util.parseDateToSecUTCTimeStamp("20240229000000"));
        assertEquals(951827459L, Util.parseDateToSecUTCTimeStamp("20000229123059"));
        assertEquals(-1L, Util.parseDateToSecUTCTimeStamp("21000229000000"));
        assertEquals(-1L, Util.parseDateToSecUTCTimeStamp("20230229000000"));
        assertEquals(-1L, Util.parseDateToSecUTCTimeStamp("20240101240000"));
        // getCurrentUTCDate uses the same 14-digit form, so it parses back to within 2 s of the
        // system clock.
        long now = Util.parseDateToSecUTCTimeStamp(Util.getCurrentUTCDate());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - now) <= 2);
    }
}
