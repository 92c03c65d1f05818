/*
 * Kotlin one-argument function that casts its argument to DialogInterface, does nothing further
 * with it, and always returns Unit.INSTANCE.
 */
package com.dorderio.app.fragments.library;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissCallback implements Function1 { public DialogDismissCallback() {} @Override public final Object invoke(Object obj) { DialogInterface it = (DialogInterface) obj; return Unit.INSTANCE; } public DialogDismissCallback(int i) {} }
