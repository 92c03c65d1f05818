/*
 * Exposes EditorActivity.handleElementAction as a Kotlin one-argument function: the incoming
 * object is cast to ElementAction and the handler's return value becomes the function's result.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.ElementAction;

import kotlin.jvm.functions.Function1;

public final class EditorActivityElementActionFunction implements Function1 {
    public EditorActivityElementActionFunction() {}

    @Override
    public final Object invoke(Object action) {
        return EditorActivity.handleElementAction((ElementAction) action);
    }

    public EditorActivityElementActionFunction(int i) {}
}
