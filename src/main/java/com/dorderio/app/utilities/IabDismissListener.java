/*
 * Dismiss listener that calls finishPurchase on the Iab captured at construction each time its
 * dialog is dismissed; the dialog argument is not read.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

public final class IabDismissListener implements DialogInterface.OnDismissListener {
    public final Iab iab;

    public IabDismissListener(Iab iab) {
        this.iab = iab;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        iab.finishPurchase();
    }}
