package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowUInvoker implements ViewProvider {
    public CreateFlowUInvoker() {}

    @Override
    public final Object invoke() {
        // Returns CreateFlow.obtainValue as is; the int constructor argument is unused.
        return CreateFlow.obtainValue();
    }

    public CreateFlowUInvoker(int i) {}
}
