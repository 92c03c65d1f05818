package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CreateFlowSInvoker implements ViewProvider {
    public CreateFlowSInvoker() {}

    @Override
    public final Object invoke() {
        // Any result of runCheck is discarded; callers always get Boolean.FALSE.
        CreateFlow.runCheck();
        return java.lang.Boolean.FALSE;
    }

    public CreateFlowSInvoker(int i) {}
}
