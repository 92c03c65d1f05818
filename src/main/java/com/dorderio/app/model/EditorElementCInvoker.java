package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class EditorElementCInvoker implements ViewProvider {
    public EditorElementCInvoker() {}

    @Override
    public final Object invoke() {
        // Returns the regex from EditorElement unchanged; the instance holds no state.
        return EditorElement.getUrlStrippingRegex();
    }

    public EditorElementCInvoker(int i) {}
}
