/*
 * Kotlin no-argument function that returns whatever PullOutColorPicker.requestColorsAction
 * returns, evaluated anew on each call.
 */
package com.dorderio.app.fragments.editor;

public final class PullOutColorPickerSupplier2 implements kotlin.jvm.functions.Function0 { public PullOutColorPickerSupplier2() {} @Override public final Object invoke() { return PullOutColorPicker.requestColorsAction(); } public PullOutColorPickerSupplier2(int i) {} }
