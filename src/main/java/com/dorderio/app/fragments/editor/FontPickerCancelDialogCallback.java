/*
 * Adapts a Kotlin one-argument function to FontPicker.noOpDialogCancelBridge: it casts the
 * argument to DialogInterface and returns whatever that call returns.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class FontPickerCancelDialogCallback implements Function1 { public FontPickerCancelDialogCallback() {} @Override public final Object invoke(Object obj) { return FontPicker.noOpDialogCancelBridge((DialogInterface) obj); } public FontPickerCancelDialogCallback(int i) {} }
