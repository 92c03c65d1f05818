/*
 * Routes a DialogInterface argument to SettingsActivity.handleDialogChoice and returns its result,
 * so the choice handler can be passed where a Kotlin one-argument function is expected.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SettingsYesDialogHandler implements Function1 {
    public SettingsYesDialogHandler() {}

    @Override
    public final Object invoke(Object any) {
        return SettingsActivity.handleDialogChoice((DialogInterface) any);
    }

    public SettingsYesDialogHandler(int i) {}
}
