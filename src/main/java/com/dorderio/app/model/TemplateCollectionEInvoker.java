package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class TemplateCollectionEInvoker implements ViewProvider {
    public TemplateCollectionEInvoker() {}

    @Override
    public final Object invoke() {
        // Returns TemplateCollection.loadValue as is; no arguments are passed and no state is
        // kept.
        return TemplateCollection.loadValue();
    }

    public TemplateCollectionEInvoker(int i) {}
}
