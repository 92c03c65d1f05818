/*
 * Stateless supplier returning UtilsKt.provideResolvedValue() each time it is invoked; the int
 * constructor stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class UtilsD0Supplier2 implements Function0 {
    public UtilsD0Supplier2() {
    }

    public UtilsD0Supplier2(int i) {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.provideResolvedValue();
    }}
