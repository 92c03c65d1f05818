package com.dorderio.app.activity.main;

import org.json.JSONArray;
import org.json.JSONObject;

import yb.p;

/**
 * Three-argument adapter for handleJsonTriple; order is JSONObject, JSONArray, String, each cast
 * strictly.
 */
public final class DesignEditorJsonTripleFunction implements p {
    public DesignEditorJsonTripleFunction() {
    }

    @Override // yb.p
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return DesignEditorActivity.handleJsonTriple((JSONObject) obj, (JSONArray) obj2, (String) obj3);
    }

    public DesignEditorJsonTripleFunction(int i) {
    }
}
