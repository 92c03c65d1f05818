package com.dorderio.app.utilities

import com.dorderio.core.base.getBool

/**
 * Called when the user's own project list shows projects; reports the first project once, that is
 * while "prefsKeyHasCreatedABook" is not set yet (the caller sets it afterwards).
 */
fun onFirstProjectCreated() {
    if (!userPrefs.getBool("prefsKeyHasCreatedABook"))
        Analytics.track("First Project Created")
}
