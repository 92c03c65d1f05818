/*
 * Exposes FormatsRepository.isEmptyWithCompanyId as a Kotlin one-argument function over
 * FormatSection; other argument types fail the cast with ClassCastException.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class FormatsRepositoryOMapper implements Function1 {
    public FormatsRepositoryOMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return FormatsRepository.isEmptyWithCompanyId((FormatSection) p0);
    }

    public FormatsRepositoryOMapper(int i) {}
}
