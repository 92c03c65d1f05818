package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class TemplateCollectionCInvoker implements ViewProvider {
    public TemplateCollectionCInvoker() {}

    @Override
    public final Object invoke() {
        // The action's own result is discarded; callers always receive Boolean.TRUE after it runs.
        TemplateCollection.runAction();
        return java.lang.Boolean.TRUE;
    }

    public TemplateCollectionCInvoker(int i) {}
}
