/*
 * Adapts EditorActivity.handleEditorResult to a one-argument Kotlin function, casting the argument
 * to k_2 and returning the handler's result as is.
 */
package com.dorderio.app.activity.main;

import d1.k_2;

import kotlin.jvm.functions.Function1;

public final class EditorActivityResultFunction implements Function1 {
    public EditorActivityResultFunction() {
    }

    public EditorActivityResultFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return EditorActivity.handleEditorResult((k_2) it);
    }
}
