package com.dorderio.app.fragments.create;

import yb.a_2;

/**
 * No-argument action that returns whatever Create.openDigitalCards returns.
 */
public final class OpenDigitalCardsAction implements a_2 {
    public OpenDigitalCardsAction() {}

    @Override
    public final Object invoke() {
        return Create.openDigitalCards();
    }

    public OpenDigitalCardsAction(int i) {}
}
