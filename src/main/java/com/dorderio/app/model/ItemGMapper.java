/*
 * Forwards a TemplatePlaceholderGroup to TemplatePlaceholderGroup.Companion.typeOrdinal$lambda$6
 * as a Kotlin one-argument function, returning its result unchanged.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class ItemGMapper implements Function1 {
    public ItemGMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return TemplatePlaceholderGroup.Companion.typeOrdinal$lambda$6((TemplatePlaceholderGroup) p0);
    }

    public ItemGMapper(int i) {}
}
