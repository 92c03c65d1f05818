/*
 * One-argument Kotlin function that casts its argument to EditorElement and returns
 * SimpleEditor.isGroup for that element.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class SimpleEditorElementMapper implements Function1 {
    public SimpleEditorElementMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return SimpleEditor.isGroup((EditorElement) obj);
    }

    public SimpleEditorElementMapper(int i) {}
}
