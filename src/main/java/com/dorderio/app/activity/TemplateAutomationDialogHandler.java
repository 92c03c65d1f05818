/*
 * Adapts TemplateAutomationActivity.handleDialog to a one-argument Kotlin function: the argument
 * is cast to DialogInterface and the call's result is returned as is.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class TemplateAutomationDialogHandler implements Function1 {
    public TemplateAutomationDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return TemplateAutomationActivity.handleDialog((DialogInterface) any);
    }

    public TemplateAutomationDialogHandler(int i) {}
}
