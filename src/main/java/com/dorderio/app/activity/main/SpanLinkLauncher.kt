/*
 * Launches a lifecycleScope coroutine that opens the PDF tool for a link through the clicked
 * view's context, and does nothing when that context is null.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.showPdfTool
import kotlinx.coroutines.launch

fun NotificationsActivity.launchLinkClick(view: View, linkUrl: String) {
    lifecycleScope.launch {
        view.launchSpanLink(linkUrl)
    }
}

internal suspend fun View.launchSpanLink(linkUrl: String) {
    context?.showPdfTool(linkUrl)
}
