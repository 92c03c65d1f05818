package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowFInvoker implements ViewProvider {
    public CreateFlowFInvoker() {}

    @Override
    public final Object invoke() {
        // Delegates to CreateFlow.computeValue; the int constructor builds the same stateless
        // instance.
        return CreateFlow.computeValue();
    }

    public CreateFlowFInvoker(int i) {}
}
