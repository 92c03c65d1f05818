/*
 * Zero-argument Kotlin function that returns the result of UserProjects.openDigitalCardsAction on
 * each invocation.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class UserProjectsSupplier implements Function0 {
    public UserProjectsSupplier() {}

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UserProjects.openDigitalCardsAction();
    }

    public UserProjectsSupplier(int i10) {}
}
