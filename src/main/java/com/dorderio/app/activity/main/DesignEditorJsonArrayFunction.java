/*
 * Three-argument function that casts its inputs to JSONObject, JSONArray and String, in that
 * order, and forwards them to DesignEditorActivity.handleJsonArrayCall, returning its result.
 */
package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class DesignEditorJsonArrayFunction implements Function3 {
    public DesignEditorJsonArrayFunction() {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonArrayCall((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonArrayFunction(int i) {
    }
}
