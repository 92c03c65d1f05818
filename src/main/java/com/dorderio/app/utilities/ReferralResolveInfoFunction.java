/*
 * Kotlin function that casts its argument to an Android ResolveInfo and returns
 * Referral$onCreateView$3$1$intent$1.toComponentName's result for it.
 */
package com.dorderio.app.utilities;

import android.content.pm.ResolveInfo;

import kotlin.jvm.functions.Function1;

public final class ReferralResolveInfoFunction implements Function1 {
    public ReferralResolveInfoFunction() {
    }

    public ReferralResolveInfoFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return Referral$onCreateView$3$1$intent$1.toComponentName((ResolveInfo) arg);
    }
}
