/*
 * Exposes Iab.DefaultImpls.showErrorAlert as a Function1 over AlertBuilder, returning its result
 * so the alert setup can be passed as a lambda.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ShowErrorAlertFunction implements Function1 {
    public ShowErrorAlertFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return Iab.DefaultImpls.showErrorAlert((AlertBuilder) arg);
    }

    public ShowErrorAlertFunction(int i) {
    }
}
