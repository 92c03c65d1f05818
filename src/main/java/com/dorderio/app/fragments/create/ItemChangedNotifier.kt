/*
 * An extension on TemplatePlaceholderFiller that drops matching urls from placeholderUrls when
 * scrolling is requested, then posts a bus event carrying the item.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.TemplatePlaceholder

internal class ItemChangedNotifier(private val item: TemplatePlaceholder, private val url: String?, private val thumbUrl: String?) {
    suspend fun TemplatePlaceholderFiller.invoke(scrollToPage: Boolean) {
        // Removal needs both scrollToPage and an exact match of value to url and extra to
        // thumbUrl; nulls match only nulls.
        if (scrollToPage && item.matchesUrls(url, thumbUrl)) {
            url?.let { placeholderUrls.remove(it) }
            thumbUrl?.let { placeholderUrls.remove(it) }
        }

        // count is 0 when parentHost is null.
        BusEvent("cmdAiLogoManualUpdate", count = parentHost?.hashCode() ?: 0, data = item).post()
    }
}
