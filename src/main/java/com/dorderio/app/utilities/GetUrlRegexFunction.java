/*
 * Supplies PushToolsKt.getUrlRegex through Function0, so the value is fetched on each invoke, not
 * when the supplier is built.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class GetUrlRegexFunction implements Function0 {
    public GetUrlRegexFunction() {
    }

    @Override
    public final Object invoke() {
        return PushToolsKt.getUrlRegex();
    }

    public GetUrlRegexFunction(int i) {
    }
}
