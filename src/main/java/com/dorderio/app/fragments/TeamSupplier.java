package com.dorderio.app.fragments;

import yb.a_2;

/**
 * Evaluated on each invoke, so the team permission result is never cached here.
 */
public final class TeamSupplier implements a_2 {
    public TeamSupplier() {}

    @Override
    public final Object invoke() {
        return Team.canManageTeam();
    }

    public TeamSupplier(int i) {}
}
