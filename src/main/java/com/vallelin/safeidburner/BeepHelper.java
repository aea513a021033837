/*
 * Plays a CDMA pip tone on the alarm stream at full volume for the requested milliseconds.
 */
package com.vallelin.safeidburner;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class BeepHelper {
    ToneGenerator toneG =  new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    void beep(int durationMs){
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, durationMs);
    }
}
