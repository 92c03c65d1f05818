package com.dorderio.app.activity.main

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.createIntent

// Opens a clicked link of the text view in the web container screen
class LinkTextClickHandler(private val view: TextView) : (String) -> Unit {

    fun openLink(link: String) {
        val context = view.context
        // Without a context no activity can be started, so the click is silently ignored.
        if (context != null) {
            // The link is passed under the "text" extra of the intent.
            context.startActivity(createIntent(context, WebContainerActivity::class.java, "text" to link))
        }
    }

    /**
     * Lets this handler be passed wherever a (String) -> Unit click callback is expected.
     */
    override fun invoke(link: String) {
        openLink(link)
    }
}
