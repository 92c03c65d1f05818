/*
 * Stateless supplier returning UtilsKt.provideEmptyValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsF0Supplier implements Function0 {
    public UtilsF0Supplier() {
    }

    public UtilsF0Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideEmptyValue();
    }}
