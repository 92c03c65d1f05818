package com.dorderio.app.network;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;

/**
 * Adapts ApiImpl.setUpBuilder to a one-argument function over Request.Builder builders.
 */
public final class ApiResponseHandler implements Function1 {
    public ApiResponseHandler() {}

    @Override
    public final Object invoke(Object p0) {
        // Any argument that is not a Request.Builder fails with ClassCastException.
        return ApiImpl.setUpBuilder((Request.Builder) p0);
    }

    /**
     * The int argument is ignored.
     */
    public ApiResponseHandler(int i) {}
}
