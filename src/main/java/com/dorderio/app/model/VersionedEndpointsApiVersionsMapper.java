package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

public final class VersionedEndpointsApiVersionsMapper implements Function1 {
    public VersionedEndpointsApiVersionsMapper() {}

    @Override
    public final Object invoke(Object p0) {
        // Input must be an okhttp3.Request.Builder instance; other types fail the cast with
        // ClassCastException.
        return VersionedEndpointsRepository$fetchApiVersions$2.applyNoCache((okhttp3.Request.Builder) p0);
    }

    public VersionedEndpointsApiVersionsMapper(int i) {}
}
