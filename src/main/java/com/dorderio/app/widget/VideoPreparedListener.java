/*
 * MediaPlayer prepared callback that hands the ready player straight to
 * TemplateAutomationIntro.onVideoPrepared. Neither constructor stores anything, so the listener
 * holds no state.
 */
package com.dorderio.app.widget;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public VideoPreparedListener() {
    }

    public VideoPreparedListener(int i) {
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        TemplateAutomationIntro.onVideoPrepared(mediaPlayer);
    }
}
