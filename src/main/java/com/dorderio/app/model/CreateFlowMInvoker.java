package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowMInvoker implements ViewProvider {
    public CreateFlowMInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.resolveValue; both constructors produce the same stateless
        // invoker.
        return CreateFlow.resolveValue();
    }

    public CreateFlowMInvoker(int i) {}
}
