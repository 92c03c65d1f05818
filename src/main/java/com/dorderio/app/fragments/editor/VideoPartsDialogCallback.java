/*
 * Kotlin one-argument function that casts its argument to DialogInterface and returns what
 * VideoParts.ignoreDialogFor returns for it.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class VideoPartsDialogCallback implements Function1 { public VideoPartsDialogCallback() {} @Override public final Object invoke(Object obj) { return VideoParts.ignoreDialogFor((DialogInterface) obj); } public VideoPartsDialogCallback(int i) {} }
