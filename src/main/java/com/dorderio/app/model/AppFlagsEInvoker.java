package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class AppFlagsEInvoker implements ViewProvider {
    public AppFlagsEInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to AppFlags.resolveValue; both constructors give the same stateless invoker.
        return AppFlags.resolveValue();
    }

    public AppFlagsEInvoker(int i) {}
}
