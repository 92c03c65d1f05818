package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowIInvoker implements ViewProvider {
    public CreateFlowIInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.createValue; both constructors yield an identical, stateless
        // invoker.
        return CreateFlow.createValue();
    }

    public CreateFlowIInvoker(int i) {}
}
