package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.RegisterActivity
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.network.refreshUserData
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.isEmailVerified
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getDefault
import com.squareup.picasso.Picasso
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.BackendServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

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
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup()
        val activity = screen.get()
        settle()

        // A cleared first name is asked for
        activity.findViewById<EditText>(R.id.etFirstName).setText("")
        activity.findViewById<android.view.View>(R.id.bSave).performClick()
        assertEquals(activity.getString(R.string.please_enter_a_first_name), activity.findViewById<EditText>(R.id.etFirstName).error?.toString())

        activity.findViewById<EditText>(R.id.etFirstName).setText("Robin")
        activity.findViewById<EditText>(R.id.etLastName).setText("Hale")
        activity.findViewById<android.view.View>(R.id.bSave).performClick()
        settle()

        assertTrue("the screen closes after saving", activity.isFinishing)
        screen.pause().stop() // as Android stops the closed screen (so it no longer takes the app's events)
        // The account's details as the server now has them
        val connection = URL(BackendServer.baseUrl() + "business/users/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        val details = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("details").toString()
        assertTrue(details, details.contains("\"Robin\"") && details.contains("\"Hale\""))
    }

    /**
     * Job 35: after signing up, the drawer header's picture (a placeholder) opens the profile (with the user's name), whose picture
     * opens the photo picker; the picked photo is uploaded (to the uploads' bucket, played by the stand-in), kept with
     * the user's details and name, and the drawer shows it.
     */
    @Test
    fun aPickedPhotoBecomesTheProfilePicture() {
        startAppServices()
        TestBackend.start()
        TestBackend.serveUploadBucket()
        // The user signs up on the register screen that the landing screen's Continue opens for a new address
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle()
        landing.findViewById<EditText>(R.id.etEmail).setText("ana@example.com")
        landing.findViewById<View>(R.id.bContinue).performClick()
        settle()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, landing.started(RegisterActivity::class.java)).setup().get()
        settle()
        register.etName.setText("Ana Lopez")
        register.etPassword.setText("secret123")
        register.clickText("Create account")
        settle(40)
        val app = RuntimeEnvironment.getApplication()
        // The app's config (it holds the uploads' key) as the app fetches it at launch
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val main = Robolectric.buildActivity(MainActivity::class.java, register.started(MainActivity::class.java)).setup()
        settle()
        // Right after the sign-up, the drawer header names the user
        assertEquals("Ana Lopez", main.get().drawerHeader().findViewById<TextView>(R.id.tvName).text.toString())
        // The user, still without a photo, opens the drawer and taps the header's picture
        main.get().openDrawerByHamburger()
        val headerPicture = main.get().drawerHeader().findViewById<ViewGroup>(R.id.vgDrawerHeaderBackground).getChildAt(0)
        assertTrue("picture ${headerPicture.width}x${headerPicture.height}", main.get().canReach(headerPicture) && (headerPicture as ImageView).drawable != null)
        headerPicture.performClick()
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, main.get().started(EditProfileActivity::class.java)).setup().get()
        settle()
        // The profile shows the signed-in user's name
        assertEquals(listOf("Ana", "Lopez"), listOf(R.id.etFirstName, R.id.etLastName).map { profile.findViewById<EditText>(it).text.toString() })

        // The device's one photo, picked in the photo picker the profile's picture opens
        val file = File(app.cacheDir, "me.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DeviceMediaStore.photoPath = file.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        profile.findViewById<View>(R.id.ivProfilePicture).performClick()
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, profile.started(PhotoPickerActivity::class.java)).setup().get()
        picker.selectPage(Screen.DEVICE_PHOTO_PICKER, false)
        settleUntil { picker.allFragments().any { it is DevicePhotoPicker && it.items.isNotEmpty() } }
        val gallery = picker.allFragments().filterIsInstance<DevicePhotoPicker>().single()
        gallery.onItemClick(gallery.recyclerView, 0)

        // Uploaded and saved: the user's details hold the uploaded photo's address, and the screen closes
        settleUntil { profile.isFinishing }
        assertTrue("the screen closes after saving", profile.isFinishing)
        val picture = getDefault().getString("profile_picture", null).orEmpty()
        assertTrue(picture, picture.startsWith(AppConfig.uploadedFilesUrl() + "/"))
        val connection = URL(BackendServer.baseUrl() + "business/users/me").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + TestBackend.call("POST", "api/login",
            JSONObject().put("email", "ana@example.com").put("password", "secret123")).getString("token"))
        val details = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("details")
        val saved = (0 until details.length()).map { details.getJSONObject(it) }.filter { it.getString("type") == "profile_picture" }
        assertEquals(listOf(picture), saved.map { it.getString("content") })
        val names = (0 until details.length()).map { details.getJSONObject(it) }.filter { it.getString("type").endsWith("_name") }
        assertEquals(listOf("Ana", "Lopez"), names.map { it.getString("content") })

        // Back on the main screen, the drawer header loads the new picture
        Picasso.get().isLoggingEnabled = true
        main.pause().stop().restart().start().resume()
        settle()
        val requested = ShadowLog.getLogsForTag("Picasso").map { it.msg }.filter { "created" in it }
        assertTrue("Picasso requests: $requested", requested.any { picture in it })
    }

    /** The screen of [type] started so far (other screens, such as the session's offers, may have started too). */
    private fun Activity.started(type: Class<out Activity>): Intent {
        val started = generateSequence { shadowOf(this).nextStartedActivity }.toList()
        return started.lastOrNull { it.component?.className == type.name } ?: throw AssertionError("${type.simpleName} not started: $started")
    }

    private fun settleUntil(until: () -> Boolean) {
        for (i in 0 until 60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); if (until()) return; Thread.sleep(100) }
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
