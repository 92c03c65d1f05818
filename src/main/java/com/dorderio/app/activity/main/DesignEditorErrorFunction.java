/*
 * Adapts DesignEditorActivity.handleDesignError to a four-argument Kotlin function. It casts the
 * arguments in order to the activity, a message string, a Throwable and a JSONObject, and returns
 * the handler's result.
 */
package com.dorderio.app.activity.main;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class DesignEditorErrorFunction implements Function4 {
    public DesignEditorErrorFunction() {
    }

    public DesignEditorErrorFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object activity, Object message, Object throwable, Object errorJson) {
        return DesignEditorActivity.handleDesignError((DesignEditorActivity) activity, (String) message, (Throwable) throwable, (JSONObject) errorJson);
    }
}
