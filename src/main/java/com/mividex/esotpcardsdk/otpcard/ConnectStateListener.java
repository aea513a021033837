/*
 * Forwards NFC connection events to the card: each connect starts a new HeartbeatThread, and each
 * disconnect clears cardSelected so the next operation selects again, and clears keepAlive so the
 * running heartbeat loop ends.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.nfc.NfcConnectStateListener;

final class ConnectStateListener implements NfcConnectStateListener {
    private AbstractCard abstractCard;

    ConnectStateListener(AbstractCard card) {
        abstractCard = card;
    }

    @Override
    public final void onConnected() {
        abstractCard.heartbeatThread = new HeartbeatThread(abstractCard);
        abstractCard.heartbeatThread.start();
    }

    @Override
    public final void onDisConnected() {
        abstractCard.cardSelected = false;
        abstractCard.keepAlive = false;
    }
}
