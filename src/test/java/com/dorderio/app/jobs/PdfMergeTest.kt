package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import com.dorderio.app.widget.FilePicker
import com.dorderio.app.Dorderio
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import kotlinx.coroutines.runBlocking
import java.io.File
import com.dorderio.app.AppConfig
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.mergeFiles
import com.dorderio.app.utilities.onUnlocked
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.prefs
import com.dorderio.core.util.argumentsBundle
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import stubs.server.BackendServer
import java.io.ByteArrayOutputStream
import java.net.URL

/** Job 21: merging the user's PDFs on the PDF service, as the merge of the Convert tab's "My PDFs" selection starts it. */
@RunWith(RobolectricTestRunner::class)
class PdfMergeTest {
    private val client = FirestarterK.client

    @After
    fun tearDown() {
        FirestarterK.client = client
        TestBackend.stop()
    }

    @Test
    fun twoPdfsOfTheUserAreMergedIntoOneOnThePdfService() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        val credentials = SignedInUser.signUp("merge@example.com").getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        // The environment override does not move the PDF service's host (AppConfig.gilesUrl): the stand-in plays it here.
        var answer: JSONObject? = null
        FirestarterK.client = client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url.toString()
            if (!url.startsWith(AppConfig.gilesUrl)) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + "giles/" + url.removePrefix(AppConfig.gilesUrl)).build())
                .also { answer = JSONObject(it.peekBody(Long.MAX_VALUE).string()) }
        }.build()

        // Test setup: two PDFs of the user on the stand-in, of two pages and one page, as "My PDFs" lists them.
        val projects = listOf("Offer" to 2, "Terms" to 1).map { (name, pages) ->
            val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage()) }; doc.save(out) } }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", "pdfs")
                .addFormDataPart("userfile", "$name.pdf", pdf.toByteArray().toRequestBody("application/pdf".toMediaType())).build()
            val uploaded = OkHttpClient().newCall(Request.Builder().url(BackendServer.baseUrl() + "directupload").post(body).build()).execute()
            Project().apply { title = name; url = JSONObject(uploaded.body!!.string()).getString("url"); isPdf = true }
        }

        // The merge service started with the intent the app builds for the selection (ScheduledMerge).
        Robolectric.buildService(PdfMergeService::class.java, PdfMergeService.createIntent(app, projects)).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        for (i in 0 until 100) {
            settle(1)
            if (answer != null && notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "Merge PDFs" }) break
        }

        // The service answered with the merged file, which the app shows as queued ("Merge PDFs"): all three pages.
        assertTrue(notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.contains("Merge PDFs"))
        assertEquals(3, PDDocument.load(URL(answer!!.getString("url")).readBytes()).use { it.numberOfPages })
    }

    /**
     * Test setup: the PDF service's host (AppConfig.gilesUrl), which the environment override does not move, played by the
     * stand-in; [answer] gets each of its answers.
     */
    private fun serveGiles(answer: (JSONObject) -> Unit) {
        FirestarterK.client = client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url.toString()
            if (!url.startsWith(AppConfig.gilesUrl)) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + "giles/" + url.removePrefix(AppConfig.gilesUrl)).build())
                .also { answer(JSONObject(it.peekBody(Long.MAX_VALUE).string())) }
        }.build()
    }

    /** The next service the app started, which is to be the merge service. */
    private fun startedMerge(): Intent {
        var started: Intent? = null
        for (i in 0 until 100) { started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService; if (started != null) break; settle(1) }
        assertEquals(PdfMergeService::class.java.name, started!!.component!!.className)
        return started
    }

    @Test
    @Config(shadows = [ForegroundNotifications::class])
    fun mergeOfTwoPdfsPickedOnTheDeviceGivesThePdfOfAllTheirPagesInTheDownloads() {
        val app = RuntimeEnvironment.getApplication()
        startAppServices()
        TestBackend.start()
        TestBackend.serveUploadBucket()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SignedInUser.signUp("merge-device@example.com")
        serveGiles { }
        // Test setup: the Pro Plus plan, which Merge PDFs asks for (the flag the subscriptions fetch stores, set by the test's own call).
        prefs().edit().putBoolean("prefsKeyProPlus", true).apply()
        // The config the app fetches at its start (the stand-in's, with the uploads' access key).
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        PDFBoxResourceLoader.init(app)
        // Test setup: two PDFs on the device, of two pages and one page.
        val pdfs = listOf("offer" to 2, "terms" to 1).map { (name, pages) ->
            @Suppress("DEPRECATION")
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }, "$name.pdf").also { file -> PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage()) }; doc.save(file) } }
        }

        // Convert files (the drawer's), Merge PDFs, Device: the system's picker answers with both PDFs.
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        main.clickText("Merge PDFs")
        idle()
        val sources = main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().recyclerView
        (0 until sources.childCount).map { sources.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvTitle).text.toString() == "Device" }.performClick()
        idle()
        val request = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = ClipData.newRawUri(null, Uri.fromFile(pdfs[0])).apply { addItem(ClipData.Item(Uri.fromFile(pdfs[1]))) }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        idle()

        // The merge service uploads both and has them merged; the PDF service's push names the merged PDF, and the
        // merge service hands it to the download manager, for the Downloads.
        Robolectric.buildService(PdfMergeService::class.java, startedMerge()).create().startCommand(0, 1)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val pushed = startedMerge()
        Robolectric.buildService(PdfMergeService::class.java, pushed).create().startCommand(0, 2)
        for (i in 0 until 50) { if (downloads.requestCount > 0) break; settle(1) }
        val download = shadowOf(downloads.getRequest(0))
        assertEquals(pushed.getStringExtra(PdfMergeService.MERGED_KEY), download.uri.toString())
        @Suppress("DEPRECATION")
        val merged = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "merged.pdf")
        assertEquals(Uri.fromFile(merged), download.destination)

        // The download manager fetches the file and announces it.
        merged.apply { parentFile!!.mkdirs() }.writeBytes(URL(download.uri.toString()).readBytes())
        download.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id))
        settle()

        // The user has one PDF of all three pages, and no merge notification is left.
        assertEquals(3, PDDocument.load(merged).use { it.numberOfPages })
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf<String>(), notifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
    }

    @Test
    fun aMergeWaitingForTheUnlockStartsOnceTheUserHasUnlockedPdfs() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        startAppServices()
        SignedInUser.signUp("merge-locked@example.com")
        // Test setup: two PDFs the user imported earlier, as the app keeps them (their links under the user's PDFs).
        userPrefs().edit().putString("prefsKeyPdfUrls", """["https://files.example.com/offer.pdf","https://files.example.com/terms.pdf"]""").apply()

        // The Convert tab's "Merge PDFs" from "My PDFs" opens the user's PDFs for the merge (ConvertFiles.openUserPdfs).
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.HOME.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle()
        val pdfs = Screen.USER_PDFS.create() as UserPdfs
        pdfs.argumentsBundle.putInt("argPdfConvertAction", PdfConvertService.Action.MERGE_PDF.ordinal)
        main.showScreen(pdfs, R.id.container, addToBackStack = true)
        settle()

        // Both are merged as the screen's merge action merges its selection. Imported PDFs are locked for a user
        // without a plan, so the upgrade is offered and nothing is merged yet.
        assertTrue(pdfs.mergeFiles(pdfs.pdfProjects.toList().also { assertEquals(2, it.size) }, pdfs.viaSuffix))
        settle(5)
        assertNull(shadowOf(app).nextStartedService)
        val upgrade = shadowOf(main).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        assertEquals("Download imported PDF", upgrade.getStringExtra("argReason"))

        // The user unlocks PDFs (the test's own call stands for the purchase); the app tells its screens of the unlock.
        defaultPrefs().edit().putBoolean("prefsKeyPdfUnlocked", true).apply()
        onUnlocked(true)
        settle(5)

        // The waiting merge now starts.
        assertEquals(PdfMergeService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}

/**
 * A service's foreground notification as Android keeps it: one started under a new id takes the place of the one before,
 * which the system cancels (Robolectric's service leaves it posted).
 */
@Implements(Service::class)
class ForegroundNotifications : ShadowService() {
    @Implementation
    override fun startForeground(id: Int, notification: Notification) {
        if (isLastForegroundNotificationAttached && lastForegroundNotificationId != id)
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).cancel(lastForegroundNotificationId)
        super.startForeground(id, notification)
    }
}
