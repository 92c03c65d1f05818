/*
 * Zero-argument Kotlin supplier that returns Team.globalUserIdFallback() freshly on each invoke,
 * holding no state of its own.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class TeamGlobalUserIdFunction implements Function0 {
    public TeamGlobalUserIdFunction() {}

    @Override
    public final Object invoke() {
        return Team.globalUserIdFallback();
    }

    public TeamGlobalUserIdFunction(int i) {}
}
