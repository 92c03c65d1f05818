package com.dorderio.app.jobs

import android.app.DownloadManager
import android.app.NotificationManager
import com.dorderio.businesscards.R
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
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import de.greenrobot.event.EventBus
import org.json.JSONArray
import android.os.Environment
import android.webkit.WebView
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.network.RenderOnClientWebViewCallback
import android.view.ViewGroup
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.dorderio.app.Dorderio
import kotlinx.coroutines.runBlocking
import android.content.ComponentName
import android.content.Intent
import com.dorderio.app.fragments.ExportOverview
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViews::class])
class ExportTest {
    private val downloaded = mutableListOf<FileTransferEvent>()
    private val failed = mutableListOf<FileTransferEvent>()
    private var stopServerOnceWaiting = false

    // Receives the app's bus events, as the screens that show a finished download do.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdFileDownloaded") downloaded += event.data as FileTransferEvent
        if (event.command == "cmdFileDownloadFail") (event.data as? FileTransferEvent)?.let { failed += it }
        // The download starts waiting for the server's file: the server goes away, so the file never answers.
        if (stopServerOnceWaiting && event.command == "cmdFileDownloadProgress" && (event.data as? FileTransferEvent)?.uri?.contains("/files/") == true) {
            stopServerOnceWaiting = false
            BackendServer.stop()
        }
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    /** The design editor as My projects opens the user's design; its web page answers as the page does (loaded, the design's restrictions through `AppBridge.permissions.getDefaults()`). */
    private fun openInTheEditor(project: Project): DesignEditorActivity {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.serveStaticHost()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, createIntent(app, DesignEditorActivity::class.java, "argProject" to project.toJson())).setup().get()
        idle()
        editor.answerAsLoaded()
        return editor
    }

    /** A tap on [action] of the editor's top bar (Download: in its More menu) opens the export sheet, which is started here as the system would start it. */
    private fun DesignEditorActivity.export(action: EditorTopBarActionType): ExportActivity {
        val webView = findViewById<ViewGroup>(R.id.flEditorContainer).getChildAt(0) as WebView
        if (action == EditorTopBarActionType.DOWNLOAD) pickInMoreMenu("Download") else tapBar(R.id.editorTopBar, topBarBounds.getValue(action))
        // The editor saves the design first: the page reports the save.
        assertEquals("AppBridge.editor.call('save')", shadowOf(webView).lastEvaluatedJavascript)
        (shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge).trigger(JSONObject().put("cmd", "saved").toString())
        idle()
        val started = generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.intent.component?.className == ExportActivity::class.java.name }
        val export = Robolectric.buildActivity(ExportActivity::class.java, started.intent).setup().get()
        settle()
        return export
    }

    /** Taps the option titled [title] on the export sheet's options, as the sheet lays them out: scrolled to, inside the window. */
    private fun ExportActivity.tapOption(title: String) {
        val options = optionsFragment as ExportOptions
        val index = options.items.indexOfFirst { it.title == title }
        assertTrue("$title among ${options.items.map { it.title }}", index >= 0)
        options.tapShownRow(index)
        settle(2)
    }

    /** A design of the user's of two pages of 1080 by 1350 px named [name] (test setup), as the app loads it. */
    private fun twoPageDesign(email: String, name: String): Project {
        val session = SignedInUser.signUp(email)
        val credentials = session.getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        val size = JSONObject().put("width", 1080).put("height", 1350).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs", JSONObject().put("name", name).put("custom_format", size)))
        SignedInUser.call("POST", "business/projects/${design.getString("encoded_id")}/pages", JSONObject())
        return parseProject(JSONObject(SignedInUser.call("GET", "brand/companies/${session.getLong("company_id")}/designs/${design.getString("encoded_id")}")))!!
    }

    /**
     * The editor's Download lists the formats, and a tap on one draws the pages on the device: the download service loads
     * each page's SVG into a WebView, which answers as the page does (its load reaches 100%, then
     * `Android.onPageLoaded()`). PNG and JPG write each page at the design's size into the Downloads and announce the
     * download as finished as the server's download is (`cmdFileDownloaded`, opening the files); this WebView prints no
     * PDF, so the PDF falls back to the server's file of both pages, queued once with the download manager. The sheet
     * opened again (back, then Download) writes its files at the first tap, a second and a third time.
     */
    @Test
    fun downloadingATwoPageDesignFromTheEditorAsPngJpgAndPdfDrawsThePagesOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        EventBus.getDefault().register(this)
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        TestBackend.start()
        val editor = openInTheEditor(twoPageDesign("jobs-c-png@example.com", "Poster"))
        val screen = editor.export(EditorTopBarActionType.DOWNLOAD)
        assertEquals(listOf(0, 1), screen.selectedPages)

        val downloadManager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        fun download(screen: ExportActivity, format: Format) {
            screen.startDownloadOf(format)

            // Each page the service loads answers as the page would.
            LoadedWebViews.loaded.clear()
            downloaded.clear()
            val queued = downloadManager.requestCount
            var answered = 0
            for (i in 0 until 100) {
                settle(1)
                if (downloaded.isNotEmpty() || downloadManager.requestCount > queued) break
                val webView = LoadedWebViews.loaded.getOrNull(answered) ?: continue
                answered++
                shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
                (shadowOf(webView).getJavascriptInterface("Android") as RenderOnClientWebViewCallback).onPageLoaded()
            }
            if (format == Format.PDF) {
                settle()
                assertEquals(1, downloadManager.requestCount)
                PDDocument.load(URL(shadowOf(downloadManager.getRequest(0)).uri.toString()).readBytes()).use { assertEquals(2, it.numberOfPages) }
                return
            }
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val files = (1..2).map { java.io.File(downloads, "Poster_$it.${format.extension}") }
            assertEquals(FileAction.OPEN, downloaded.single().action)
            assertEquals(files.map { it.path }, JSONArray(downloaded.single().projectId).let { paths -> List(paths.length()) { paths.getString(it) } })
            for (file in files) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                assertEquals(file.name, 1080 to 1350, bounds.outWidth to bounds.outHeight)
            }
        }
        for (format in listOf(Format.PNG, Format.JPG, Format.PDF)) download(screen, format)

        // Back in the editor, Download again, twice: the first tap on a format writes its files.
        var sheet = screen
        for (format in listOf(Format.PNG, Format.JPG)) {
            sheet.onBackPressedDispatcher.onBackPressed()
            idle()
            sheet = editor.export(EditorTopBarActionType.DOWNLOAD)
            download(sheet, format)
        }
    }

    /** Taps [format] on the download sheet and runs the download service that the tap starts, as the system would. */
    private fun ExportActivity.startDownloadOf(format: Format) {
        tapOption(format.displayName)
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.firstOrNull { it.component?.className == DownloadProjectService::class.java.name }
        Robolectric.buildService(DownloadProjectService::class.java, started ?: throw AssertionError("no download started by ${format.displayName}")).create().startCommand(0, 1)
    }

    /** A page drawn on the device that never finishes loading (its WebView never reports back) ends the PNG download after 30 s with the failure shown. */
    @Test
    fun aPageThatNeverLoadsShowsTheDownloadFailedAfterItsTimeout() {
        val app = RuntimeEnvironment.getApplication()
        EventBus.getDefault().register(this)
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        TestBackend.start()
        val screen = openInTheEditor(twoPageDesign("jobs-c-timeout@example.com", "Poster")).export(EditorTopBarActionType.DOWNLOAD)
        LoadedWebViews.loaded.clear()
        screen.startDownloadOf(Format.PNG)

        // The first page goes into its WebView, which never answers; 31 s pass.
        for (i in 0 until 100) { settle(1); if (LoadedWebViews.loaded.isNotEmpty()) break }
        assertEquals(1, LoadedWebViews.loaded.size)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        settle()

        val text = app.getString(R.string.failed_to_download_s, "Poster")
        assertEquals(text, failed.single().status)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(manager).allNotifications.any { shadowOf(it).contentText == text })
    }

    /** The editor's Share lists the apps that take the design's image; the page picked on the overview goes to the tapped app. */
    @Test
    fun sharingAPickedPageFromTheEditorSendsItToTheTappedApp() {
        val app = RuntimeEnvironment.getApplication()
        // This test's app keeps its own files folder, whose shared images its file provider hands out: the JVM kept the
        // application context of the first test (its start keeps the first one it is given).
        Class.forName("com.dorderio.core.base.AppContextKt").getDeclaredField("applicationContextRef").apply { isAccessible = true }.set(null, app)
        TestBackend.start()
        // Test setup: an app on the device that takes shared images.
        addChatApp()
        val screen = openInTheEditor(twoPageDesign("jobs-c-share@example.com", "Poster")).export(EditorTopBarActionType.SHARE)

        // The user picks the second page on the overview, then taps the app.
        (screen.overviewFragment as ExportOverview).tapPage(1)
        settle()
        screen.tapOption("Chat")

        val sent = sentToChat()
        assertEquals(ComponentName("com.example.chat", "com.example.chat.Share"), sent.component)
        assertEquals(Intent.ACTION_SEND, sent.action)
        val image = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(image.toString(), image.lastPathSegment!!.startsWith("Poster_2_"))
        assertTrue(BitmapFactory.decodeStream(app.contentResolver.openInputStream(image)) != null)
    }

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

    /** The server made the file, but it never answers the wait (its host is gone): the download says it failed and offers to wait again. */
    @Test
    fun aServerFileThatNeverAnswersShowsTheFailureWithRetry() {
        val app = RuntimeEnvironment.getApplication()
        EventBus.getDefault().register(this)
        TestBackend.start()
        val session = SignedInUser.signUp("jobs-c-wait@example.com")
        val credentials = session.getJSONObject("credentials")
        prefs().edit().putString(AppConfig.USER_TOKEN, credentials.getString("token")).putString(AppConfig.USER_HASH, credentials.getString("hash")).apply()
        val design = SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs", JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        val project = parseProject(JSONObject(design))!!

        stopServerOnceWaiting = true
        val intent = DownloadProjectService.downloadIntent(app, project, Format.PDF, Format.PDF.maxQuality, false, intArrayOf(0))
        Robolectric.buildService(DownloadProjectService::class.java, intent).create().startCommand(0, 1)
        // A host that never answers ends the wait after its first round (45 s for one page).
        for (i in 0 until 600) { settle(1); if (failed.isNotEmpty()) break }
        val failure = failed.single()
        assertEquals(FileAction.RETRY, failure.action)
        assertTrue(failure.status, failure.status.startsWith(app.getString(R.string.failed_to_download_s, failure.uri.substringAfterLast('/'))))
        // The notification's Retry waits for the same file again.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single { shadowOf(it).contentText == failure.status }
        val retry = notification.actions.single { it.title.toString() == app.getString(R.string.retry) }
        assertEquals(failure.uri, shadowOf(retry.actionIntent).savedIntent.getStringExtra("argUrlString"))
    }
}

/** The device's Downloads in the media store: a file added by name is kept in the Downloads folder (stands in for Android's MediaStore provider). */
class DownloadsMediaStore : ContentProvider() {
    private var added = 0
    override fun onCreate() = true
    @Suppress("DEPRECATION")
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++added}").also {
        val file = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file.apply { parentFile!!.mkdirs() }.outputStream() }
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Keeps the WebViews the app loads pages into, as a page under test is reached through its `Android` interface. */
@Implements(WebView::class)
class LoadedWebViews : ShadowWebView() {
    @RealObject
    lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        loaded += view
    }

    companion object {
        val loaded = mutableListOf<WebView>()
    }
}
