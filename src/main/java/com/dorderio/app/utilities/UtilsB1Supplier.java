/*
 * Stateless supplier returning UtilsKt.provideFallbackValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsB1Supplier implements Function0 {
    public UtilsB1Supplier() {
    }

    public UtilsB1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideFallbackValue();
    }}
