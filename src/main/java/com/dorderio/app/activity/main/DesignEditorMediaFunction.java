/*
 * Adapts DesignEditorActivity.handleElementAction to a one-argument function that takes an
 * ElementAction and returns that method's result unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.ElementAction;

import kotlin.jvm.functions.Function1;

public final class DesignEditorMediaFunction implements Function1 {
    public DesignEditorMediaFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.handleElementAction((ElementAction) obj);
    }

    public DesignEditorMediaFunction(int i) {
    }
}
