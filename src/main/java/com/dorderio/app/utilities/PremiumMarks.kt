package com.dorderio.app.utilities

import android.widget.TextView
import com.dorderio.businesscards.R
import com.dorderio.core.base.dp

/** Marks an option as one for premium users: the crown follows its text. */
fun TextView.markAsPremium() {
    setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.crown_circle, 0)
    compoundDrawablePadding = 4.dp
}
