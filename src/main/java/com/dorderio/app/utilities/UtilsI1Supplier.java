/*
 * Stateless supplier returning UtilsKt.provideLatestValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsI1Supplier implements Function0 {
    public UtilsI1Supplier() {
    }

    public UtilsI1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideLatestValue();
    }}
