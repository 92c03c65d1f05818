package com.dorderio.app.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The cancel button callback of the send PDF screen's alert: it does nothing with the dialog.
 */
public final class SendPdfActivityCancelFunction implements Function1 {
    public SendPdfActivityCancelFunction() {}

    @Override
    public final Object invoke(Object o) {
        return Unit.INSTANCE;
    }

    /**
     * The int argument is ignored; it builds the same stateless object.
     */
    public SendPdfActivityCancelFunction(int i) {}
}
