package com.dorderio.app.jobs

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import com.dorderio.app.network.DownloadAndOpenFileService
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun downloadServiceHandsTheServerFileToTheDownloadManager() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        // The notification services drop their work when there is no session (signed out and no guest), so a user signs in.
        SignedInUser.signUp("jobs-g5@example.com")
        // A file the server serves: the preview image of its first template.
        val list = URL("${BackendServer.baseUrl()}brand/companies/1/templates").readText()
        val url = JsonParser.parseString(list).asJsonArray[0].asJsonObject["thumbnail"].asString

        // Started the way the brand kit's "download" action starts it, with a name without extension.
        val intent = DownloadAndOpenFileService.createIntent(app, url, "card")
        Robolectric.buildService(DownloadAndOpenFileService::class.java, intent).create().startCommand(0, 1)

        // Once the server answers the link, the file is queued with the system download manager,
        // named with the link's extension.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (downloads.requestCount > 0) break
            Thread.sleep(100)
        }
        assertEquals(1, downloads.requestCount)
        assertEquals(url, shadowOf(downloads.getRequest(0)).uri.toString())
        assertEquals("card.png", shadowOf(downloads.getRequest(0)).title.toString())
    }
}
