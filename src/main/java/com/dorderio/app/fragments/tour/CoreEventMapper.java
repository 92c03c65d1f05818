/*
 * Stateless function that casts its argument to AlertBuilder and returns whatever
 * RateAppDialog.setupAlertCompatLambda produces for it; the int constructor ignores its value.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class CoreEventMapper implements Function1 {
    public CoreEventMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RateAppDialog.setupAlertCompatLambda((AlertBuilder) obj);
    }

    public CoreEventMapper(int i) {
    }
}
