/*
 * Turns DesignEditorActivity.onDialogDismissed into a Kotlin one-argument function, casting the
 * argument to DialogInterface and passing back that method's result.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogFunction implements Function1 {
    public DesignEditorDialogFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.onDialogDismissed((DialogInterface) obj);
    }

    public DesignEditorDialogFunction(int i) {
    }
}
