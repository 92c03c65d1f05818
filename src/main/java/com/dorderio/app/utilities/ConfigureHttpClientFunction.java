/*
 * Exposes UtilsKt.configureHttpClient as a Function1 over an OkHttpClient.Builder and returns that
 * call's result. A non-builder argument throws ClassCastException at the cast.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;

public final class ConfigureHttpClientFunction implements Function1 {
    public ConfigureHttpClientFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.configureHttpClient((OkHttpClient.Builder) arg);
    }

    public ConfigureHttpClientFunction(int i) {
    }
}
