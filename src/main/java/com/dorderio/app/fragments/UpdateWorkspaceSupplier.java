/*
 * Zero-argument Kotlin function that returns whatever UpdateWorkspace.getUsageCompany returns each
 * time it is invoked.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

public final class UpdateWorkspaceSupplier implements Function0 {
    public UpdateWorkspaceSupplier() {}

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return UpdateWorkspace.getUsageCompany();
    }

    public UpdateWorkspaceSupplier(int i10) {}
}
