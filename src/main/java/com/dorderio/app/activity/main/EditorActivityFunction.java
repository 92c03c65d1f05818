/*
 * Wraps EditorActivity.getEditorState as a one-argument function that casts its argument to
 * EditorActivity and returns the state reported.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class EditorActivityFunction implements Function1 {
    public EditorActivityFunction() {
    }

    public EditorActivityFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return EditorActivity.getEditorState((EditorActivity) it);
    }
}
