/*
 * Wraps AppFlags.createValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class AppFlagsBInvoker implements Function0 {
    public AppFlagsBInvoker() {}

    @Override
    public final Object invoke() {
        return AppFlags.createValue();
    }

    public AppFlagsBInvoker(int i) {}
}
