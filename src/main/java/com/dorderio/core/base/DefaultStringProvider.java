package com.dorderio.core.base;

import kotlin.jvm.functions.Function0;

public final class DefaultStringProvider implements Function0 {
    public DefaultStringProvider() {
    }

    public DefaultStringProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The result of AppHooks.emptyString is discarded; this supplier always returns the
        // literal below.
        AppHooks.INSTANCE.emptyString();
        return "";
    }
}
