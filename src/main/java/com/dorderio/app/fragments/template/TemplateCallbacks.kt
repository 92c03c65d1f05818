/*
 * Host contract: pending and selected ids, refresh, more-available check, refreshing indicator.
 */
package com.dorderio.app.fragments.template

interface TemplateCallbacks {
    var pendingId: Long?
    var selectedId: Long?

    fun onRefresh()
    fun hasMore(): Boolean
    fun setRefreshing(refreshing: Boolean)
}
