/*
 * Wraps DesignEditorActivity.parseJsonResult as a one-argument function: the input is cast to
 * JSONObject and that method's result is returned unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DesignEditorJsonObjectFunction implements Function1 {
    public DesignEditorJsonObjectFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.parseJsonResult((JSONObject) obj);
    }

    public DesignEditorJsonObjectFunction(int i) {
    }
}
