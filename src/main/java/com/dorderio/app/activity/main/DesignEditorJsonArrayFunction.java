package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import yb.p;

/**
 * Three-argument adapter for handleJsonArrayCall; order is JSONObject, JSONArray, String, each
 * cast strictly.
 */
public final class DesignEditorJsonArrayFunction implements p {
    public DesignEditorJsonArrayFunction() {
    }

    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonArrayCall((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonArrayFunction(int i) {
    }
}
