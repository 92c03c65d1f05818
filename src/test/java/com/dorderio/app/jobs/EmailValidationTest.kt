package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.tour.SetupEmailValidation
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer

@RunWith(RobolectricTestRunner::class)
class EmailValidationTest {
    @After
    fun tearDown() = TestBackend.stop()

    /** The user has the validation mail sent again, validates with it, and taps Done: the app finds the account validated. */
    @Test
    fun validatedEmailIsConfirmedByTheValidationDialog() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-v@example.com")
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle()
        // Opened as the team screen opens it for an account whose e-mail is not validated
        main.showDialogScreen(DialogScreen.SETUP_EMAIL_VALIDATION)
        settle()
        val validation = main.supportFragmentManager.fragments.filterIsInstance<SetupEmailValidation>().single()

        (validation.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The user follows the mail (its validation done on the stand-in, as the mail's link does)
        val code = BackendServer.mailsTo("jobs-v@example.com").last()
        SignedInUser.call("POST", "api/email/validate", JSONObject().put("email", "jobs-v@example.com").put("code", code))
        validation.closeButton.performClick()
        settle()

        assertEquals(app.getString(R.string.validation_success), ShadowToast.getTextOfLatestToast())
    }
}
