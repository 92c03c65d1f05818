/*
 * Stateless supplier returning UtilsKt.provideInitialValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsI0Supplier implements Function0 {
    public UtilsI0Supplier() {
    }

    public UtilsI0Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideInitialValue();
    }}
