/*
 * Adapts a Kotlin one-argument function to a dialog dismissal callback by casting its argument to
 * DialogInterface and forwarding it to TemplatesOverview.onAlertDismissedStatic.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class AlertDismissedFunction implements Function1 {
    public AlertDismissedFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return TemplatesOverview.onAlertDismissedStatic((DialogInterface) obj);
    }

    public AlertDismissedFunction(int i) {}
}
