/*
 * Kotlin one-argument function that casts its argument to a JSONObject and returns
 * TemplateAutomationActivity.hasIdFieldOther for it.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class TemplateAutomationJsonFunction implements Function1 {
    public TemplateAutomationJsonFunction() {}

    @Override
    public final Object invoke(Object json) {
        return TemplateAutomationActivity.hasIdFieldOther((JSONObject) json);
    }

    public TemplateAutomationJsonFunction(int i) {}
}
