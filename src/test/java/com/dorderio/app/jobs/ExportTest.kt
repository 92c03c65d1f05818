package com.dorderio.app.jobs

import android.app.DownloadManager
import android.content.Context
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.parseProject
import com.dorderio.core.base.prefs
import com.dorderio.core.util.createIntent
import org.json.JSONObject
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
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun downloadingADesignAsPdfHasTheServerMakeTheFileAndQueuesIt() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        val session = SignedInUser.signUp("jobs-c@example.com")
        // The sign-in also keeps the user's credentials, which the download service checks for a session.
        val credentials = session.getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()

        // Test setup: a one-page design of the user's on the backend stand-in.
        val connection = URL(BackendServer.baseUrl() + "brand/companies/${session.getLong("company_id")}/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
        connection.outputStream.use { it.write(JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)).toString().toByteArray()) }
        val project = parseProject(JSONObject(connection.inputStream.bufferedReader().readText()))!!

        // The export screen opens with the project the way the editor opens it; its one page is selected.
        val screen = Robolectric.buildActivity(ExportActivity::class.java, createIntent(app, ExportActivity::class.java,
            "argExportFlow" to ExportFlow.DOWNLOAD.ordinal, "argProject" to project.serialize(), "text" to "editor")).setup().get()
        settle()
        assertFalse(screen.isFinishing)
        assertEquals(listOf(0), screen.selectedPages)

        // Downloading the selected page as a print-quality PDF: rendered on the server, then queued for download.
        val intent = DownloadProjectService.downloadIntent(app, project, Format.PDF, Format.PDF.maxQuality, false, screen.selectedPages.toIntArray())
        Robolectric.buildService(DownloadProjectService::class.java, intent).create().startCommand(0, 1)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for (i in 0 until 100) {
            settle(1)
            if (downloads.requestCount > 0) break
        }
        assertEquals(1, downloads.requestCount)
        val url = shadowOf(downloads.getRequest(0)).uri.toString()
        assertTrue(url, url.endsWith("spring-flyer.pdf"))
        assertTrue(URL(url).readBytes().copyOf(4).decodeToString() == "%PDF")
    }

    @Test
    fun aDesignOfTwoPagesOpensForExportWithBothPages() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        val session = SignedInUser.signUp("jobs-c2@example.com")
        // Test setup: a design of two pages on the backend stand-in.
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
            JSONObject().put("name", "Menu").put("custom_format", JSONObject().put("width", 800).put("height", 600))))
        SignedInUser.call("POST", "business/projects/${created.getString("encoded_id")}/pages", JSONObject())

        // The design as the app loads it by its id, opened on the export screen: both pages are selected.
        val project = parseProject(JSONObject(SignedInUser.call("GET", "brand/designs/${created.getString("encoded_id")}")))!!
        val screen = Robolectric.buildActivity(ExportActivity::class.java, createIntent(app, ExportActivity::class.java,
            "argExportFlow" to ExportFlow.DOWNLOAD.ordinal, "argProject" to project.serialize(), "text" to "editor")).setup().get()
        settle()
        assertEquals(listOf(0, 1), screen.selectedPages)
    }
}
