package com.dorderio.app.widget;

/**
 * Supplier that returns the result of ProjectOptions.isPro2 each time it is invoked, without
 * caching.
 */
public final /* synthetic */ class ProjectOptionsProvider implements yb.a_2 {
    public ProjectOptionsProvider() {
    }

    public /* synthetic */ ProjectOptionsProvider(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return ProjectOptions.isPro2();
    }
}
