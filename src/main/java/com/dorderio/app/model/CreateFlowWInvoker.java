package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowWInvoker implements ViewProvider {
    public CreateFlowWInvoker() {}

    @Override
    public final Object invoke() {
        // The action's result is discarded; this invoker always returns Boolean.TRUE.
        CreateFlow.runAction();
        return java.lang.Boolean.TRUE;
    }

    public CreateFlowWInvoker(int i) {}
}
