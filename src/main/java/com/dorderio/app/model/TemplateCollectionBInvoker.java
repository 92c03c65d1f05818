/*
 * Wraps TemplateCollection.createValue as a Kotlin no-argument function, returning that call's
 * result on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class TemplateCollectionBInvoker implements Function0 {
    public TemplateCollectionBInvoker() {}

    @Override
    public final Object invoke() {
        return TemplateCollection.createValue();
    }

    public TemplateCollectionBInvoker(int i) {}
}
