/*
 * Stateless supplier returning UtilsKt.provideSavedValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsJ0Supplier implements Function0 {
    public UtilsJ0Supplier() {
    }

    public UtilsJ0Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideSavedValue();
    }}
