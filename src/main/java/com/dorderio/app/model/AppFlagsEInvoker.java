/*
 * Wraps AppFlags.resolveValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class AppFlagsEInvoker implements Function0 {
    public AppFlagsEInvoker() {}

    @Override
    public final Object invoke() {
        return AppFlags.resolveValue();
    }

    public AppFlagsEInvoker(int i) {}
}
