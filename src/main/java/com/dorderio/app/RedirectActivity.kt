package com.dorderio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.launch

/**
 * The entry for links, notifications and shortcuts. A deep link (the intent's data) either
 * unlocks a feature ("unlock" query), opens a design of the web app (a path ending in
 * "design(s)/{id}") or, when the app cannot show it, opens in the browser. Notifications and
 * shortcuts carry a [RedirectTarget] ordinal as the "index" extra and its argument as "item".
 * The activity shows no screen of its own and finishes once it has passed the request on.
 */
class RedirectActivity : ToolbarActivity() {

    companion object {
        /** Opens [url] in a browser rather than in this app, then finishes [activity]. */
        @JvmStatic
        fun redirectToWeb(activity: Activity, url: String) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The selector sends the link to a browser even when this app handles such links.
            val inBrowser = Intent(view).apply {
                selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            }
            try {
                activity.startActivity(inBrowser)
            } catch (e: ActivityNotFoundException) {
                try {
                    activity.startActivity(view)
                } catch (e: ActivityNotFoundException) {
                    // No app can open the link; the request ends here.
                }
            }
            activity.finish()
        }
    }

    /** Whether the activity can still show something. */
    fun isReady(): Boolean = !isFinishing && !isDestroyed

    /** Dismisses the progress dialog; false when none was showing any more. */
    fun dismissProgress(): Boolean = hideProgress()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Recreation after a configuration change must not repeat the redirect; a design that was still loading
        // behind the progress dialog lost its request with the old instance, so it loads again.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("loading"))
            return

        val uri = intent?.data
        if (uri != null)
            redirectLink(uri)
        else
            redirectTarget()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("loading", progressDialog?.isShowing == true)
    }

    private fun redirectLink(uri: Uri) {
        val unlock = uri.getQueryParameter("unlock")
        val segments = uri.pathSegments
        val designIndex = segments.indexOfLast { it == "design" || it == "designs" }
        val projectId = segments.getOrNull(designIndex + 1)?.takeIf { designIndex >= 0 }

        when {
            unlock != null || uri.getQueryParameter("scheme") != null ->
                lifecycleScope.launch { redirectGeneric(uri, lazy { unlock ?: "" }) }

            projectId != null -> {
                showProgress(R.string.loading)
                // Closing the progress dialog cancels the request.
                progressDialog?.setOnDismissListener { finish() }
                lifecycleScope.launch { redirectToEditor(projectId, uri) }
            }

            else -> redirectToWeb(this, uri.toString())
        }
    }

    private fun redirectTarget() {
        val target = RedirectTarget.entries.getOrNull(intent.getIntExtra("index", -1))
        val item = intent.getStringExtra("item") ?: intent.getStringExtra("argProject")

        if (target != null)
            target.execute(this, item)
        else
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))

        finish()
    }
}
