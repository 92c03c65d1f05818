/*
 * Wraps DesignEditorActivity$setUpEditorEventListeners$14$1$2.parseIdAndExternalIdPair$lambda$71
 * as a one-argument function that takes a JSONObject and returns that method's result unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class DesignEditorEventFunction implements Function1 {
    public DesignEditorEventFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity$setUpEditorEventListeners$14$1$2.parseIdAndExternalIdPair$lambda$71((JSONObject) obj);
    }

    public DesignEditorEventFunction(int i) {
    }
}
