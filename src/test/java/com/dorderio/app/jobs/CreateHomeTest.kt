package com.dorderio.app.jobs

import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.create.Home
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 7: the Home tab (the home screen of template rows beside the Create tab) opens from the main screen. */
@RunWith(RobolectricTestRunner::class)
class CreateHomeTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun theHomeTabShowsTheHomeScreen() {
        SignedInUser.signUp(email = "jobs-g6@example.com")

        // The main screen asked for the Home tab, as the app's own DrawerItem.intent() asks for one.
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The Home screen is shown, its list of rows set up for the template sections.
        val home = main.currentScreen() as Home
        assertEquals(Screen.HOME, home.screen)
        assertTrue(home.isAdded && home.recyclerView.adapter != null)
        assertFalse(main.isFinishing)
    }
}
