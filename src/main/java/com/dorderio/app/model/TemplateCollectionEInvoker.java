/*
 * Wraps TemplateCollection.loadValue as a Kotlin no-argument function, returning that call's
 * result on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class TemplateCollectionEInvoker implements Function0 {
    public TemplateCollectionEInvoker() {}

    @Override
    public final Object invoke() {
        return TemplateCollection.loadValue();
    }

    public TemplateCollectionEInvoker(int i) {}
}
