/*
 * Adapts Cache.createCompany to a Kotlin one-argument function; the argument is cast to JSONObject
 * before the call, so other types throw.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class CacheJsonMapper implements Function1 {
    public CacheJsonMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Cache.createCompany((JSONObject) p0);
    }

    public CacheJsonMapper(int i) {}
}
