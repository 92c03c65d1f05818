package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import org.json.JSONObject

/**
 * An email sign-in answered with [response]: the session it carries is stored and the account's
 * details are loaded. Throws when the details could not be loaded, so the caller rolls the
 * half-made session back; the caller then enters the app (SignIn.fetchCompaniesAndProceed), which
 * closes the sign-in screens once the next one is open or the result handed back.
 */
suspend fun Context.proceedAfterSignIn(response: JSONObject?, password: String?, finishSignIn: Boolean) {
    handleSignInResponse(response, password.orEmpty(), newUser = false, social = false, languageCode = null, countryCode = null)
    val details = Dorderio.userRepository.fetchUserDetails(password = password)
    if (details !is UserDetailsResponse.Success)
        throw IllegalStateException("The signed-in user's details could not be loaded")
}
