/*
 * Maps an EditorElement to the result of DesignEditorActivity.elementTitle, so that call can serve
 * wherever a Kotlin function from element to value is expected.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class DesignEditorElementFunction implements Function1 {
    public DesignEditorElementFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.elementTitle((EditorElement) obj);
    }

    public DesignEditorElementFunction(int i) {
    }
}
