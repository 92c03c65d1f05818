package com.dorderio.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The update screen's "Update later" button callback as a one-argument function: it does nothing
 * with the dialog it is given.
 */
public final class PleaseUpdateDialogFunction implements Function1 {
    public PleaseUpdateDialogFunction() {
    }

    public PleaseUpdateDialogFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }
}
