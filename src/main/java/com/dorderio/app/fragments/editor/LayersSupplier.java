/*
 * Kotlin no-argument function that returns the result of Layers.getItems on each call.
 */
package com.dorderio.app.fragments.editor;

public final class LayersSupplier implements kotlin.jvm.functions.Function0 { public LayersSupplier() {} @Override public final Object invoke() { return Layers.getItems(); } public LayersSupplier(int i) {} }
