package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that returns the URL regex from PushToolsKt each time it is invoked.
 */
public final class GetUrlRegexFunction implements ViewProvider {
    public GetUrlRegexFunction() {
    }

    @Override
    public final Object invoke() {
        return PushToolsKt.getUrlRegex();
    }

    public GetUrlRegexFunction(int i) {
    }
}
