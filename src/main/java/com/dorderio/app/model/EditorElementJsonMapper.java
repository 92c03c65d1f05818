/*
 * Exposes EditorElement.parseVideoOption as a Kotlin one-argument function; the argument is cast
 * to JSONObject, so other types throw ClassCastException.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class EditorElementJsonMapper implements Function1 {
    public EditorElementJsonMapper() {}

    @Override
    public final Object invoke(Object p0) {
        return EditorElement.parseVideoOption((JSONObject) p0);
    }

    public EditorElementJsonMapper(int i) {}
}
