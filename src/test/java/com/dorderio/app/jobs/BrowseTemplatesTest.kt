package com.dorderio.app.jobs

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.create.SearchableTemplates
import com.dorderio.app.fragments.create.Suggestions.NamedItem
import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.businesscards.R
import com.dorderio.core.base.gson
import com.dorderio.core.view.ArrayAdapterSearchView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Job 7: a picked format opens the template picker, which shows that format's templates from the server. */
@RunWith(RobolectricTestRunner::class)
class BrowseTemplatesTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun aFormatShowsItsTemplatesFromTheServer() {
        val session = SignedInUser.signUp(email = "jobs-b@example.com", firstName = "Dana")
        val app = RuntimeEnvironment.getApplication()

        // The format the user picks, as the server lists it.
        val request = URL(BackendServer.baseUrl() + "brand/companies/1/formats").openConnection() as HttpURLConnection
        request.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        val formats = JSONArray(request.inputStream.bufferedReader().readText())
        val flyer = (0 until formats.length()).map { formats.getJSONObject(it) }.first { it.getString("name") == "Flyer" }
        val format = gson.fromJson(flyer.toString(), LayoutFormat::class.java)

        // Picking it opens the template picker with the format, as the format selection screen does.
        val intent = Intent(app, PickTemplateActivity::class.java).putExtra("argLayoutFormat", format.formatToString())
        val picker = Robolectric.buildActivity(PickTemplateActivity::class.java, intent).setup().get()
        idle()

        // The picker shows the format's templates grid, filled with the server's flyer templates.
        val grid = picker.supportFragmentManager.fragments.single() as Templates
        assertEquals(Screen.GRID_TEMPLATES, grid.screen)
        assertEquals(listOf("Grand Opening Flyer", "Event Flyer"), grid.items.filterIsInstance<DesignTemplate>().map { it.name })
    }

    @Test
    fun searchingAllTemplatesSearchesTheTypedText() {
        SignedInUser.signUp(email = "jobs-b@example.com", firstName = "Dana")
        startAppServices()
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()

        // The user types "flyer" in the search field; among the rows Home offers for it is "Search 'flyer' in all
        // templates", which the user taps.
        main.searchAction!!.expandActionView()
        main.searchView!!.setQuery("flyer", false)
        settle()
        val suggestions = (main.searchView as ArrayAdapterSearchView).adapter!!
        val searchAll = (0 until suggestions.count).first { (suggestions.getItem(it) as? NamedItem)?.id == SearchableTemplates.searchAllTemplatesId }
        main.onSuggestionClick(searchAll)
        settle()

        // The templates screen opens searching for the typed text.
        val templates = main.supportFragmentManager.findFragmentById(R.id.container) as Templates
        assertEquals("flyer", templates.query)
    }
}
