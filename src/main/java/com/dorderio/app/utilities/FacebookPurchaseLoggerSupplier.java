/*
 * Stateless no-argument supplier that returns the result of FacebookPurchaseLogger.getAppLogger()
 * on each call; the int constructor stores nothing.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class FacebookPurchaseLoggerSupplier implements Function0 {
    public FacebookPurchaseLoggerSupplier() {
    }

    public FacebookPurchaseLoggerSupplier(int i) {
    }

    @Override
    public final Object invoke() {
        return FacebookPurchaseLogger.getAppLogger();
    }}
