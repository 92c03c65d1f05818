/*
 * Forwards a FormatSection to the static fetchAllFormatsTemplates$lambda$4 of
 * FormatsRepository$fetchAllFormatsTemplates$1 as a Kotlin one-argument function, returning that
 * result unchanged.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class FormatsRepositoryFetchAllTemplatesMapper implements Function1 {
    public FormatsRepositoryFetchAllTemplatesMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return FormatsRepository$fetchAllFormatsTemplates$1.fetchAllFormatsTemplates$lambda$4((FormatSection) p0);
    }

    public FormatsRepositoryFetchAllTemplatesMapper(int i) {}
}
