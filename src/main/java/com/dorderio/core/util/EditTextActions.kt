@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.widget.EditText

/*
 * Helpers that Java callbacks call through the HelpersKt facade.
 */

/** The text typed into [editText]. */
fun readEditText(editText: EditText): String = editText.text?.toString() ?: ""

/** Runs [action]. */
fun runAction(action: () -> Unit) = action()
