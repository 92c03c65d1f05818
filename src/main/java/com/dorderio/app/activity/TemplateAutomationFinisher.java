/*
 * A Kotlin no-argument function that finishes the activity given at construction and returns Unit,
 * so it fits callbacks that expect a lambda returning Unit.
 */
package com.dorderio.app.activity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class TemplateAutomationFinisher implements Function0 {
    public final TemplateAutomationActivity activity;

    public TemplateAutomationFinisher(TemplateAutomationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
