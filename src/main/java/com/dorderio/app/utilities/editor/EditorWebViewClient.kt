package com.dorderio.app.utilities.editor

import android.os.Build
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.core.base.findActivity
import com.dorderio.core.util.warn

/**
 * Recycles the editor WebView when its render process is gone and prepares a new one, at most once;
 * later losses are not recovered from.
 */
open class EditorWebViewClient : WebViewClient() {
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The Activity is looked up before recycling, because the view's parent may no longer be
        // reachable afterwards.
        val activity = (view.parent as? View)?.context?.findActivity() ?: view.context
        EditorWebViewer.recycle(view)

        // Returning false after a second loss lets the system kill the app, instead of looping
        // through repeated recreation.
        return if (recreated) {
            warn("EditorWebViewer rendering process crashed due to internal errors, giving up")
            false
        } else {
            warn("EditorWebViewer rendering process ${
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) "was killed to reclaim memory"
                else "crashed due to internal errors"
            }, recreating...")

            EditorWebViewer.prepare(activity!!)
            recreated = true
            
            true
        }
    }

    companion object {
        /**
         * This flag lives in the companion object, so it is shared by all client instances and
         * survives the new clients that a recovery creates.
         */
        var recreated: Boolean = false
    }
}
