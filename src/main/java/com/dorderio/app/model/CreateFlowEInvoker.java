package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowEInvoker implements ViewProvider {
    public CreateFlowEInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to CreateFlow.produceValue; no state is kept between invocations.
        return CreateFlow.produceValue();
    }

    public CreateFlowEInvoker(int i) {}
}
