/*
 * Supplies a fixed string: each invoke returns the same reference id captured at construction,
 * with no recomputation between calls.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class ConstantStringSupplier implements Function0 {
    public final String $referenceId;

    public ConstantStringSupplier(String $referenceId) {
        this.$referenceId = $referenceId;
    }

    @Override
    public final Object invoke() {
        return this.$referenceId;
    }
}
