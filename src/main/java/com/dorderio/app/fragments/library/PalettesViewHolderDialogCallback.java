/*
 * Kotlin one-argument function that casts its argument to DialogInterface, passes it to
 * PalettesViewHolderClicksKt.onDialogDismissed, and then returns Unit.INSTANCE.
 */
package com.dorderio.app.fragments.library;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class PalettesViewHolderDialogCallback implements Function1 { public PalettesViewHolderDialogCallback() {} @Override public final Object invoke(Object obj) { PalettesViewHolderClicksKt.onDialogDismissed((DialogInterface) obj); return kotlin.Unit.INSTANCE; } public PalettesViewHolderDialogCallback(int i) {} }
