package com.dorderio.app.jobs

import android.widget.EditText
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.UpdateWorkspaceActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.setActiveCompanyId
import com.dorderio.businesscards.R
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The workspace name screen, which the main screen opens for a workspace that still has to be named. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceNameTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun anEmptyWorkspaceNameIsAskedForAndANewNameGivesTheAddress() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-ws@example.com")
        // Test setup: the user's workspace may still be renamed (its metadata's can_rename), and is the active one.
        val workspace = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Dana's Studio")
            .put("metadata", JSONObject().put("can_rename", true)))).getLong("id")
        val app = RuntimeEnvironment.getApplication()
        runBlocking { Dorderio.repository.fetchCompanies(); app.setActiveCompanyId(workspace) }

        // The main screen opens the workspace name screen for it.
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.HOME.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(UpdateWorkspaceActivity::class.java.name, started.component?.className)
        val screen = Robolectric.buildActivity(UpdateWorkspaceActivity::class.java, started).setup().get()
        idle()

        // Submitting without a name asks for one.
        screen.findViewById<EditText>(R.id.etWorkspaceName).setText("")
        screen.findViewById<android.view.View>(R.id.bSubmit).performClick()
        idle()
        assertEquals(screen.getString(R.string.please_enter_a_name), screen.findViewById<EditText>(R.id.etWorkspaceName).error?.toString())

        // A new name gives the workspace the address the screen derives from it, which the workspace keeps.
        screen.findViewById<EditText>(R.id.etWorkspaceName).setText("Harbor Lights Bakery")
        assertEquals("harbor-lights-bakery", screen.findViewById<EditText>(R.id.etWorkspaceUrl).text.toString())
        screen.findViewById<android.view.View>(R.id.bSubmit).performClick()
        idle()
        assertEquals("harbor-lights-bakery", currentCompany()?.domain)

        // A new start of the app goes on to the main screen, which no longer asks for a name.
        generateSequence { shadowOf(main).nextStartedActivity }.count()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val startedAgain = generateSequence { shadowOf(again).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(startedAgain.toString(), UpdateWorkspaceActivity::class.java.name in startedAgain)
    }
}
