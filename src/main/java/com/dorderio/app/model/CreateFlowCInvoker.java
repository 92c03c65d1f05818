package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowCInvoker implements ViewProvider {
    public CreateFlowCInvoker() {}

    @Override
    public final Object invoke() {
        // Returns CreateFlow.initialValue unchanged; this invoker holds no state.
        return CreateFlow.initialValue();
    }

    public CreateFlowCInvoker(int i) {}
}
