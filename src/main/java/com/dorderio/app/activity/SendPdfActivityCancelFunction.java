package com.dorderio.app.activity;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

/**
 * Adapts a dialog cancel callback to a Kotlin function by forwarding to the activity helper.
 */
public final class SendPdfActivityCancelFunction implements Function1 {
    public SendPdfActivityCancelFunction() {}

    @Override
    public final Object invoke(Object o) {
        return SendPdfActivity.ignoreDialogCancel((DialogInterface) o);
    }

    /**
     * The int argument is ignored; it builds the same stateless object.
     */
    public SendPdfActivityCancelFunction(int i) {}
}
