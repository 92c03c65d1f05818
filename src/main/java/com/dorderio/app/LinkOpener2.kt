/*
 * Callback that opens a link string in WebContainerActivity as the "text" extra, using the
 * TextView's context.
 */
package com.dorderio.app

import android.widget.TextView
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.core.util.intentFor

class LinkOpener2(private val view: TextView) : (String) -> Unit {
    override fun invoke(link: String) {
        view.context?.run {
            startActivity(
                intentFor<WebContainerActivity>("text" to link)
            )
        }
    }
}
