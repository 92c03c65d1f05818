/*
 * Wraps AppFlags.computeValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class AppFlagsAInvoker implements Function0 {
    public AppFlagsAInvoker() {}

    @Override
    public final Object invoke() {
        return AppFlags.computeValue();
    }

    public AppFlagsAInvoker(int i) {}
}
