/*
 * No-argument Kotlin action bound to one CreditsIab and one text value, which it passes to
 * payWithCard when invoked.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class CreditsIabQAction implements Function0 {
    public final CreditsIab creditsIab;
    /**
     * Passed unchanged to payWithCard on every invocation.
     */
    public final String text;

    public CreditsIabQAction(CreditsIab creditsIab, String text) {
        this.creditsIab = creditsIab;
        this.text = text;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        CreditsIab creditsIab = this.creditsIab;
        creditsIab.payWithCard(this.text);
        // payWithCard does not return normally
        throw null;
    }
}
