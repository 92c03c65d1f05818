/*
 * Wraps Project.isFeatureEnabledA as a Kotlin no-argument function and returns that call's result
 * on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class ProjectOInvoker implements Function0 {
    public ProjectOInvoker() {}

    @Override
    public final Object invoke() {
        return Project.isFeatureEnabledA();
    }

    public ProjectOInvoker(int i) {}
}
