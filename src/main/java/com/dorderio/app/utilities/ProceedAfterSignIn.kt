package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.scheduleTask
import org.json.JSONObject

/**
 * An email sign-in answered with [response]: the session it carries is stored and the account's
 * details are loaded; with [finishSignIn] the sign-in screens close afterwards. Throws when the
 * details could not be loaded, so the caller rolls the half-made session back.
 */
suspend fun Context.proceedAfterSignIn(response: JSONObject?, password: String?, finishSignIn: Boolean) {
    handleSignInResponse(response, password.orEmpty(), newUser = false, social = false, languageCode = null, countryCode = null)
    val details = Dorderio.userRepository.fetchUserDetails(password = password)
    if (details !is UserDetailsResponse.Success)
        throw IllegalStateException("The signed-in user's details could not be loaded")
    if (finishSignIn)
        scheduleTask("cmdCloseSignInActivities")
}
