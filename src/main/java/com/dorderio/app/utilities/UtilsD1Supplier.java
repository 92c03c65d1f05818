/*
 * Stateless supplier returning UtilsKt.provideCurrentValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsD1Supplier implements Function0 {
    public UtilsD1Supplier() {
    }

    public UtilsD1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideCurrentValue();
    }}
