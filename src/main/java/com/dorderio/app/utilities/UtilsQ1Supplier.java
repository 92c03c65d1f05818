/*
 * Stateless supplier returning UtilsKt.provideCachedValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsQ1Supplier implements Function0 {
    public UtilsQ1Supplier() {
    }

    public UtilsQ1Supplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideCachedValue();
    }}
