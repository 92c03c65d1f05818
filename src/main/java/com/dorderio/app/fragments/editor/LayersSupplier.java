package com.dorderio.app.fragments.editor;

/**
 * No-argument supplier; each invoke calls the target again.
 */
public final class LayersSupplier implements yb.a_2 { public LayersSupplier() {} @Override public final Object invoke() { return Layers.getItems(); } public LayersSupplier(int i) {} }
