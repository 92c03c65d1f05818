/*
 * Runs CreateFlow.runCheck when invoked, then returns Boolean.FALSE, a fixed result that does not
 * depend on that call.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CreateFlowSInvoker implements Function0 {
    public CreateFlowSInvoker() {}

    @Override
    public final Object invoke() {
        CreateFlow.runCheck();
        return java.lang.Boolean.FALSE;
    }

    public CreateFlowSInvoker(int i) {}
}
