/*
 * Stateless supplier that returns SupportKt.provideSupportValue() on every invoke; the int
 * constructor stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class SupportNSupplier implements Function0 {
    public SupportNSupplier() {
    }

    public SupportNSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return SupportKt.provideSupportValue();
    }}
