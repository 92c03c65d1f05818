/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * Referral.ignoreDialogClick for it; non-dialog arguments throw ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ReferralEbDialogHandler implements Function1 {
    public ReferralEbDialogHandler() {
    }

    public ReferralEbDialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return Referral.ignoreDialogClick((DialogInterface) obj);
    }}
