/*
 * Callback bound to one SetupScreenProjects instance; invoke casts its argument to ApiResponse,
 * hands both to SetupScreenProjects.onFieldSubmitted, then returns true to the caller.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class ProjectsFieldSubmittedRelay implements Function1 {
    public final SetupScreenProjects owner;

    public ProjectsFieldSubmittedRelay(SetupScreenProjects owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupScreenProjects.onFieldSubmitted(this.owner, (ApiResponse) obj);
        return true;
    }
}
