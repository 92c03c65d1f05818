package com.dorderio.app.utilities

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.dorderio.core.util.showAlert

/** Shows [html] (already parsed) under [title] in an alert whose links can be tapped. */
fun Activity.showHtml(title: String, html: CharSequence) {
    showAlert(html, title).showAlert()
        ?.findViewById<TextView>(android.R.id.message)
        ?.movementMethod = LinkMovementMethod.getInstance()
}
