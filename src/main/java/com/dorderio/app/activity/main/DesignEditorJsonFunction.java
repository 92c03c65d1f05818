/*
 * Three-argument function that forwards a JSONObject, a JSONArray and a String, cast in that
 * order, to DesignEditorActivity.handleJsonCall and returns what that method returns.
 */
package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class DesignEditorJsonFunction implements Function3 {
    public DesignEditorJsonFunction() {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonCall((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonFunction(int i) {
    }
}
