/*
 * Adapts DesignEditorActivity.handleDialogDismiss to a one-argument function over a
 * DialogInterface; it keeps no state and returns the static method's result directly.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DesignEditorDialogHandler2 implements Function1 {
    public DesignEditorDialogHandler2() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.handleDialogDismiss((DialogInterface) obj);
    }

    public DesignEditorDialogHandler2(int i) {
    }
}
