/*
 * Serves as a string callback that opens WebContainerActivity with the text passed as the "text"
 * extra. It does nothing when the TextView has no context.
 */
package com.dorderio.app.activity.main

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.intentOf

class LinkClickListener(private val textView: TextView) : (String) -> Unit {
    override fun invoke(text: String) = openLink(text)

    private fun openLink(text: String) {
        textView.context?.run {
            startActivity(
                intentOf<WebContainerActivity>(
                    "text" to text
                )
            )
        }
    }
}
