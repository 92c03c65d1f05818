package com.dorderio.app.activity.main;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The OK button callback of SocialTargetPickerActivity's LinkedIn page alert: it does nothing with
 * the dialog it is given.
 */
public final class SocialTargetDialogFunction implements Function1 {
    public SocialTargetDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }

    public SocialTargetDialogFunction(int i) {
    }
}
