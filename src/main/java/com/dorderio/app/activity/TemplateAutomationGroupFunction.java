/*
 * Kotlin one-argument function that casts its argument to a TemplatePlaceholderGroup and returns
 * TemplateAutomationActivity.placeholdersOf for that group.
 */
package com.dorderio.app.activity;

import com.dorderio.app.model.TemplatePlaceholderGroup;

import kotlin.jvm.functions.Function1;

public final class TemplateAutomationGroupFunction implements Function1 {
    public TemplateAutomationGroupFunction() {}

    @Override
    public final Object invoke(Object o) {
        return TemplateAutomationActivity.placeholdersOf((TemplatePlaceholderGroup) o);
    }

    public TemplateAutomationGroupFunction(int i) {}
}
