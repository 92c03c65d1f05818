/*
 * Wraps CreateFlow.fetchValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowRInvoker implements Function0 {
    public CreateFlowRInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.fetchValue();
    }

    public CreateFlowRInvoker(int i) {}
}
