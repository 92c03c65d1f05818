/*
 * Zero-argument Kotlin function returning the current result of Team.canManageTeam on every
 * invoke.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class TeamSupplier implements Function0 {
    public TeamSupplier() {}

    @Override
    public final Object invoke() {
        return Team.canManageTeam();
    }

    public TeamSupplier(int i) {}
}
