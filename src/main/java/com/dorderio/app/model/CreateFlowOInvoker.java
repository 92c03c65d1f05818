package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowOInvoker implements ViewProvider {
    public CreateFlowOInvoker() {}

    @Override
    public final Object invoke() {
        // Returns CreateFlow.loadValue unchanged; the instance carries no fields.
        return CreateFlow.loadValue();
    }

    public CreateFlowOInvoker(int i) {}
}
