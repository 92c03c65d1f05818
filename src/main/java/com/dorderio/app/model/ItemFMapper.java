/*
 * Forwards a TemplatePlaceholderGroup to TemplatePlaceholderGroup.Companion.orderValue$lambda$0 as
 * a Kotlin one-argument function, returning its result unchanged.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class ItemFMapper implements Function1 {
    public ItemFMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return TemplatePlaceholderGroup.Companion.orderValue$lambda$0((TemplatePlaceholderGroup) p0);
    }

    public ItemFMapper(int i) {}
}
