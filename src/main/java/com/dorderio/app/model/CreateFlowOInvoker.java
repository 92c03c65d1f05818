/*
 * Wraps CreateFlow.loadValue as a Kotlin no-argument function and returns that call's result on
 * each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowOInvoker implements Function0 {
    public CreateFlowOInvoker() {}

    @Override
    public final Object invoke() {
        return CreateFlow.loadValue();
    }

    public CreateFlowOInvoker(int i) {}
}
