/*
 * Kotlin one-argument function that casts its argument to DialogInterface and returns what
 * PageOrder.onDialogDismissed returns for it.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class PageOrderDialogCallback implements Function1 { public PageOrderDialogCallback() {} @Override public final Object invoke(Object obj) { return PageOrder.onDialogDismissed((DialogInterface) obj); } public PageOrderDialogCallback(int i) {} }
