/*
 * Kotlin one-argument function that casts its argument to EditorElement and returns the value of
 * Layers.getElementLabel for it.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function1;

public final class LayersEditorElementCallback implements Function1 { public LayersEditorElementCallback() {} @Override public final Object invoke(Object obj) { return Layers.getElementLabel((EditorElement) obj); } public LayersEditorElementCallback(int i) {} }
