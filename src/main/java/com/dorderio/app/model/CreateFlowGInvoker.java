package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowGInvoker implements ViewProvider {
    public CreateFlowGInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.buildValue; the int constructor argument is ignored entirely.
        return CreateFlow.buildValue();
    }

    public CreateFlowGInvoker(int i) {}
}
