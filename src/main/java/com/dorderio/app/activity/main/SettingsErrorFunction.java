/*
 * One-argument callback bound to a SettingsActivity that passes the received String, together with
 * the activity, to SettingsActivity.onSettingsError.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class SettingsErrorFunction implements Function1 {
    public final SettingsActivity activity;

    public SettingsErrorFunction(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SettingsActivity.onSettingsError(this.activity, (String) obj);
        // The result is null rather than Unit, so callers that read the return value get null.
        return null;
    }
}
