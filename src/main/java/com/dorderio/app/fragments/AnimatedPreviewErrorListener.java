/*
 * MediaPlayer error listener that carries a url, a name and a callback and passes them, together
 * with the player and the what and extra codes, to AnimatedPreview.ViewHolder.onVideoError.
 */
package com.dorderio.app.fragments;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;

public final class AnimatedPreviewErrorListener implements MediaPlayer.OnErrorListener {
    public final String url;
    public final String name;
    public final Function0 callback;

    public AnimatedPreviewErrorListener(String url, String name, Function0 callback) {
        this.url = url;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AnimatedPreview.ViewHolder.onVideoError(url, name, callback, mediaPlayer, what, extra);
        // Returning true tells MediaPlayer the error was handled, so its OnCompletionListener is
        // not called afterwards.
        return true;
    }
}
