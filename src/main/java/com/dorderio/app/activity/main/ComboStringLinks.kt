/*
 * Turns a notification row's URL into a clickable conversion title once fetchPdfConversion returns
 * data, and sends clicks through launchLinkClick.
 */
package com.dorderio.app.activity.main

import android.text.SpannableString
import android.view.View
import com.dorderio.app.utilities.conversionTitle
import com.dorderio.app.utilities.fetchPdfConversion

internal fun NotificationsActivity.handleLinkClick(e: String, v: View) {
    launchLinkClick(v, e)
}

internal suspend fun NotificationsActivity.bindComboString(
    linkUrl: String,
    position: Int,
    holder: NotificationsActivity.ViewHolder
) {
    val json = fetchPdfConversion(linkUrl, false)
    // Skips binding if nothing came back or the holder was rebound while the fetch was suspended.
    if (json == null || position != holder.bindingAdapterPosition) return

    val text = linkUrl.conversionTitle()
    val spannable = SpannableString(text)

    holder.addLinkSpan(spannable, text) { v ->
        handleLinkClick(linkUrl, v)
    }

    holder.notificationText.setText(spannable)
}
