package com.dorderio.app.fragments;

import functions.ViewProvider;

/**
 * Supplier that returns UserProjects.openDigitalCardsAction() each time it is invoked.
 */
public final class UserProjectsSupplier implements ViewProvider {
    public UserProjectsSupplier() {}

    @Override // functions.ViewProvider
    public final Object invoke() {
        return UserProjects.openDigitalCardsAction();
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public UserProjectsSupplier(int i10) {}
}
