/*
 * Forwards MediaPlayer errors to PlayingVideoViewHolder.handleVideoError together with the view
 * holder, position and media fixed at construction.
 */
package com.dorderio.app.fragments.editor;

import android.media.MediaPlayer;

import com.dorderio.app.model.Media;

public final class DeviceVideoErrorListener implements MediaPlayer.OnErrorListener {
    public final Media media;
    public final int position;
    public final DeviceVideoPicker.PlayingVideoViewHolder picker;

    public DeviceVideoErrorListener(DeviceVideoPicker.PlayingVideoViewHolder playingVideoViewHolder, int i10, Media media2) {
        this.picker = playingVideoViewHolder;
        // The position is captured once here and never re-read from the holder.
        this.position = i10;
        this.media = media2;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i10, int i11) {
        DeviceVideoPicker.PlayingVideoViewHolder.handleVideoError(this.picker, this.position, this.media, mediaPlayer, i10, i11);
        // True marks the error handled, so MediaPlayer does not also call its completion listener.
        return true;
    }
}
