/*
 * Adapts SettingsActivity.mapSettingsValue to a one-argument function; the argument is passed on
 * without any cast, so a value of any type reaches that method.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class SettingsValueFunction implements Function1 {
    public SettingsValueFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SettingsActivity.mapSettingsValue(obj);
    }

    public SettingsValueFunction(int i) {
    }
}
