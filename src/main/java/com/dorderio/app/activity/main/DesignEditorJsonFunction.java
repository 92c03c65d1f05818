package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import yb.p;

/**
 * Three-argument adapter for handleJsonCall; order is JSONObject, JSONArray, String and each cast
 * throws on a mismatch.
 */
public final class DesignEditorJsonFunction implements p {
    public DesignEditorJsonFunction() {
    }

    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonCall((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonFunction(int i) {
    }
}
