package com.dorderio.app.activity;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

/**
 * Adapts a dialog dismiss callback to a Kotlin function by forwarding to the activity helper.
 */
public final class SendPdfActivityDismissFunction implements Function1 {
    public SendPdfActivityDismissFunction() {}

    @Override
    public final Object invoke(Object o) {
        return SendPdfActivity.ignoreDialogDismiss((DialogInterface) o);
    }

    /**
     * The int argument is ignored; it builds the same stateless object.
     */
    public SendPdfActivityDismissFunction(int i) {}
}
