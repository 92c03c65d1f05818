/*
 * Feeds a JSONObject to UtilsKt.parseJsonResult through the Function1 interface and returns the
 * parsed value as that method produces it.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ParseJsonResultFunction implements Function1 {
    public ParseJsonResultFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt.parseJsonResult((JSONObject) arg);
    }

    public ParseJsonResultFunction(int i) {
    }
}
