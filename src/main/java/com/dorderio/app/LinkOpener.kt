/*
 * Given a link, starts WebContainerActivity with the link under the "text" extra.
 */
package com.dorderio.app

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.intentFor

// region Link opener
class LinkOpener(private val view: TextView) : (String) -> Unit {
    override fun invoke(link: String) {
        // A null context makes the call a no-op.
        view.context?.run {
            startActivity(
                intentFor<WebContainerActivity>("text" to link)
            )
        }
    }
}
// endregion
