package com.dorderio.app.utilities

import android.content.Context

/**
 * Saves the answers of an onboarding step on the user's account, then runs [andDo]; [onError]
 * handles a failure and returns whether it did.
 */
fun Context.launchWithResult(vararg details: Pair<String, Any?>, onError: DetailsFailureHandler? = null, andDo: (() -> Unit)? = null) =
    submitUserDetails(*details, onError = onError, andDo = andDo)
