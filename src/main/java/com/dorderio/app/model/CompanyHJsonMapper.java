/*
 * Exposes Company.Companion.parseTemplate as a Kotlin one-argument function, casting its argument
 * to JSONObject and returning the call's result.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class CompanyHJsonMapper implements Function1 {
    public CompanyHJsonMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return Company.Companion.parseTemplate((JSONObject) p0);
    }

    public CompanyHJsonMapper(int i) {}
}
