/*
 * On every dismissal of the dialog it is attached to, calls finishPurchase on the Iab captured at
 * construction; the dismissed dialog is not inspected.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

public final class IabDismissListener3 implements DialogInterface.OnDismissListener {
    public final Iab iab;

    public IabDismissListener3(Iab iab) {
        this.iab = iab;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        iab.finishPurchase();
    }}
