/*
 * Callback bound to one SetupProjects instance; invoke casts its argument to ApiResponse, runs
 * SetupProjects.onUserProjectsUpdated with the stored instance and returns true afterwards.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class UserProjectsUpdatedRelay implements Function1 {
    public final SetupProjects owner;

    public UserProjectsUpdatedRelay(SetupProjects owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupProjects.onUserProjectsUpdated(this.owner, (ApiResponse) obj);
        return true;
    }
}
