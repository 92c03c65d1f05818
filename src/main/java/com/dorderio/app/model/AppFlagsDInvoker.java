/*
 * Wraps AppFlags.loadValue as a Kotlin no-argument function and returns that call's result on each
 * invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class AppFlagsDInvoker implements Function0 {
    public AppFlagsDInvoker() {}

    @Override
    public final Object invoke() {
        return AppFlags.loadValue();
    }

    public AppFlagsDInvoker(int i) {}
}
