/*
 * Suspends for 100 milliseconds, then calls showKeyboard on the given field, so the keyboard
 * request comes only after a short pause.
 */
package com.dorderio.app.activity.main

import android.widget.EditText

import com.dorderio.app.utilities.showKeyboard

import kotlinx.coroutines.delay

internal suspend fun RegisterValidatedActivity.showKeyboardAfterLayout(v: EditText) {
    delay(100)
    showKeyboard(v)
}
