/*
 * Zero-argument Kotlin function that calls ProjectOptions.isTeam on each invocation and returns
 * its result unchanged to the caller.
 */
package com.dorderio.app.widget;

public final /* synthetic */ class ProjectOptionsSecondProvider implements kotlin.jvm.functions.Function0 {
    public ProjectOptionsSecondProvider() {
    }

    public /* synthetic */ ProjectOptionsSecondProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return ProjectOptions.isTeam();
    }
}
