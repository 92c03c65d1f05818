/*
 * Wraps Project.isFeatureEnabledB as a Kotlin no-argument function and returns that call's result
 * on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class ProjectRInvoker implements Function0 {
    public ProjectRInvoker() {}

    @Override
    public final Object invoke() {
        return Project.isFeatureEnabledB();
    }

    public ProjectRInvoker(int i) {}
}
