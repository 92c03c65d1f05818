/*
 * One-argument Kotlin function that casts its argument to EditorElement and returns
 * SimpleEditor.elementIdOf for that element.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class SimpleEditorElementFilter implements Function1 {
    public SimpleEditorElementFilter() {}

    @Override
    public final Object invoke(Object obj) {
        return SimpleEditor.elementIdOf((EditorElement) obj);
    }

    public SimpleEditorElementFilter(int i) {}
}
