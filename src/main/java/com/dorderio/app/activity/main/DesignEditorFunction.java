/*
 * Exposes DesignEditorActivity.handleElementAction as a one-argument function that casts its
 * argument to ElementAction and returns the handler's result unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.ElementAction;

import kotlin.jvm.functions.Function1;

public final class DesignEditorFunction implements Function1 {
    public DesignEditorFunction() {
    }

    public DesignEditorFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return DesignEditorActivity.handleElementAction((ElementAction) it);
    }
}
