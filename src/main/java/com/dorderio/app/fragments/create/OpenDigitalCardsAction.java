/*
 * Calls Create.openDigitalCards and returns its result, wrapping that static call as a Kotlin
 * Function0.
 */
package com.dorderio.app.fragments.create;

import kotlin.jvm.functions.Function0;

public final class OpenDigitalCardsAction implements Function0 {
    public OpenDigitalCardsAction() {}

    @Override
    public final Object invoke() {
        return Create.openDigitalCards();
    }

    public OpenDigitalCardsAction(int i) {}
}
