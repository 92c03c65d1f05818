package com.dorderio.app.activity.main

import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.util.createIntent

/**
 * Any null in the chain, including an empty stored token or a null URL from emailPreferencesUrl,
 * ends in showError; the URL is passed under the "text" extra with request code 7002.
 */
internal suspend fun SettingsActivity.openEmailWebContainer() {
    // Shows an error when there is no stored token or no URL could be obtained for it
    getDefault().getString("email_token").takeIf { it.isNotEmpty() }
        ?.let { emailPreferencesUrl(it) }
        ?.let { url ->
            startActivityForResult(
                createIntent(
                    WebContainerActivity::class.java,
                    "text" to url
                ),
                7002
            )
        } ?: showError()
}
