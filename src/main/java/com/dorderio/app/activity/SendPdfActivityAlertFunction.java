/*
 * Kotlin one-argument function that casts its argument to an AlertBuilder and returns what
 * SendPdfActivity.configureAlertCompat gives back for it.
 */
package com.dorderio.app.activity;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SendPdfActivityAlertFunction implements Function1 {
    public SendPdfActivityAlertFunction() {}

    @Override
    public final Object invoke(Object o) {
        return SendPdfActivity.configureAlertCompat((AlertBuilder) o);
    }

    public SendPdfActivityAlertFunction(int i) {}
}
