package com.dorderio.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.Home
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.HomeSectionType
import com.dorderio.core.view.ArrayAdapterSearchView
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 7: the Home tab (the home screen of template rows beside the Create tab) opens from the main screen. */
@RunWith(RobolectricTestRunner::class)
class CreateHomeTest {

    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
        // The device is online (Home refreshes its sections only then).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        TestBackend.serveStaticHost()
    }

    @After
    fun tearDown() {
        TestBackend.stop()
    }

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

        // Its template rows are the stand-in's collections, each once, and Home's refresh holds each row's templates
        // as the stand-in serves them for that collection.
        settle(30)
        val campaigns = TestBackend.call("GET", "brand/companies/dorderio/campaigns").getJSONArray("items")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val rows = home.items.filter { it.type == HomeSectionType.TEMPLATES }
        assertEquals(campaigns.map { it.getString("name") }.sorted(), rows.map { it.label.orEmpty() }.sorted())
        for (row in rows) {
            val served = TestBackend.call("GET", "brand/companies/dorderio/campaigns/${row.campaignId}/templates").getJSONArray("items")
            val held = Cache.formatsByKey.filterKeys { it.endsWith("_${row.campaignIdString}_ALL_FORMATS") }.values.single()
            assertTrue(served.length() > 0)
            assertEquals((0 until served.length()).map { served.getJSONObject(it).getString("name") }, held.map { (it as DesignTemplate).name })
        }

        // Home's list lays all its rows out (each row's views found in its layout), and each template row shows its title.
        home.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 20_000) }
        val shown = "children=${home.recyclerView.childCount} count=${home.recyclerView.adapter?.itemCount} texts=${main.visibleTexts()}"
        assertTrue(shown, home.recyclerView.childCount == home.items.size)
        assertTrue(shown, rows.map { it.label.orEmpty() }.all { it in main.visibleTexts() })
    }

    @Test
    fun theCreateTabSuggestsTheUsersFormatsForTypedText() {
        SignedInUser.signUp(email = "jobs-g6s@example.com")
        val intent = DrawerItem.CREATE.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(30)
        assertEquals(Screen.CREATE, (main.currentScreen() as Create).screen)

        // Text typed into the search field brings the Create tab's suggestions: the user's formats, each once; for a
        // signed-in user who is not shown all formats, searching all templates is not among them.
        main.searchView!!.setQuery("flyer", false)
        val suggestions = (main.searchView as ArrayAdapterSearchView).adapter!!.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        assertEquals(listOf("Flyers", "Flyer (Flyers)"), suggestions)
    }
}
