package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class SecurityRInvoker implements ViewProvider {
    public SecurityRInvoker() {}

    @Override
    public final Object invoke() {
        // The result of runAction is ignored; this invoker always returns Boolean.FALSE.
        SecurityAction.runAction();
        return java.lang.Boolean.FALSE;
    }

    public SecurityRInvoker(int i) {}
}
