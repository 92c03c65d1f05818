/*
 * Calls TemplatesOverview.getSuffixRegex() anew on each invoke, wrapping that call as a
 * no-argument Kotlin Function0.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function0;

public final class GetSuffixRegexAction implements Function0 {
    public GetSuffixRegexAction() {}

    @Override
    public final Object invoke() {
        return TemplatesOverview.getSuffixRegex();
    }

    public GetSuffixRegexAction(int i) {}
}
