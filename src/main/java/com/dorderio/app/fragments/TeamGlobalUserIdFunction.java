package com.dorderio.app.fragments;

import yb.a_2;

/**
 * A supplier that returns Team.globalUserIdFallback on each call.
 */
public final class TeamGlobalUserIdFunction implements a_2 {
    public TeamGlobalUserIdFunction() {}

    @Override
    public final Object invoke() {
        return Team.globalUserIdFallback();
    }

    /**
     * The int argument is ignored, so this builds the same function.
     */
    public TeamGlobalUserIdFunction(int i) {}
}
