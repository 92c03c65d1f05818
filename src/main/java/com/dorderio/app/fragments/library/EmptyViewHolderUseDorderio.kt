/*
 * Configures the use-Dorderio button: an installed Dorderio app gets an add-video redirect for the
 * current company, otherwise the button is relabelled and opens the store listing.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.companyId
import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openInApp
import com.dorderio.businesscards.R
import com.dorderio.core.util.enumKey
import com.dorderio.core.util.setTextResource

/**
 * Appends the company id as a query parameter to the ADD_VIDEO key; nothing happens when the
 * fragment has no activity.
 */
fun BrandKitVideos.openAddVideo(v: View, app: App) {
    activity?.openInApp(app, enumKey(RedirectTarget.ADD_VIDEO) + "?company=${companyId()}")
}

/**
 * Sends the user to the store listing of the regular Dorderio app, whichever variant is missing.
 */
fun BrandKitVideos.openVideoEditingUpgrade(v: View) {
    activity?.openAppInStore(App.DORDERIO.packageName(), "video editing")
}

suspend fun BrandKitVideos.bindUseDorderio(bUseDorderio: TextView) {
    (when {
        // PRO is checked first, so it wins when both apps are installed.
        App.DORDERIO_PRO.isInstalled(this) -> App.DORDERIO_PRO
        App.DORDERIO.isInstalled(this) -> App.DORDERIO
        else -> null
    })?.let { app ->
        bUseDorderio.setOnClickListener { openAddVideo(it, app) }
    } ?: run {
        // The label changes only in this fallback branch.
        bUseDorderio.setTextResource(R.string.get_dorderio_for_free)
        bUseDorderio.setOnClickListener { openVideoEditingUpgrade(it) }
    }
}
