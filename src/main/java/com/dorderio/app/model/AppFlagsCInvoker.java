/*
 * Wraps AppFlags.buildValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class AppFlagsCInvoker implements Function0 {
    public AppFlagsCInvoker() {}

    @Override
    public final Object invoke() {
        return AppFlags.buildValue();
    }

    public AppFlagsCInvoker(int i) {}
}
