/*
 * Kotlin no-argument function that returns the result of PullOutColorPicker.defaultStrokeWidthDp
 * on each invocation, without caching it.
 */
package com.dorderio.app.fragments.editor;

public final class PullOutColorPickerStrokeWidthSupplier implements kotlin.jvm.functions.Function0 { public PullOutColorPickerStrokeWidthSupplier() {} @Override public final Object invoke() { return PullOutColorPicker.defaultStrokeWidthDp(); } public PullOutColorPickerStrokeWidthSupplier(int i) {} }
