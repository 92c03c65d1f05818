package com.dorderio.app.utilities

import android.widget.TextView
import com.dorderio.businesscards.R

/** Labels a banner's action button for a feature that comes with an upgrade. */
fun setupActionView(actionView: TextView?) {
    actionView?.setText(R.string.upgrade)
}
