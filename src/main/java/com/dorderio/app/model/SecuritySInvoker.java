package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class SecuritySInvoker implements ViewProvider {
    public SecuritySInvoker() {}

    @Override
    public final Object invoke() {
        // Any result of runCheck is discarded, and this invoker always returns Boolean.FALSE.
        SecurityAction.runCheck();
        return java.lang.Boolean.FALSE;
    }

    public SecuritySInvoker(int i) {}
}
