package com.dorderio.app.network;

import kotlin.jvm.functions.Function1;

import okhttp3.z_2;

/**
 * Adapts ApiImpl.setUpBuilder to a one-argument function over z_2.a_2 builders.
 */
public final class ApiResponseHandler implements Function1 {
    public ApiResponseHandler() {}

    @Override
    public final Object invoke(Object p0) {
        // Any argument that is not a z_2.a_2 fails with ClassCastException.
        return ApiImpl.setUpBuilder((z_2.a_2) p0);
    }

    /**
     * The int argument is ignored.
     */
    public ApiResponseHandler(int i) {}
}
