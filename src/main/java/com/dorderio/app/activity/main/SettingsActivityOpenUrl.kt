package com.dorderio.app.activity.main

import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf

internal suspend fun SettingsActivity.openEmailUrl() {
    showProgress(R.string.loading)

    // Without an e-mail token there is no URL, and the error is shown instead.
    val (token, email) = userRepository.getEmailToken()
    (if (token == null) null else emailPreferencesUrl(token, email)).let { url ->
        if (isAlive())
            // The activity is checked with isAlive() before starting or showing anything, because
            // the lookups above suspend.
            if (url != null)
                startActivity(intentOf(this, WebContainerActivity::class.java, *listOf("text" to url).toTypedArray()))
            else
                showError()
    }
}
