package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class CampaignsDeferredMapper implements Function1 {
    public CampaignsDeferredMapper() {}

    @Override
    public final Object invoke(Object p0) {
        // The argument must be an okhttp3.z_2.a_2 instance; otherwise the cast throws
        // ClassCastException.
        return FormatsRepository$fetchCampaignsFormatsSizesExpenses$2$campaignsDeferred$1.SizeExpenses$lambda$1((okhttp3.z_2.a_2) p0);
    }

    public CampaignsDeferredMapper(int i) {}
}
