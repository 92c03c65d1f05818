package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

/**
 * Forwards a DialogInterface to SocialTargetPickerActivity.onSocialTargetPicked and returns its
 * result.
 */
public final class SocialTargetDialogFunction implements Function1 {
    public SocialTargetDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SocialTargetPickerActivity.onSocialTargetPicked((DialogInterface) obj);
    }

    public SocialTargetDialogFunction(int i) {
    }
}
