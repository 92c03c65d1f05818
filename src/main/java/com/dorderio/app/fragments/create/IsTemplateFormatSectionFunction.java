/*
 * Casts its argument to a FormatSection and returns the result of
 * TemplatesOverview.isTemplateFormatSectionStatic for it, wrapping that static call as a Kotlin
 * Function1.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.FormatSection;

import kotlin.jvm.functions.Function1;

public final class IsTemplateFormatSectionFunction implements Function1 {
    public IsTemplateFormatSectionFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return TemplatesOverview.isTemplateFormatSectionStatic((FormatSection) obj);
    }

    public IsTemplateFormatSectionFunction(int i) {}
}
