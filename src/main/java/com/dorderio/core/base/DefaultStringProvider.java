package com.dorderio.core.base;

import yb.a_2;

public final class DefaultStringProvider implements a_2 {
    public DefaultStringProvider() {
    }

    public DefaultStringProvider(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        // The result of AppHooks.defaultName is discarded; this supplier always returns the
        // literal below.
        AppHooks.defaultName();
        return "";
    }
}
