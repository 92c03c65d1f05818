package com.dorderio.app.utilities;

import functions.ViewProvider;

/**
 * Supplier that runs the redirect action with the captured keepAlive provider.
 */
public final class RedirectRunActionFunction implements ViewProvider {
    public final ViewProvider $keepAlive;

    public RedirectRunActionFunction(ViewProvider $keepAlive) {
        this.$keepAlive = $keepAlive;
    }

    @Override
    public final Object invoke() {
        RedirectTarget.runAction(this.$keepAlive);
        // The action always runs first, and this then always returns false.
        return Boolean.FALSE;
    }
}
