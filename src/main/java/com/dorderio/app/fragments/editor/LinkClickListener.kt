/*
 * Opens tapped link URLs in WebContainerActivity, started from the TextView's context with the URL
 * passed under the "text" extra. When the context is null, nothing is started. Calling the
 * instance as a function does the same as openUrl.
 */
package com.dorderio.app.fragments.editor

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.newIntent

class LinkClickListener(val view: TextView) : (String) -> Unit {

    fun openUrl(url: String) {
        view.context?.run {
            startActivity(
                newIntent<WebContainerActivity>(
                    "text" to url
                )
            )
        }
    }

    override fun invoke(url: String) = openUrl(url)
}
