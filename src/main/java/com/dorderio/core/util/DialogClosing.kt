@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.content.DialogInterface

/*
 * Part of the HelpersKt facade that Java callers use (HelpersKt.dismissDialog, HelpersKt.closeDialog).
 * Every other file that adds to HelpersKt must carry the same two annotations.
 */

/** Dismisses the dialog if it is still showing, ignoring a window that is already gone. */
fun DialogInterface.dismissDialog() = dismissSafely()

@JvmName("dismissDialogOf")
fun dismissDialog(dialog: DialogInterface?) = dismissSafely(dialog)

fun DialogInterface.closeDialog() = dismissSafely()
