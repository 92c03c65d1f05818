/*
 * Requests the soft keyboard for the edit text; SHOW_IMPLICIT flags this as an implicit request
 * rather than an explicit user one.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.dorderio.core.util.inputMethodManager

internal fun showSoftInputForEditText(activity: Activity, editText: EditText) =
    inputMethodManager(activity).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
