/*
 * Kotlin no-argument function that returns the value of PullOutColorPicker.getEditorBarSizePx each
 * time it is invoked.
 */
package com.dorderio.app.fragments.editor;

public final class PullOutColorPickerBarSizeSupplier implements kotlin.jvm.functions.Function0 { public PullOutColorPickerBarSizeSupplier() {} @Override public final Object invoke() { return PullOutColorPicker.getEditorBarSizePx(); } public PullOutColorPickerBarSizeSupplier(int i) {} }
