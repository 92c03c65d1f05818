/*
 * Exposes FormatsRepository.isCustomFormats as a Kotlin one-argument function over FormatSection;
 * other argument types fail the cast with ClassCastException.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class FormatsRepositoryD0Mapper implements Function1 {
    public FormatsRepositoryD0Mapper() {}

    @Override
    public final Object invoke(Object p0) {
        return FormatsRepository.isCustomFormats((FormatSection) p0);
    }

    public FormatsRepositoryD0Mapper(int i) {}
}
