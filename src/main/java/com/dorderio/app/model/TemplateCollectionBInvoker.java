package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class TemplateCollectionBInvoker implements ViewProvider {
    public TemplateCollectionBInvoker() {}

    @Override
    public final Object invoke() {
        // Returns TemplateCollection.createValue unchanged; this invoker keeps no state between
        // calls.
        return TemplateCollection.createValue();
    }

    public TemplateCollectionBInvoker(int i) {}
}
