/*
 * Stateless callback that casts its argument to AlertBuilder and returns Referral.buildEmptyAlert
 * for it; the int constructor stores nothing.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ReferralFbHandler implements Function1 {
    public ReferralFbHandler() {
    }

    public ReferralFbHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return Referral.buildEmptyAlert((AlertBuilder) obj);
    }}
