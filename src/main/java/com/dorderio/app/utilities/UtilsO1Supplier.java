/*
 * Stateless supplier returning UtilsKt.provideUpdatedValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsO1Supplier implements Function0 {
    public UtilsO1Supplier() {
    }

    public UtilsO1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideUpdatedValue();
    }}
