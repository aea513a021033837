package com.vallelin.safeidburner.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in for the NFC link to the OTP card, a device: a Robolectric shadow of IsoDep whose
 * transceive hands each APDU to the StandInCard held to the phone.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    /**
     * The card held to the phone; with none, the tag is lost.
     */
    public static StandInCard card;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (card == null) {
            throw new TagLostException();
        }
        return card.answer(data);
    }
}
