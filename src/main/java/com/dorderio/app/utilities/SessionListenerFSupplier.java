package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider whose every invoke calls SessionListener.logAccountHoldRestored and returns its result.
 */
public final class SessionListenerFSupplier implements ViewProvider {
    public SessionListenerFSupplier() {
    }

    public SessionListenerFSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return SessionListener.logAccountHoldRestored();
    }}
