/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * Referral.ignoreDialogDismiss for it; non-dialog arguments throw ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ReferralIbDialogHandler implements Function1 {
    public ReferralIbDialogHandler() {
    }

    public ReferralIbDialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return Referral.ignoreDialogDismiss((DialogInterface) obj);
    }}
