package com.dorderio.app.jobs

import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Project
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 20: the drawer's "My projects" opens the user's projects, listing the designs the server holds for them. */
@RunWith(RobolectricTestRunner::class)
class MyProjectsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun myProjectsListsTheUsersDesigns() {
        val session = SignedInUser.signUp(email = "jobs-g6@example.com")

        // Test setup: two designs of the user's on the backend stand-in.
        for (name in listOf("Spring flyer", "Summer poster"))
            SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
                JSONObject().put("name", name).put("custom_format", JSONObject().put("width", 800).put("height", 600)))

        // The main screen asked for the "My projects" drawer item, as the app's own DrawerItem.intent() asks for one.
        val intent = DrawerItem.PROJECTS.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The screen shown is the user's projects, filled with their designs from the server.
        val projects = main.currentScreen() as UserProjects
        assertEquals(setOf("Spring flyer", "Summer poster"), projects.items.filterIsInstance<Project>().map { it.name }.toSet())
    }
}
