package com.dorderio.app.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.app.widget.CreatePicker
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.dorderio.app.Dorderio
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class DesktopFeaturesTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun desktopFeaturesScreenShowsAndGotItCloses() {
        // Started the way the Team screen does for "Add seats".
        val intent = Intent(RuntimeEnvironment.getApplication(), DesktopFeaturesActivity::class.java)
            .putExtra("argReason", "Add seats")
        val activity = Robolectric.buildActivity(DesktopFeaturesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The desktop features screen is the one shown, with its domain button and "got it" button.
        val fragments = (activity as FragmentActivity).supportFragmentManager.fragments
        assertTrue(fragments.any { it is DesktopFeatures && it.isVisible })
        assertTrue(activity.findViewById<View>(R.id.bDomain).isShown)

        // "Got it" closes the screen.
        activity.findViewById<View>(R.id.bGotIt).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun createTemplateFromMyProjectsShowsTheDesktopFeatures() {
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp(email = "jobs-desktop@example.com")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.PROJECTS.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()

        // My projects' "+" in the top bar offers every create flow; "Create template (Desktop)" opens the desktop features.
        // The app offers the flow only there (the "+" button's picker gives the business card app Templates and Digital
        // card), and MainActivity.menuId puts that "+" in the top bar only when the config turns credits on, which the
        // stand-in's config does not: the test selects the item as a tap on it would.
        shadowOf(main).clickMenuItem(R.id.add)
        idle()
        val list = main.allFragments().filterIsInstance<CreatePicker>().single().requireView().findViewById<RecyclerView>(R.id.rv)
        val cell = (0 until list.childCount).map { list.getChildAt(it) }
            .single { cell -> cell.texts().any { it.startsWith(main.getString(R.string.create_template)) } }
        assertTrue("the cell lies in the picker's list", cell.isShown && cell.top >= 0 && cell.bottom <= list.height)
        cell.performClick()
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(DesktopFeaturesActivity::class.java.name, started.component?.className)

        // The screen says what it is about, its button has its word, and the seats box is only for admins.
        val screen = Robolectric.buildActivity(DesktopFeaturesActivity::class.java, started).setup().get()
        idle()
        val texts = screen.visibleTexts()
        assertTrue(texts.toString(), main.getString(R.string.check_out_our_desktop_version) in texts)
        assertEquals(main.getString(R.string.got_it), screen.findViewById<TextView>(R.id.bGotIt).text.toString())
        assertFalse(screen.findViewById<View>(R.id.llManageSeats).isShown)
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
