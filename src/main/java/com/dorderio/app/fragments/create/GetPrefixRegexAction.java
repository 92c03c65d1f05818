package com.dorderio.app.fragments.create;

import yb.a_2;

/**
 * No-argument action that returns the overview's prefix regex.
 */
public final class GetPrefixRegexAction implements a_2 {
    public GetPrefixRegexAction() {}

    @Override
    public final Object invoke() {
        return TemplatesOverview.getPrefixRegex();
    }

    public GetPrefixRegexAction(int i) {}
}
