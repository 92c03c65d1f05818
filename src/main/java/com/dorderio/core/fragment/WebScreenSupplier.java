package com.dorderio.core.fragment;

import yb.a_2;

/**
 * Stateless supplier; each invoke calls WebScreenFragment.getHrefRegex again.
 */
public final class WebScreenSupplier implements a_2 {
    public WebScreenSupplier() {
    }

    public WebScreenSupplier(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return WebScreenFragment.getHrefRegex();
    }
}
