package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class AppFlagsBInvoker implements ViewProvider {
    public AppFlagsBInvoker() {}

    @Override
    public final Object invoke() {
        // Forwards to AppFlags.createValue; no fields are kept and nothing is passed.
        return AppFlags.createValue();
    }

    public AppFlagsBInvoker(int i) {}
}
