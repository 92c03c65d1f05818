/*
 * Calls TemplatesOverview.getPrefixRegex() anew on each invoke, wrapping that call as a
 * no-argument Kotlin Function0.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function0;

public final class GetPrefixRegexAction implements Function0 {
    public GetPrefixRegexAction() {}

    @Override
    public final Object invoke() {
        return TemplatesOverview.getPrefixRegex();
    }

    public GetPrefixRegexAction(int i) {}
}
