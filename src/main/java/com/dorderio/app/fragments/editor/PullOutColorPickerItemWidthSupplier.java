package com.dorderio.app.fragments.editor;

/**
 * No-argument supplier; the value is read on every invoke, not cached.
 */
public final class PullOutColorPickerItemWidthSupplier implements yb.a_2 { public PullOutColorPickerItemWidthSupplier() {} @Override public final Object invoke() { return PullOutColorPicker.getCircleItemWidth(); } public PullOutColorPickerItemWidthSupplier(int i) {} }
