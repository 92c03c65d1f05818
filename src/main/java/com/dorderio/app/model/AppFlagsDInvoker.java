package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class AppFlagsDInvoker implements ViewProvider {
    public AppFlagsDInvoker() {}

    @Override
    public final Object invoke() {
        // Returns AppFlags.loadValue unchanged; the int constructor argument is ignored.
        return AppFlags.loadValue();
    }

    public AppFlagsDInvoker(int i) {}
}
