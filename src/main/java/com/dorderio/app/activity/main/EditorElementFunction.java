/*
 * Maps an EditorElement to the key computed by DesignEditorActivity.Companion.getElementKey,
 * casting the argument first and returning the key unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class EditorElementFunction implements Function1 {
    public EditorElementFunction() {
    }

    public EditorElementFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return DesignEditorActivity.Companion.getElementKey((EditorElement) it);
    }
}
