/*
 * Casts its argument to a FormatSection and returns the result of
 * TemplatesOverview.isCustomFormatSectionStatic for it, wrapping that static call as a Kotlin
 * Function1.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.FormatSection;

import kotlin.jvm.functions.Function1;

public final class IsCustomFormatSectionFunction implements Function1 {
    public IsCustomFormatSectionFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return TemplatesOverview.isCustomFormatSectionStatic((FormatSection) obj);
    }

    public IsCustomFormatSectionFunction(int i) {}
}
