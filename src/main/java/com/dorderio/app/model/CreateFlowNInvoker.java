package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowNInvoker implements ViewProvider {
    public CreateFlowNInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.defaultValue; both constructors give the same stateless invoker.
        return CreateFlow.defaultValue();
    }

    public CreateFlowNInvoker(int i) {}
}
