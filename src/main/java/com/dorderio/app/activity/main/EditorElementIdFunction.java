/*
 * Extracts an element's id. invoke casts its argument to EditorElement and returns getId, so a
 * null argument throws NullPointerException.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class EditorElementIdFunction implements Function1 {
    public EditorElementIdFunction() {
    }

    public EditorElementIdFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return ((EditorElement) it).getId();
    }
}
