/*
 * Builds a two-page design on the test backend through plain HTTP calls, opens the export screen
 * for a download with it, and checks that a tap on the overview strip drops a page from the
 * selection. The helper `call` sends each setup request with the signed-up user's token. The
 * design, its second page and the app's config must all be in place before the activity is built.
 */
package com.dorderio.app.jobs

import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.fragments.ExportOverview
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.utilities.parseProject
import com.dorderio.businesscards.R
import com.dorderio.core.util.createIntent
import org.json.JSONObject
import com.dorderio.app.Dorderio
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ExportPagesTest {
    /**
     * Stops the backend after each test, including a failed one; the test itself starts it.
     */
    @After
    fun tearDown() = TestBackend.stop()

    /**
     * Writes `body` as JSON only when one is given, so GET requests send none, and parses the
     * reply text as one JSON object; a reply code of 400 or above makes `inputStream` throw,
     * failing the test there.
     */
    private fun call(method: String, path: String, token: String, body: JSONObject? = null): JSONObject {
        val connection = URL(BackendServer.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    @Test
    fun tappingAPageOnTheOverviewTakesItOutOfTheExport() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        TestBackend.serveStaticHost()
        val session = SignedInUser.signUp("u1-export-pages@example.com")
        val token = session.getString("token")
        val company = session.getLong("company_id")

        // Test setup: a two-page design of the user's on the backend stand-in.
        val created = call("POST", "brand/companies/$company/designs", token,
            JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        val encodedId = created.getString("encoded_id")
        // A new design has one page; this empty-bodied call adds the second.
        call("POST", "business/projects/$encodedId/pages", token, JSONObject())
        // Fetched again because the creation reply predates the added page.
        val project = parseProject(call("GET", "brand/companies/$company/designs/$encodedId", token))!!
        assertEquals(2, project.pages.size)

        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        // The export screen opens for a download the way the editor opens it.
        val screen = Robolectric.buildActivity(ExportActivity::class.java, createIntent(app, ExportActivity::class.java,
            "argExportFlow" to ExportFlow.DOWNLOAD.ordinal, "argProject" to project.serialize(), "text" to "editor")).setup().get()
        settle()

        // The overview strip lists both pages, and a download starts with both selected.
        val overview = screen.supportFragmentManager.findFragmentById(R.id.overviewContainer) as ExportOverview
        val options = screen.optionsFragment as ExportOptions
        assertEquals(2, overview.items.size)
        // Sorted because only which pages are selected is checked here, not their order.
        assertEquals(listOf(0, 1), screen.selectedPages.sorted())
        assertEquals(listOf(0, 1), options.selectedPages.sorted())

        // Tapping page 2 on the overview takes it out of the screen's and the options' selection.
        overview.tapPage(1)
        settle()

        // Both the screen and its options fragment must drop the page, so their selections stay in
        // step.
        assertEquals(listOf(0), screen.selectedPages)
        assertEquals(listOf(0), options.selectedPages)
    }
}
