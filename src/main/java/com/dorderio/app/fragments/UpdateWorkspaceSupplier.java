package com.dorderio.app.fragments;

import functions.ViewProvider;

/**
 * Supplier that returns UpdateWorkspace.getUsageCompany() each time it is invoked.
 */
public final class UpdateWorkspaceSupplier implements ViewProvider {
    public UpdateWorkspaceSupplier() {}

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UpdateWorkspace.getUsageCompany();
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public UpdateWorkspaceSupplier(int i10) {}
}
