package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowRInvoker implements ViewProvider {
    public CreateFlowRInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.fetchValue; the int constructor argument is ignored.
        return CreateFlow.fetchValue();
    }

    public CreateFlowRInvoker(int i) {}
}
