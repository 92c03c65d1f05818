/*
 * Stateless supplier returning UtilsKt.provideStoredValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsU1Supplier implements Function0 {
    public UtilsU1Supplier() {
    }

    public UtilsU1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideStoredValue();
    }}
