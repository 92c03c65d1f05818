/*
 * Wraps EditorElement.getUrlStrippingRegex as a Kotlin no-argument function, returning that call's
 * result on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class EditorElementCInvoker implements Function0 {
    public EditorElementCInvoker() {}

    @Override
    public final Object invoke() {
        return EditorElement.getUrlStrippingRegex();
    }

    public EditorElementCInvoker(int i) {}
}
