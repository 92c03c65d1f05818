/*
 * Stateless supplier returning UtilsKt.provideDefaultValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsD0Supplier implements Function0 {
    public UtilsD0Supplier() {
    }

    public UtilsD0Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideDefaultValue();
    }}
