/*
 * Three-argument function for DesignEditorActivity.handleJsonTriple; argument order matters, since
 * the first must be a JSONObject, the second a JSONArray and the third a String, or a cast fails.
 */
package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

public final class DesignEditorJsonTripleFunction implements Function3 {
    public DesignEditorJsonTripleFunction() {
    }

    @Override // kotlin.jvm.functions.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonTriple((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonTripleFunction(int i) {
    }
}
