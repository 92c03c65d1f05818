package com.dorderio.app.fragments

import com.dorderio.app.Dorderio

/**
 * Redraws the toolbar menu when notifications are unread, so the notifications badge shows their
 * count on this screen too.
 */
internal fun HomeTools.showBadgeIfNeeded() {
    if (Dorderio.unreadNotificationCount > 0)
        activity?.invalidateOptionsMenu()
}
