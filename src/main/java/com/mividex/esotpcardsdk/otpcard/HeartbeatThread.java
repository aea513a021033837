/*
 * Keeps an idle connection active: while keepAlive holds it checks every 20 ms and, once 40 s pass
 * without traffic, sends a serial-number and time tag request whose response is ignored.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.log.Logger;

final class HeartbeatThread extends Thread {
    private AbstractCard abstractCard;

    HeartbeatThread(AbstractCard abstractCard) {
        this.abstractCard = abstractCard;
    }

    @Override
    public final void run() {
        // Starting the idle timer here places the first probe 40 s after connecting.
        abstractCard.lastSendTime = System.currentTimeMillis();
        abstractCard.resetHeartbeat();

        while (abstractCard.keepAlive) {
            if (System.currentTimeMillis() - abstractCard.lastSendTime > 40 * 1000) {
                try {
                    byte[] request = CardUtil.buildTagRequest((byte)0,
                            new int[]{AbstractCard.TLV_TAG_SN, AbstractCard.TLV_TAG_UTC_TIME});
                    abstractCard.transceive(request, false);
                    // Only a real command resets this count, so three idle probes stop the loop
                    // and let connectNfc start counting failures; a failed probe is not counted
                    // and is retried after the next sleep.
                    abstractCard.timeoutCount++;
                    if (abstractCard.timeoutCount >= 3) {
                        abstractCard.keepAlive = false;
                    }
                }
                catch (EsOtpException e) {
                    Logger.logError(e.getErrorMsg());
                }
            }

            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
