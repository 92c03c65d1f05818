/*
 * Zero-argument supplier that returns WebScreenFragment.getHrefRegex's result each time it is
 * invoked; it keeps no state.
 */
package com.dorderio.core.fragment;

import kotlin.jvm.functions.Function0;

public final class WebScreenSupplier implements Function0 {
    public WebScreenSupplier() {
    }

    public WebScreenSupplier(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return WebScreenFragment.getHrefRegex();
    }
}
