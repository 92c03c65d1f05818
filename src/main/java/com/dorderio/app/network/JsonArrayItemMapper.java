/*
 * Turns an Integer index into an element of the captured JSONArray by calling HelpersKt.itemAt.
 */
package com.dorderio.app.network;

import com.dorderio.core.util.HelpersKt;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

public final class JsonArrayItemMapper implements Function1 {
    public final JSONArray jsonArray;

    public JsonArrayItemMapper(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public final Object invoke(Object p0) {
        // An argument that is not an Integer fails the cast with ClassCastException.
        return HelpersKt.itemAt(jsonArray, (Integer) p0, null, 2, null);
    }
}
