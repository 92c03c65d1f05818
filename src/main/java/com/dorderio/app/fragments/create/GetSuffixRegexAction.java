package com.dorderio.app.fragments.create;

import yb.a_2;

/**
 * No-argument action that returns the overview's suffix regex.
 */
public final class GetSuffixRegexAction implements a_2 {
    public GetSuffixRegexAction() {}

    @Override
    public final Object invoke() {
        return TemplatesOverview.getSuffixRegex();
    }

    public GetSuffixRegexAction(int i) {}
}
