package com.dorderio.app.jobs

import android.view.View
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.parseProject
import com.dorderio.core.util.createIntent
import org.json.JSONObject
import com.dorderio.app.Dorderio
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class ExportOptionsTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun choosingAFormatOnTheExportOptionsHandsTheDownloadOn() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        TestBackend.serveStaticHost()
        val session = SignedInUser.signUp("g9-export@example.com")

        // Test setup: a one-page design of the user's on the backend stand-in.
        val connection = URL(BackendServer.baseUrl() + "brand/companies/${session.getLong("company_id")}/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
        connection.outputStream.use { it.write(JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)).toString().toByteArray()) }
        val project = parseProject(JSONObject(connection.inputStream.bufferedReader().readText()))!!

        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        // The export screen opens for a download the way the editor opens it, and shows its options.
        val screen = Robolectric.buildActivity(ExportActivity::class.java, createIntent(app, ExportActivity::class.java,
            "argExportFlow" to ExportFlow.DOWNLOAD.ordinal, "argProject" to project.serialize(), "text" to "editor")).setup().get()
        // The screen sets its page list once its data is in, which adds the options beside the pages.
        settle()
        val options = screen.optionsFragment as ExportOptions
        settle()
        assertTrue(screen.optionsContainer.height > 0)

        // Choosing JPG on the options list starts the download of the selected page as a JPG.
        val list = options.recyclerView
        val position = options.items.indexOfFirst { it.title == Format.JPG.displayName }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle(2)

        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadProjectService::class.java.name, started.component?.className)
        assertEquals(Format.JPG.ordinal, started.getIntExtra(DownloadProjectService.EXTRA_FORMAT, -1))
        assertEquals(listOf(0), started.getIntArrayExtra(DownloadProjectService.EXTRA_PAGES)!!.toList())
    }
}
