/*
 * Turns a Map.Entry into the string key=value; for example key "w" with value 10 gives "w=10", and
 * a null key or value prints as "null".
 */
package com.dorderio.app.model;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class CompanyLogoEntryMapper implements Function1 {
    public CompanyLogoEntryMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return ((Map.Entry) p0).getKey() + "=" + ((Map.Entry) p0).getValue();
    }

    public CompanyLogoEntryMapper(int i) {}
}
