package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class AppFlagsCInvoker implements ViewProvider {
    public AppFlagsCInvoker() {}

    @Override
    public final Object invoke() {
        // Returns AppFlags.buildValue unchanged; the int constructor argument is unused.
        return AppFlags.buildValue();
    }

    public AppFlagsCInvoker(int i) {}
}
