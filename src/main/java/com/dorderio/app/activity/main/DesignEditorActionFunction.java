/*
 * Adapts DesignEditorActivity.processActions into a Kotlin one-argument function: the argument is
 * cast to DesignEditorActivity and that call's result is returned as is.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class DesignEditorActionFunction implements Function1 {
    public DesignEditorActionFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.processActions((DesignEditorActivity) obj);
    }

    /**
     * The int argument is ignored, so this builds the same stateless instance as the no-argument
     * constructor.
     */
    public DesignEditorActionFunction(int i) {
    }
}
