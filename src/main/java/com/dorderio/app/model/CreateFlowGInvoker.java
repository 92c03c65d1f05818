/*
 * Wraps CreateFlow.buildValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowGInvoker implements Function0 {
    public CreateFlowGInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.buildValue();
    }

    public CreateFlowGInvoker(int i) {}
}
