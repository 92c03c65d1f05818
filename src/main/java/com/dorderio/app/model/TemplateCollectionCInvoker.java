/*
 * Runs TemplateCollection.runAction when invoked, then returns Boolean.TRUE, a fixed result that
 * does not depend on that call.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class TemplateCollectionCInvoker implements Function0 {
    public TemplateCollectionCInvoker() {}

    @Override
    public final Object invoke() {
        TemplateCollection.runAction();
        return java.lang.Boolean.TRUE;
    }

    public TemplateCollectionCInvoker(int i) {}
}
