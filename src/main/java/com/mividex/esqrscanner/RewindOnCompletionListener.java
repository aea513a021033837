package com.mividex.esqrscanner;

import android.media.MediaPlayer;

/**
 * When the beep has finished playing, rewind to queue up another one.
 */
final class RewindOnCompletionListener implements MediaPlayer.OnCompletionListener {
    RewindOnCompletionListener(QRScannerActivity activity) {
        // empty
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinding to 0 lets the same prepared player beep again on the next scan without
        // re-preparing.
        mediaPlayer.seekTo(0);
    }
}
