/*
 * Kotlin no-argument function that returns the value of PullOutColorPicker.getCircleItemWidth each
 * time it is invoked.
 */
package com.dorderio.app.fragments.editor;

public final class PullOutColorPickerItemWidthSupplier implements kotlin.jvm.functions.Function0 { public PullOutColorPickerItemWidthSupplier() {} @Override public final Object invoke() { return PullOutColorPicker.getCircleItemWidth(); } public PullOutColorPickerItemWidthSupplier(int i) {} }
