package com.dorderio.app.widget;

/**
 * Supplier that returns the result of ProjectOptions.isTeam each time it is invoked, without
 * caching.
 */
public final /* synthetic */ class ProjectOptionsSecondProvider implements yb.a_2 {
    public ProjectOptionsSecondProvider() {
    }

    public /* synthetic */ ProjectOptionsSecondProvider(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return ProjectOptions.isTeam();
    }
}
