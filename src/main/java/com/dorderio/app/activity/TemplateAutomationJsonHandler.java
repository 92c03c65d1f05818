/*
 * Passes its argument, cast to JSONObject, to TemplateAutomationActivity.handleJson and returns
 * that result; an argument that is not a JSONObject throws ClassCastException.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class TemplateAutomationJsonHandler implements Function1 {
    public TemplateAutomationJsonHandler() {}

    @Override
    public final Object invoke(Object any) {
        return TemplateAutomationActivity.handleJson((JSONObject) any);
    }

    public TemplateAutomationJsonHandler(int i) {}
}
