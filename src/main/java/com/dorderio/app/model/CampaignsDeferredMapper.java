package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class CampaignsDeferredMapper implements Function1 {
    public CampaignsDeferredMapper() {}

    @Override
    public final Object invoke(Object p0) {
        // The argument must be an okhttp3.Request.Builder instance; otherwise the cast throws
        // ClassCastException.
        return FormatsRepository$fetchCampaignsFormatsSizesExpenses$2$campaignsDeferred$1.SizeExpenses$lambda$1((okhttp3.Request.Builder) p0);
    }

    public CampaignsDeferredMapper(int i) {}
}
