/*
 * Adapts BrandKitFont.parseSource to a Kotlin one-argument function; a non-JSONObject argument
 * fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ApiJsonMapper implements Function1 {
    public ApiJsonMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return BrandKitFont.parseSource((JSONObject) p0);
    }

    public ApiJsonMapper(int i) {}
}
