/*
 * MediaPlayer error listener that forwards its activity, its stored index and the error codes to
 * UpgradeActivity.onVideoErrorListener.
 */
package com.dorderio.app.activity;

import android.media.MediaPlayer;

public final class UpgradeActivityErrorListener implements MediaPlayer.OnErrorListener {
    public final UpgradeActivity activity;
    public final int index;

    public UpgradeActivityErrorListener(UpgradeActivity upgradeActivity, int i) {
        this.activity = upgradeActivity;
        this.index = i;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        UpgradeActivity.onVideoErrorListener(this.activity, this.index, mediaPlayer, i, i2);
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called.
        return true;
    }
}
