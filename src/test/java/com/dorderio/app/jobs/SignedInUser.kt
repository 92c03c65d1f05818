package com.dorderio.app.jobs

import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putValue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * A signed-in user for the jobs that need one: the account is created on the backend stand-in (test setup), then the
 * app stores its session the way its sign-in does and fetches the user's details through its repository.
 */
object SignedInUser {
    /** A request to the backend stand-in as the signed-in user, or the holder of [token] (test setup and checks); the answer's JSON text. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = prefs().getString("prefsKeyJwtToken", "")): String {
        val connection = URL(BackendServer.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return connection.inputStream.bufferedReader().readText()
    }

    /** An account made on the backend stand-in (test setup), not signed in on this device; the stand-in's answer. */
    fun account(email: String, password: String = "secret-pass-1", firstName: String = "Dana"): JSONObject {
        val connection = URL(BackendServer.baseUrl() + "api/signup").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject().put("email", email).put("password", password).put("first_name", firstName)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun signUp(email: String = "jobs-d@example.com", password: String = "secret-pass-1", firstName: String = "Dana"): JSONObject {
        val session = account(email, password, firstName)

        // The app's own handling of a sign-in answer stores the session and the user id; the token is stored as
        // SignIn.logInDirectly stores it for the detached auth API
        RuntimeEnvironment.getApplication().handleSignInResponse(session, password, newUser = true, social = false, languageCode = null, countryCode = null)
        prefs().putValue("prefsKeyJwtToken", session.getString("token"))
        prefs().putValue("user_email", email)
        val details = runBlocking { Dorderio.userRepository.fetchUserDetails(password = password, newUser = false) }
        assertTrue("user details: $details", details is UserDetailsResponse.Success)
        return session
    }
}
