/*
 * Stateless supplier returning UtilsKt.provideBaseValue() on each invoke; the int constructor
 * stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsDSupplier implements Function0 {
    public UtilsDSupplier() {
    }

    public UtilsDSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideBaseValue();
    }}
