/*
 * Kotlin one-argument function that casts its argument to DialogInterface and returns the result
 * of FontPicker.noOpDialogDismiss for it.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class FontPickerDialogCallback implements Function1 { public FontPickerDialogCallback() {} @Override public final Object invoke(Object obj) { return FontPicker.noOpDialogDismiss((DialogInterface) obj); } public FontPickerDialogCallback(int i) {} }
