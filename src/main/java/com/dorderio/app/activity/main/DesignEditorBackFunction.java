/*
 * Adapts DesignEditorActivity.onEditTextBack to a Kotlin one-argument function, so code expecting
 * a Function1 can trigger the editor's back handling for an EditTextWithOnBack.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.widget.EditTextWithOnBack;

import kotlin.jvm.functions.Function1;

public final class DesignEditorBackFunction implements Function1 {
    public DesignEditorBackFunction() {}

    @Override
    public final Object invoke(Object editText) {
        return DesignEditorActivity.onEditTextBack((EditTextWithOnBack) editText);
    }

    public DesignEditorBackFunction(int i) {}
}
