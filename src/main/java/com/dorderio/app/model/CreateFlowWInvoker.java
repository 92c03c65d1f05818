/*
 * Runs CreateFlow.runAction when invoked, then returns Boolean.TRUE, a fixed result that does not
 * depend on that call.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowWInvoker implements Function0 {
    public CreateFlowWInvoker() {}

    @Override
    public final Object invoke() {
        CreateFlow.runAction();
        return java.lang.Boolean.TRUE;
    }

    public CreateFlowWInvoker(int i) {}
}
