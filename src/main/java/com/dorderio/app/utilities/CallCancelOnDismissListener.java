/*
 * Dismiss listener that cancels its stored OkHttp call whenever the dialog closes, so the request
 * is abandoned together with the dialog showing it.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

public final class CallCancelOnDismissListener implements DialogInterface.OnDismissListener {
    public final okhttp3.Call call;

    public CallCancelOnDismissListener(okhttp3.Call call) {
        this.call = call;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        this.call.cancel();
    }
}
