/*
 * Exposes UtilsKt.parseJsonOrNull as a Function1 over JSONObject. A non-JSONObject argument fails
 * at the cast before parsing begins.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ParseJsonOrNullFunction implements Function1 {
    public ParseJsonOrNullFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.parseJsonOrNull((JSONObject) arg);
    }

    public ParseJsonOrNullFunction(int i) {
    }
}
