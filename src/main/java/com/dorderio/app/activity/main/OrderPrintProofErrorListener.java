/*
 * A MediaPlayer error callback that forwards the player error, together with the activity and the
 * code fixed at construction, to OrderPrintProofActivity.handlePlayerError.
 */
package com.dorderio.app.activity.main;

import android.media.MediaPlayer;

public final class OrderPrintProofErrorListener implements MediaPlayer.OnErrorListener {
    public final OrderPrintProofActivity activity;

    public final int code;

    public OrderPrintProofErrorListener(OrderPrintProofActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        OrderPrintProofActivity.handlePlayerError(this.activity, this.code, player, what, extra);
        // Returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        return true;
    }
}
