package com.dorderio.app.utilities;

import provider.ViewProvider;

/**
 * Provider returning FacebookPurchaseLogger.getAppLogger on each call; no instance is held here.
 */
public final class FacebookPurchaseLoggerSupplier implements ViewProvider {
    public FacebookPurchaseLoggerSupplier() {
    }

    public FacebookPurchaseLoggerSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return FacebookPurchaseLogger.getAppLogger();
    }}
