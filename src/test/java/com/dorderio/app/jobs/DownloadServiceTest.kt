package com.dorderio.app.jobs

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.OrderPrintProofActivity
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.utilities.parseProject
import com.dorderio.businesscards.R
import com.dorderio.core.base.prefs
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONObject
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

        // Started the way the brand kit's "download" action starts it, with a name without extension; then again with a
        // query on the link, as signed storage links have.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        for ((started, link) in listOf(url, "$url?v=1").withIndex()) {
            val intent = DownloadAndOpenFileService.createIntent(app, link, "card")
            Robolectric.buildService(DownloadAndOpenFileService::class.java, intent).create().startCommand(0, 1)

            // Once the server answers the link, the file is queued with the system download manager,
            // named with the link's extension.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (downloads.requestCount > started) break
                Thread.sleep(100)
            }
            assertEquals(started + 1, downloads.requestCount)
            assertEquals(link, shadowOf(downloads.getRequest(started.toLong())).uri.toString())
            assertEquals("card.png", shadowOf(downloads.getRequest(started.toLong())).title.toString())
        }
    }

    @Test
    fun aFinishedProofDownloadReachesTheProofScreenWaitingForIt() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        // A free user (no config fetched: print PDFs are not processed on the server) with the credentials the
        // download service checks for a session.
        val credentials = SignedInUser.signUp("jobs-g5-proof@example.com").getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        val formats = JSONArray(SignedInUser.call("GET", "brand/companies/dorderio/formats"))
        val flyer = (0 until formats.length()).map { formats.getJSONObject(it) }.first { it.getString("name") == "Flyer" }
        val project = JSONObject(SignedInUser.call("POST", "brand/companies/0/designs", JSONObject().put("format", flyer.getLong("id")))).parseProject()!!

        // The print order screen opens the order and goes on with its first quantity to the proof.
        val orderIntent = Intent(app, OrderPrintActivity::class.java).putExtra("argProject", project.serialize()).putExtra("argPrintPages", intArrayOf(0))
        val orderScreen = Robolectric.buildActivity(OrderPrintActivity::class.java, orderIntent).setup().get()
        settle(30)
        orderScreen.clickText(orderScreen.getString(R.string.review_and_checkout))
        settle(20)
        val result = shadowOf(orderScreen).resultIntent
        val proofIntent = Intent(app, OrderPrintProofActivity::class.java)
            .putExtra("argProject", result.getStringExtra("argProject"))
            .putExtra("argPrintOrder", result.getStringExtra("argPrintOrder"))
            .putExtra("argPrintPages", result.getIntArrayExtra("argPrintPages"))
            .putExtra("argPrintFinalReview", true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val proofScreen = Robolectric.buildActivity(OrderPrintProofActivity::class.java, proofIntent).setup().get()
        settle(5)

        // The system numbers downloads from 1, the stand-in download manager from 0: an earlier download takes 0.
        val downloadManager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(DownloadManager.Request(Uri.parse("${BackendServer.baseUrl()}earlier.pdf")))
        // The proof's download service has the PDF made on the server and queues it with the download manager.
        Robolectric.buildService(DownloadProjectService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val downloads = shadowOf(downloadManager)
        for (i in 0 until 60) { settle(1); if (downloads.requestCount > 1) break }
        assertEquals(2, downloads.requestCount)
        assertEquals(null, proofScreen.success)

        // The download manager finishes the file and announces it: the proof screen gets its PDF.
        shadowOf(downloads.getRequest(1)).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        for (i in 0 until 30) { settle(1); if (proofScreen.success != null) break }
        assertEquals(true, proofScreen.success)
    }
}
