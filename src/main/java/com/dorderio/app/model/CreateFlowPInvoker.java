package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowPInvoker implements ViewProvider {
    public CreateFlowPInvoker() {}

    @Override
    public final Object invoke() {
        // Returns CreateFlow.makeValue as is; no state is kept.
        return CreateFlow.makeValue();
    }

    public CreateFlowPInvoker(int i) {}
}
