/*
 * Kotlin one-argument function that casts its argument to Integer and returns the result of
 * PullOutColorPicker.recentColorItem for that value.
 */
package com.dorderio.app.fragments.editor;

import kotlin.jvm.functions.Function1;

public final class PullOutColorPickerIntegerCallback implements Function1 { public PullOutColorPickerIntegerCallback() {} @Override public final Object invoke(Object obj) { return PullOutColorPicker.recentColorItem((Integer) obj); } public PullOutColorPickerIntegerCallback(int i) {} }
