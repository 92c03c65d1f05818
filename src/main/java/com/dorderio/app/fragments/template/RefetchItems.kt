/*
 * Fetches items again, passing the refresh flag straight to fetchItems.
 */
package com.dorderio.app.fragments.template

internal fun GeneratedTemplates.refetchItems(refresh: Boolean) {
    fetchItems(refresh)
}
