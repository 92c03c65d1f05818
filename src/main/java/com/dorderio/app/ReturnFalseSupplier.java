/*
 * Constant function whose every invoke returns Boolean.FALSE; neither constructor keeps any state.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class ReturnFalseSupplier implements Function0 {
    public ReturnFalseSupplier() {}

    @Override
    public final Object invoke() {
        return Boolean.FALSE;
    }

    public ReturnFalseSupplier(int i) {}
}
