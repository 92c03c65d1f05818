/*
 * Kotlin one-argument function that casts its argument to a TemplatePlaceholder and returns
 * TemplateAutomationActivity.hasPlaceholderContent for it.
 */
package com.dorderio.app.activity;

import com.dorderio.app.model.TemplatePlaceholder;

import kotlin.jvm.functions.Function1;

public final class TemplateAutomationPlaceholderFunction implements Function1 {
    public TemplateAutomationPlaceholderFunction() {}

    @Override
    public final Object invoke(Object o) {
        return TemplateAutomationActivity.hasPlaceholderContent((TemplatePlaceholder) o);
    }

    public TemplateAutomationPlaceholderFunction(int i) {}
}
