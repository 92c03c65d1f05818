/*
 * Merges a page of template items into the pagination state, replacing the list on refresh and
 * appending to it otherwise, then reloads the data.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.SizeHolder
import com.dorderio.app.model.getPaginationData
import kotlin.jvm.internal.Ref

private suspend fun GeneratedTemplates.updateTemplates(refresh: Boolean, entries: Ref.IntRef, limit: Int, items: List<SizeHolder>) {
    val rps = getPaginationData()
    if (refresh) rps.itemCount = 0
    rps.itemCount += entries.element
    // A full page, such as 20 entries with a limit of 20, marks more pages as available, while 12
    // entries with a limit of 20 ends paging.
    rps.morePages = entries.element >= limit
    if (refresh) setItems(items) else addItemsWithoutNotify(items)
    reloadData()
}
