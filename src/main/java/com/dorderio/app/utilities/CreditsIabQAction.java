package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Deferred call that starts card payment with the captured text; it never returns a value.
 */
public final class CreditsIabQAction implements ViewProvider {
    public final CreditsIab creditsIab;
    public final String text;

    public CreditsIabQAction(CreditsIab creditsIab, String text) {
        this.creditsIab = creditsIab;
        this.text = text;
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        CreditsIab creditsIab = this.creditsIab;
        creditsIab.payWithCard(this.text);
        // payWithCard does not return normally
        throw null;
    }
}
