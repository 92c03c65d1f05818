/*
 * A no-argument function that returns the result of DigitalCards.defaultSnapHelper(); both
 * constructors create the same stateless instance.
 */
package com.dorderio.app.fragments.businesscard.main;

import kotlin.jvm.functions.Function0;

public final class DigitalCardsProvider implements Function0 {
    public DigitalCardsProvider() {
    }

    @Override
    public final Object invoke() {
        return DigitalCards.defaultSnapHelper();
    }

    public DigitalCardsProvider(int i) {
    }
}
