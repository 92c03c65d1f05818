package com.dorderio.app.jobs

import android.content.Intent
import android.widget.EditText
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.network.refreshUserData
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.isEmailVerified
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @After
    fun tearDown() = TestBackend.stop()

    /** Job 35: the user changes the profile's name and saves; the server keeps it and the screen closes. */
    @Test
    fun editedNameIsSavedOnTheServer() {
        TestBackend.start()
        val session = SignedInUser.signUp(firstName = "Dana")
        val app = RuntimeEnvironment.getApplication()
        // As the settings screen starts it
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup().get()
        settle()

        activity.findViewById<EditText>(R.id.etFirstName).setText("Robin")
        activity.findViewById<EditText>(R.id.etLastName).setText("Hale")
        activity.findViewById<android.view.View>(R.id.bSave).performClick()
        settle()

        assertTrue("the screen closes after saving", activity.isFinishing)
        // The account's details as the server now has them
        val connection = URL(BackendServer.baseUrl() + "business/users/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        val details = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("details").toString()
        assertTrue(details, details.contains("\"Robin\"") && details.contains("\"Hale\""))
    }

    /** The app refreshes the account's details (as after a plan change); the user keeps their id and their own settings. */
    @Test
    fun refreshedDetailsKeepTheUsersOwnSettings() {
        TestBackend.start()
        // Sign-in marks the new account in the user's own settings
        val session = SignedInUser.signUp()
        val refreshed = runBlocking { RuntimeEnvironment.getApplication().refreshUserData("update roles") }
        assertTrue("refresh: $refreshed", refreshed is UserDetailsResponse.Success)
        assertEquals(session.getString("user_id"), currentUserId())
        assertTrue("the new account is still marked new", userPreferences().getBoolean("prefsKeyNew", false))
    }

    /** A details load as the app's screens start it reads the account itself: an e-mail validated since sign-up counts as verified. */
    @Test
    fun emailValidatedSinceSignUpIsVerifiedAfterTheDetailsLoad() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-p3@example.com")
        // Test setup: the user validates the e-mail with the code the server mails
        SignedInUser.call("POST", "api/email/send-validation-code", JSONObject().put("email", "jobs-p3@example.com"))
        val code = BackendServer.mailsTo("jobs-p3@example.com").last()
        SignedInUser.call("POST", "api/email/validate", JSONObject().put("email", "jobs-p3@example.com").put("code", code))

        val details = runBlocking { Dorderio.userRepository.fetchUserDetails() }
        assertTrue("details: $details", details is UserDetailsResponse.Success)
        assertTrue(isEmailVerified)
    }

    /** A refresh the server refuses because it ended the session signs in again with the stored password and goes through. */
    @Test
    fun endedSessionIsRenewed() {
        TestBackend.start()
        SignedInUser.signUp()
        // The session as the app's email sign-in keeps it (token and hash, no JWT), no longer taken by the server
        getDefault().edit().remove("prefsKeyJwtToken").putString("user_token", "ended-session").commit()
        val refreshed = runBlocking { RuntimeEnvironment.getApplication().refreshUserData("update roles") }
        assertTrue("refresh: $refreshed", refreshed is UserDetailsResponse.Success)
    }
}
