/*
 * Zero-argument Kotlin function that calls ProjectOptions.isPro2 on each invocation and returns
 * its result unchanged.
 */
package com.dorderio.app.widget;

public final /* synthetic */ class ProjectOptionsProvider implements kotlin.jvm.functions.Function0 {
    public ProjectOptionsProvider() {
    }

    public /* synthetic */ ProjectOptionsProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return ProjectOptions.isPro2();
    }
}
