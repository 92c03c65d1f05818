/*
 * Wraps DesignEditorActivity$doWithCleanProject$2.showPageOrderIfReady as a one-argument function;
 * the argument must be a DesignEditorActivity, or the cast throws ClassCastException.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class DesignEditorCleanProjectFunction implements Function1 {
    public DesignEditorCleanProjectFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity$doWithCleanProject$2.showPageOrderIfReady((DesignEditorActivity) obj);
    }

    public DesignEditorCleanProjectFunction(int i) {
    }
}
