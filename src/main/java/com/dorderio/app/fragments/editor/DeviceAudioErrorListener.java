/*
 * Forwards MediaPlayer errors, with both error codes, to DeviceAudioPicker.handleMediaError for
 * the picker captured at construction.
 */
package com.dorderio.app.fragments.editor;

import android.media.MediaPlayer;

public final class DeviceAudioErrorListener implements MediaPlayer.OnErrorListener {
    public final DeviceAudioPicker picker;

    public DeviceAudioErrorListener(DeviceAudioPicker deviceAudioPicker) {
        this.picker = deviceAudioPicker;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i10, int i11) {
        DeviceAudioPicker.handleMediaError(this.picker, mediaPlayer, i10, i11);
        // True marks the error handled, so MediaPlayer does not also call its completion listener.
        return true;
    }
}
