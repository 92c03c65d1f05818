package com.dorderio.app.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The send button's first handler on the send PDF screen's alert: it does nothing with the dialog (the real send
 * action is attached once the dialog shows).
 */
public final class SendPdfActivityDismissFunction implements Function1 {
    public SendPdfActivityDismissFunction() {}

    @Override
    public final Object invoke(Object o) {
        return Unit.INSTANCE;
    }

    /**
     * The int argument is ignored; it builds the same stateless object.
     */
    public SendPdfActivityDismissFunction(int i) {}
}
