package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class AppFlagsAInvoker implements ViewProvider {
    public AppFlagsAInvoker() {}

    @Override
    public final Object invoke() {
        // Returns AppFlags.computeValue as is; no fields are kept.
        return AppFlags.computeValue();
    }

    public AppFlagsAInvoker(int i) {}
}
