/*
 * Numeric NFC failure codes that NfcException carries and turns into messages.
 */
package com.mividex.esotpcardsdk.nfc;

public interface EsNfcErrorCode {
    int COMMUNICATION_FAILED = 1;
    int UNCONNECTED = 2;
    int SELECT_CARD_FAILED = 3;
    int TRY_REOPEN_NFC = 4;
}
