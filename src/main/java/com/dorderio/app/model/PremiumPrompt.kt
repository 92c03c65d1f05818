package com.dorderio.app.model

import com.dorderio.app.utilities.usagePrefs

/** The prompt to go premium (the upgrade screen), as far as the account's usage record keeps it. */
object PremiumPrompt {

    private const val PREFS_KEY_DISMISSED_AT = "prefsKeyPremiumPromptDismissedAt"

    /** Records that the user closed the prompt without buying, and when. */
    fun markDismissed() {
        usagePrefs().edit().putLong(PREFS_KEY_DISMISSED_AT, System.currentTimeMillis()).apply()
    }
}
