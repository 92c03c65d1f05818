package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.fragments.editor.OnlineSearchBox

/** Hides the search box's clear button, leaving nothing to clear. */
fun OnlineSearchBox.clearButton() {
    clearButton?.visibility = View.GONE
}
