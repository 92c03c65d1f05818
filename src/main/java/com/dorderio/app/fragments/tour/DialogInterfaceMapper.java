/*
 * Stateless function that casts its argument to DialogInterface and returns what
 * RateExperienceFragment.ignoreDialogDismiss gives back; the int constructor ignores its argument
 * entirely.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogInterfaceMapper implements Function1 {
    public DialogInterfaceMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RateExperienceFragment.ignoreDialogDismiss((DialogInterface) obj);
    }

    public DialogInterfaceMapper(int i) {
    }
}
