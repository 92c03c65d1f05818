/*
 * Dialog dismiss listener bound to a VideoProjectRedirectActivity; dismissing any dialog it is
 * registered on finishes that activity, whichever dialog fired.
 */
package com.dorderio.app;

import android.content.DialogInterface;

public final class VideoProjectDismissListener implements DialogInterface.OnDismissListener {
    public final VideoProjectRedirectActivity activity;

    public VideoProjectDismissListener(VideoProjectRedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
