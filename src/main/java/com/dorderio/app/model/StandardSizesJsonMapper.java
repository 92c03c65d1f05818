/*
 * Forwards a JSONObject to the static parseSizeInfo of SizeRepository$fetchStandardSizes$2 as a
 * Kotlin one-argument function; other argument types fail the cast.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class StandardSizesJsonMapper implements Function1 {
    public StandardSizesJsonMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return SizeRepository$fetchStandardSizes$2.parseSizeInfo((JSONObject) p0);
    }

    public StandardSizesJsonMapper(int i) {}
}
