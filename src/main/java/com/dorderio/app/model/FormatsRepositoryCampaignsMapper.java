/*
 * Forwards a FormatSection to the static CampaignsDeferred$lambda$5 of
 * FormatsRepository$fetchCampaignsFormatsSizesExpenses$2, acting as a Kotlin one-argument function
 * that returns that result unchanged.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class FormatsRepositoryCampaignsMapper implements Function1 {
    public FormatsRepositoryCampaignsMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return FormatsRepository$fetchCampaignsFormatsSizesExpenses$2.CampaignsDeferred$lambda$5((FormatSection) p0);
    }

    public FormatsRepositoryCampaignsMapper(int i) {}
}
