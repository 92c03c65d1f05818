/*
 * Kotlin one-argument function that casts the argument to DialogInterface and returns
 * Team.onDialogDismissed's result for that dialog unchanged.
 */
package com.dorderio.app.fragments;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class TeamDialogFunction implements Function1 {
    public TeamDialogFunction() {}

    @Override
    public final Object invoke(Object dialog) {
        return Team.onDialogDismissed((DialogInterface) dialog);
    }

    public TeamDialogFunction(int i) {}
}
