/*
 * Defers UtilsKt.loadSettings behind Function0. Every invoke calls it afresh and returns whatever
 * it yields.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class LoadSettingsFunction implements Function0 {
    public LoadSettingsFunction() {
    }

    @Override
    public final Object invoke() {
        return UtilsKt.loadSettings();
    }

    public LoadSettingsFunction(int i) {
    }
}
