package com.dorderio.app;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Every request in the OkHttp chain goes through Dorderio.interceptRequest, which has to proceed
 * the chain or return a response itself.
 */
public final class DorderioHttpInterceptor implements Interceptor {
    public DorderioHttpInterceptor() {}

    @Override // Interceptor
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        return Dorderio.interceptRequest(chain);
    }

    public DorderioHttpInterceptor(int i) {}
}
