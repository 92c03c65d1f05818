/*
 * Hands this settings screen to Session.invalidate as a suspending extension.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Session

internal suspend fun SettingsActivity.invalidateSession() {
    Session.invalidate(this)
}
