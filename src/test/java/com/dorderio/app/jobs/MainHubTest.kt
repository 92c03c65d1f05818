package com.dorderio.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.widget.WhatsNewInRelease
import com.dorderio.businesscards.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Job 6: a signed-in user passes the landing screen into the home hub, which shows its tabs and the user's drawer header. */
@RunWith(RobolectricTestRunner::class)
class MainHubTest {
    @Before
    fun setUp() {
        // Android's start-up provider would initialise WorkManager; the host manifest declares none.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
        // The device is online (the Create tab loads its formats only then).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        TestBackend.serveStaticHost()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun signedInUserEntersTheHomeHub() {
        SignedInUser.signUp(email = "jobs-b@example.com", firstName = "Dana")

        // The landing screen lets a signed-in user pass straight on to the main screen.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)

        // The bottom tabs are shown, each in reach at the start, and the drawer header names the signed-in user with the details the server holds.
        assertTrue(main.bottomNavigation.isShown)
        assertTrue(main.bottomNavigation.itemsCount > 1)
        for (tab in (0 until main.bottomNavigation.itemsCount).map { main.bottomNavigation.getViewAtPosition(it)!! })
            assertTrue("the tab ${tab.contentDescription} ${tab.width}x${tab.height} is out of reach", main.canReach(tab))
        val header = main.drawerHeader()
        assertEquals("Dana", header.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("jobs-b@example.com", header.findViewById<TextView>(R.id.tvEmail).text.toString())

        // The drawer lists the sections this cards app offers: the digital card, not the home of the design apps.
        val drawer = main.navigationView.menu
        assertTrue(drawer.findItem(R.id.digital_cards).isVisible)
        assertFalse(drawer.findItem(R.id.home).isVisible)

        // The first tap on the bar's Create new opens the Create tab and no other screen, also once the tab's refresh
        // of its formats has been answered; after My projects, Create new again opens it and no other screen: the app
        // starts none without a tap.
        main.tapTab(R.string.create_new)
        assertEquals(Screen.CREATE, main.currentScreen()?.screen)
        assertEquals(listOf<String?>(), main.startedScreens())
        main.tapTab(R.string.my_projects)
        main.tapTab(R.string.create_new)
        assertEquals(Screen.CREATE, main.currentScreen()?.screen)
        assertEquals(listOf<String?>(), main.startedScreens())
        // A tap on its settings icon opens the format order.
        (main.currentScreen() as Create).tabLayout!!.getTabAt(0)!!.view.performClick()
        settle()
        assertEquals(FormatOrderActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun whatsNewGreetsAReturningUserAtTheMainScreensStart() {
        // An account of the user's on the server (test setup); on this device the user signs in to it from the landing screen.
        SignedInUser.account("jobs-b3@example.com", "secret-pass-1", "Dana")
        logInFromTheLandingScreen("jobs-b3@example.com", "secret-pass-1")

        // The app started again lets the signed-in user pass on to the main screen, which opens what's new at its start,
        // over its first screen.
        val start = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        settle()
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<WhatsNewInRelease>().singleOrNull()
        assertTrue("what's new: ${main.allFragments()}", sheet != null && sheet.dialog!!.isShowing)
        val view = sheet!!.requireView()

        // Its intro's card shows the user's name; its buttons say Close and Try now, and Close closes it.
        assertEquals("Dana", view.findViewById<TextView>(R.id.tvCardHeader).text.toString())
        assertEquals("Dana", view.findViewById<TextView>(R.id.tvCardTitle).text.toString())
        assertEquals("Try now", view.findViewById<TextView>(R.id.bTryNow).text.toString())
        val close = view.findViewById<TextView>(R.id.bClose)
        assertEquals("Close", close.text.toString())
        close.performClick()
        settle(5)
        assertFalse(sheet.isAdded)
    }

    /**
     * Taps the bottom bar's tab titled [title] inside the window, then runs the main looper as a device's runs: the screen's first frames
     * at once (the shown tab's pager is set up), then for 3 s with the clock going on with the real time, each answer
     * from the network handled as it comes (the Create tab's refreshes of its formats are answered in that time).
     */
    private fun MainActivity.tapTab(title: Int) {
        val tab = ArrayList<View>().also { bottomNavigation.findViewsWithText(it, getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        assertTrue("the tab ${getString(title)} ${tab.width}x${tab.height} is out of reach", canReach(tab))
        tab.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val start = System.nanoTime()
        var ran = 0L
        while (ran < 3000) {
            val now = (System.nanoTime() - start) / 1_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran))
            ran = now
        }
    }

    /** The screens started over [this] since the last look, by class name. */
    private fun MainActivity.startedScreens() = generateSequence { shadowOf(this).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun moreListsThePartnerApps() {
        SignedInUser.signUp(email = "jobs-b2@example.com")

        // The drawer's More opens the partner apps screen.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        settle()
        // The user opens the drawer and taps More.
        main.pickInDrawer(DrawerItem.MORE)
        val next = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == MoreAppsActivity::class.java.name }

        // It reads the partner apps from the config the stand-in serves and shows a page for each, Knowz first.
        mainScreen.pause().stop() // as Android stops the screen under the one it opened
        val moreScreen = Robolectric.buildActivity(MoreAppsActivity::class.java, next).setup()
        val more = moreScreen.get()
        settle()
        assertEquals(listOf("knowz", "fluer"), more.items.map { it.id })
        assertTrue(more.visibleTexts().toString(), "Knowz" in more.visibleTexts())

        // Back on the main screen (showing More's screen, not the cards), a tap on the bar's Digital card shows the
        // user's cards.
        @Suppress("DEPRECATION") more.onBackPressed()
        assertTrue(more.isFinishing)
        moreScreen.pause().stop().destroy()
        mainScreen.restart().start().resume()
        settle()
        assertTrue(main.currentScreen()?.screen != Screen.DIGITAL_CARDS)
        main.tapTab(R.string.digital_card)
        assertEquals(Screen.DIGITAL_CARDS, main.currentScreen()?.screen)
        assertTrue(main.currentScreen()!!.requireView().isShown)
    }
}
