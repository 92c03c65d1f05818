package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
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
import stubs.server.BackendServer
import java.io.ByteArrayOutputStream
import java.net.URL

/** Job 21: merging PDFs on the PDF service, from Convert files' Merge PDFs. */
@RunWith(RobolectricTestRunner::class)
class PdfMergeTest {
    private val client = FirestarterK.client

    @After
    fun tearDown() {
        FirestarterK.client = client
        TestBackend.stop()
    }

    /**
     * A Pro Plus user (Merge PDFs asks for the plan) on the drawer's Convert files, with the PDF service's host
     * (AppConfig.gilesUrl, which the environment override does not move) played by the stand-in, taps Merge PDFs: the
     * file picker asks where the PDFs come from.
     */
    private fun mergeOnConvertFiles(email: String): Pair<MainActivity, FilePicker> {
        val app = RuntimeEnvironment.getApplication()
        startAppServices()
        TestBackend.start()
        TestBackend.serveUploadBucket()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SignedInUser.signUp(email)
        FirestarterK.client = client.newBuilder().addInterceptor { chain ->
            val url = chain.request().url.toString()
            if (!url.startsWith(AppConfig.gilesUrl)) chain.proceed(chain.request())
            else chain.proceed(chain.request().newBuilder().url(BackendServer.baseUrl() + "giles/" + url.removePrefix(AppConfig.gilesUrl)).build())
        }.build()
        // The user buys the yearly Pro plan on the upgrade screen.
        TestPlayStore.buyYearlyPlan()
        // The config the app fetches at its start (the stand-in's, with the uploads' access key).
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        PDFBoxResourceLoader.init(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        main.clickText("Merge PDFs")
        idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single()
    }

    /** Test setup: a PDF of [pages] pages on the device. */
    private fun pdfOnTheDevice(name: String, pages: Int): File =
        @Suppress("DEPRECATION")
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }, "$name.pdf")
            .also { file -> PDDocument().use { doc -> repeat(pages) { doc.addPage(PDPage()) }; doc.save(file) } }

    /** The next service the app started, which is to be the merge service. */
    private fun startedMerge(): Intent {
        var started: Intent? = null
        for (i in 0 until 100) { started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService; if (started != null) break; settle(1) }
        assertEquals(PdfMergeService::class.java.name, started!!.component!!.className)
        return started
    }

    /**
     * The merge service the app started has the PDFs merged; the PDF service's push, through the app's messaging service,
     * names the merged PDF, which the merge service hands to the download manager for the Downloads. The test plays the
     * download manager; the page count of the PDF the user gets, once no notification of the merge is left.
     */
    private fun pagesOfTheMergedPdfInTheDownloads(): Int {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PdfMergeService::class.java, startedMerge()).create().startCommand(0, 1)
        val pushed = startedMerge()
        service.withIntent(pushed).startCommand(0, 2)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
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
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf<String>(), notifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
        return PDDocument.load(merged).use { it.numberOfPages }
    }

    @Test
    @Config(shadows = [ForegroundNotifications::class])
    fun mergeOfTwoPdfsPickedOnTheDeviceGivesThePdfOfAllTheirPagesInTheDownloads() {
        // Merge PDFs, Device: the system's picker answers with two PDFs, of two pages and one page.
        val (main, picker) = mergeOnConvertFiles("merge-device@example.com")
        picker.choose("Device")
        idle()
        val request = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = ClipData.newRawUri(null, Uri.fromFile(pdfOnTheDevice("offer", 2))).apply { addItem(ClipData.Item(Uri.fromFile(pdfOnTheDevice("terms", 1)))) }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        idle()

        // The user gets one PDF of all three pages.
        assertEquals(3, pagesOfTheMergedPdfInTheDownloads())
    }

    @Test
    @Config(shadows = [ForegroundNotifications::class])
    fun mergeOfTwoOfMyPdfsGivesThePdfOfAllTheirPagesInTheDownloads() {
        val (main, picker) = mergeOnConvertFiles("merge@example.com")
        // The local PDFs are listed once the sizes they are measured in are loaded (the creation config, on the static host).
        TestBackend.serveStaticHost()
        // Test setup: two PDFs of the user, of two pages and one page, as "My PDFs" lists them: one uploaded to the
        // stand-in earlier (listed by its link), one only on the device (listed by its path, as a downloaded PDF is).
        val offer = ByteArrayOutputStream().also { out -> PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(out) } }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", "pdfs")
            .addFormDataPart("userfile", "Offer.pdf", offer.toByteArray().toRequestBody("application/pdf".toMediaType())).build()
        val uploaded = JSONObject(OkHttpClient().newCall(Request.Builder().url(BackendServer.baseUrl() + "directupload").post(body).build()).execute().body!!.string()).getString("url")
        val terms = pdfOnTheDevice("Terms", 1).path
        userPrefs().edit().putString("prefsKeyPdfUrls", """["$uploaded","$terms"]""").putString("prefsKeyPdfFilePathForUrl_$terms", terms).apply()
        // A merge of the user's PDFs also asks for PDFs unlocked (the purchase's flag, set by the test's own call).
        defaultPrefs().edit().putBoolean("prefsKeyPdfUnlocked", true).apply()

        // "My PDFs" lists them; the user taps both, then the merge action.
        picker.choose("My PDFs")
        settle()
        val pdfs = main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs
        assertEquals(2, pdfs.pdfProjects.size)
        for (position in pdfs.items.indices.filter { pdfs.items[it] is Project }) pdfs.tapShownRow(position)
        pdfs.actionMode!!.menu.performIdentifierAction(R.id.merge, 0)
        idle()

        // The user gets one PDF of all three pages.
        assertEquals(3, pagesOfTheMergedPdfInTheDownloads())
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
