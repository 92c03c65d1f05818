package com.dorderio.app.jobs

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.widget.FilePicker
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.LandingActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.FileConversionActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.fragments.tour.SetupEmailValidation
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.applyPdfTools
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowToast
import stubs.server.BackendServer
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ForegroundNotifications::class])
class PdfToolsTest {
    /** The screens the test opened, which the user leaves at its end (they take no more of the app's events). */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop() }
        TestBackend.stop()
    }

    @Test
    fun pdfOpenedFromAnotherAppShowsInTheViewer() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Another app asks to view a PDF; the manifest sends that to PdfRedirectActivity.
        val pdf = pdfOnTheDevice("minutes.pdf") { addPage(PDPage()) }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
        val activity = startedFromOutside(intent).setup().get()
        assertTrue(activity is PdfRedirectActivity)
        var started: Intent? = null
        for (i in 0 until 50) {
            settle(1)
            started = shadowOf(activity).nextStartedActivity ?: continue
            break
        }

        // The file is opened in the viewer as a local PDF project, named after the file.
        assertEquals(ViewerActivity::class.java.name, started!!.component!!.className)
        assertEquals("action_view", started.getStringExtra("text"))
        val project = started.projectFromIntent()!!
        assertTrue(project.isPdf)
        assertEquals("minutes", project.title)
        assertTrue(File(project.filePath).readText().startsWith("%PDF"))
        // The viewer shows its two pages, the first one drawn from the PDF.
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, started).setup().also { screens += it }.get()
        settle()
        assertEquals(listOf(Screen.VIEWER_PAGE, Screen.VIEWER_PAGE), viewer.pages)
        assertTrue(viewer.fragments[0]!!.requireView().findViewById<ImageView>(R.id.pdfView).drawable != null)
    }

    @Test
    fun pdfSharedFromAnotherAppOpensInTheViewerAndCompressKeepsItsName() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        TestBackend.serveUploadBucket()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A user of the yearly plan (the brand kit setup the purchase opened left aside), whose PDF tools run on what
        // other apps share.
        SignedInUser.signUp(email = "jobs-pdf-shared@example.com")
        TestPlayStore.buyYearlyPlan()
        shadowOf(app).clearNextStartedActivities()
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)

        // Another app shares a two-page PDF of its own, bakery-offer.pdf (a content URI); the manifest sends that to
        // FileConversionActivity.
        SharingAppFiles.file = pdfOnTheDevice("bakery-offer.pdf") { addPage(PDPage()) }
        val shared = Uri.parse("content://com.example.mail.files/attachments/7")
        Robolectric.setupContentProvider(SharingAppFiles::class.java, shared.authority)
        // Its stream (the provider's file descriptor cannot be closed under Robolectric on JDK 17).
        shadowOf(app.contentResolver).registerInputStreamSupplier(shared) { SharingAppFiles.file.inputStream() }
        /** The PDF shared: the app asks what to do with it (no "Unsupported file format"); the user taps [option] inside the window. */
        fun shareAndTap(option: String): Activity {
            val activity = startedFromOutside(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared)).setup().get()
            assertTrue(activity is FileConversionActivity)
            settle()
            assertFalse(ShadowToast.showedToast(activity.getString(R.string.unsupported_file_format)))
            val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val view = (0 until options.childCount).map { options.getChildAt(it) as TextView }.single { it.text == option }
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            assertTrue("$option at ${at.toList()}", view.isShown && at[1] >= 0 && at[1] + view.height <= options.rootView.height)
            assertEquals(null, shadowOf(activity).peekNextStartedActivity())
            options.performItemClick(view, options.indexOfChild(view), 0)
            settle()
            return activity
        }

        // View opens the viewer on the shared PDF as a project titled with its name: its two pages, the first drawn from the PDF,
        // and its counter "1 of 2".
        val started = shadowOf(shareAndTap(app.getString(R.string.view))).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, started.component!!.className)
        assertEquals("bakery-offer", started.projectFromIntent()!!.title)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, started).setup().also { screens += it }.get()
        settle()
        assertEquals(listOf(Screen.VIEWER_PAGE, Screen.VIEWER_PAGE), viewer.pages)
        val page = viewer.fragments[0]!!.requireView().findViewById<ImageView>(R.id.pdfView)
        assertTrue("page ${page.width}x${page.height}", page.drawable != null && viewer.canReach(page))
        assertTrue(viewer.visibleTexts().toString(), viewer.visibleTexts().containsAll(listOf("1", "of", "2")))

        // Shared again, Compress gives the compressed PDF in the Downloads under the same name.
        shareAndTap(PdfConvertService.Action.SHRINK_PDF.title)
        assertEquals(listOf("bakery-offer.pdf"), convertedIntoTheDownloads().keys.toList())
    }

    @Test
    fun pictureSharedFromAnotherAppBecomesAOnePagePdf() {
        paidUserOnline("jobs-pdf-picture@example.com")
        sharePicture("receipt.png", 120, 80)

        // The conversion service makes the picture a PDF where it puts its results: one page holding the picture.
        deviceRuns(rounds = 60) { madePdfs().isNotEmpty() }
        val made = madePdfs().map { pdf ->
            PDDocument.load(pdf).use { doc -> doc.pages.map { page -> page.resources.xObjectNames.map { (page.resources.getXObject(it) as PDImageXObject).run { width to height } } } }
        }
        assertEquals(listOf(listOf(listOf(120 to 80))) to listOf<String>(), made to notifications())
    }

    @Test
    fun picturesSharedOneAfterTheOtherAreBothAmongTheUsersPdfs() {
        paidUserOnline("jobs-pdf-pictures@example.com")
        // Another app shares a PNG, and once its PDF is made, a JPG.
        sharePicture("shop-sign.png", 300, 200)
        deviceRuns(rounds = 60) { madePdfs().isNotEmpty() }
        sharePicture("storefront.jpg", 400, 300)
        deviceRuns(rounds = 60) { madePdfs().size > 1 }

        // Convert files' Compress, from "My PDFs": the user's PDFs show both, the newer first, the other once the list is
        // scrolled to its end, each title inside the window.
        val (main, pdfs) = compressFromMyPdfs()
        val list = pdfs.recyclerView
        fun shown(title: String) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle) }
            .any { it.text.toString() == title && main.canReach(it) }
        assertTrue(main.visibleTexts().toString(), shown("storefront"))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        assertTrue(main.visibleTexts().toString(), shown("shop-sign"))
    }

    /** Convert files (as the drawer opens it), Compress, "My PDFs": the user's PDFs. */
    private fun compressFromMyPdfs(): Pair<MainActivity, UserPdfs> {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().also { screens += it }.get()
        idle()
        (main.currentScreen() as ConvertFiles).tapTool(PdfConvertService.Action.SHRINK_PDF)
        main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().choose("My PDFs")
        idle()
        return main to main.currentScreen() as UserPdfs
    }

    @Test
    fun pictureSharedFromAnotherAppIsCompressedFromMyPdfs() {
        paidUserOnline("jobs-pdf-picture-compress@example.com")
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        sharePicture("shop-sign.png", 300, 200)
        deviceRuns(rounds = 60) { madePdfs().isNotEmpty() }

        // Compress from "My PDFs": tapping the picture's PDF gives the compressed PDF in the Downloads under its name.
        compressFromMyPdfs().second.tapShownRow(0)
        assertEquals(listOf("shop-sign.pdf"), convertedIntoTheDownloads().keys.toList())
    }

    @Test
    fun convertFilesShowsNoUploadingAfterAConversionThatFinishedOnAnotherTab() {
        paidUserOnline("jobs-pdf-picture-tab@example.com")
        // The user starts the app, on its first tab, while another app shares a JPG that is made a PDF.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { screens += it }.get()
        idle()
        sharePicture("flyer-photo.jpg", 400, 300)
        deviceRuns(rounds = 60) { madePdfs().isNotEmpty() }

        // The bar's Convert files tab, tapped inside the window, shows no status strip of an upload.
        val tab = ArrayList<View>().also { main.bottomNavigation.findViewsWithText(it, main.getString(R.string.convert_files), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        assertTrue(main.canReach(tab))
        tab.performClick()
        idle()
        val convert = main.currentScreen() as ConvertFiles
        assertFalse(convert.progressText!!.text.toString(), convert.progressText!!.isShown)
    }

    /** A user of the yearly plan, whose device is online, who lets the app read pictures; the config fetched as the app's start does. */
    private fun paidUserOnline(email: String) {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        TestBackend.serveUploadBucket()
        TestBackend.serveStaticHost()
        SignedInUser.signUp(email = email)
        TestPlayStore.buyYearlyPlan()
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** Another app shares a [width]x[height] picture of its own, [name] (a content URI); the manifest sends that to FileConversionActivity. */
    private fun sharePicture(name: String, width: Int, height: Int) =
        shareFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
            val format = if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, it) }
        })

    /** Another app shares a file of its own (a content URI); the manifest sends that to FileConversionActivity. */
    private fun shareFile(file: File) {
        val app = RuntimeEnvironment.getApplication()
        SharingAppFiles.file = file
        val shared = Uri.parse("content://com.example.mail.files/attachments/${file.name}")
        Robolectric.setupContentProvider(SharingAppFiles::class.java, shared.authority)
        shadowOf(app.contentResolver).registerInputStreamSupplier(shared) { file.inputStream() }
        val intent = Intent(Intent.ACTION_SEND).setType(SharingAppFiles().getType(shared)).putExtra(Intent.EXTRA_STREAM, shared)
        assertTrue(startedFromOutside(intent).setup().get() is FileConversionActivity)
        settle()
    }

    @Test
    fun wordAndPowerPointFilesSharedFromAnotherAppBecomePdfsOfTheirTextInMyPdfs() {
        paidUserOnline("jobs-pdf-office@example.com")
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        // Another app shares a Word document (with a tab, a line break and a ’), and once its PDF is made, a PowerPoint
        // presentation of two slides.
        shareFile(officeFile("price-list.docx", "word/document.xml" to listOf("Price list 2026", "Sourdough loaf\t4.50\nBaker’s dozen rolls\t6.00")))
        assertEquals(listOf("price-list.pdf"), convertedIntoTheDownloads().keys.toList())
        shareFile(officeFile("spring-offer.pptx", "ppt/slides/slide1.xml" to listOf("Spring offer"), "ppt/slides/slide2.xml" to listOf("Ten percent off all cakes")))
        assertEquals(listOf("price-list.pdf", "spring-offer.pdf"), convertedIntoTheDownloads().keys.sorted())
        assertEquals(listOf<String>(), notifications())

        // "My PDFs" lists both, the newer first, the other once the list is scrolled to its end, each title inside the
        // window; each PDF holds its text, a page a slide.
        val (main, pdfs) = compressFromMyPdfs()
        val list = pdfs.recyclerView
        fun shown() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle) }.filter { main.canReach(it) }.map { it.text.toString() }
        assertEquals(listOf("spring-offer"), shown().take(1))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        assertEquals(listOf("price-list"), shown().takeLast(1))
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val pages = pdfs.items.map { pdf ->
            PDDocument.load(File((pdf as Project).filePath)).use { doc -> (1..doc.numberOfPages).map { PDFTextStripper().apply { startPage = it; endPage = it }.getText(doc).trim() } }
        }
        assertEquals(listOf(listOf("Spring offer", "Ten percent off all cakes"), listOf("Price list 2026\nSourdough loaf 4.50\nBaker’s dozen rolls 6.00")), pages)
    }

    /**
     * A Word document or PowerPoint presentation, [name], of its text parts (part to paragraphs: w:p or a:p, of w:t or
     * a:t; a tab or line break in a Word paragraph as its w:tab or w:br).
     */
    private fun officeFile(name: String, vararg parts: Pair<String, List<String>>): File {
        val (x, ns) = if (name.endsWith(".docx")) "w" to "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
            else "a" to "http://schemas.openxmlformats.org/drawingml/2006/main"
        // Among the sharing app's files (a file of that name in the app's cache would stand in the way of its upload).
        return File(RuntimeEnvironment.getApplication().filesDir.parentFile, "mail-attachments/$name").apply {
            parentFile!!.mkdirs()
            ZipOutputStream(outputStream()).use { zip ->
                for ((part, paragraphs) in parts) {
                    zip.putNextEntry(ZipEntry(part))
                    val texts = paragraphs.map { it.replace("\t", "</$x:t><$x:tab/><$x:t>").replace("\n", "</$x:t><$x:br/><$x:t>") }
                    zip.write("<$x:root xmlns:$x=\"$ns\">${texts.joinToString("") { "<$x:p><$x:r><$x:t>$it</$x:t></$x:r></$x:p>" }}</$x:root>".toByteArray())
                }
            }
        }
    }

    /** The PDFs the conversion service made, where it puts its results. */
    private fun madePdfs() = File(RuntimeEnvironment.getApplication().cacheDir, "pdf_temp").walk().filter { it.extension == "pdf" }.toList()

    @Test
    fun pdfLinkSharedFromAnotherAppCanBeLeftWhileDownloading() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Another app shares a link to a PDF on a server that does not answer, so the download stays under way.
        ServerSocket(0).use { server ->
            val link = Uri.parse("http://localhost:${server.localPort}/minutes.pdf")
            val intent = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, link)
            val activity = startedFromOutside(intent).setup().get() as ToolbarActivity
            var progress = activity.progressDialog
            for (i in 0 until 50) {
                if (progress?.isShowing == true) break
                settle(1)
                progress = activity.progressDialog
            }

            // Backing out of the download progress stops the download and closes the screen.
            @Suppress("DEPRECATION") progress!!.onBackPressed()
            settle(1)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun redactOfAPaidUserOpensThePickedPdfInTheViewer() {
        // The user starts the app, picks Convert files in the drawer, taps Redact PDF and picks a two-page PDF on the device.
        val main = redactPickedFromTheDevice("jobs-pdf-redact@example.com")
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val pdf = pdfOnTheDevice("minutes.pdf") { addPage(PDPage()) }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        settle()

        // The viewer opens on the PDF: a page for each of its pages, the first drawn from the PDF inside the window, its
        // counter "1 of 2", Share and Edit (which imports the PDF to edit it).
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { screens += it }.get()
        settle()
        assertEquals(listOf(Screen.VIEWER_PAGE, Screen.VIEWER_PAGE), viewer.pages)
        val page = viewer.fragments[0]!!.requireView().findViewById<ImageView>(R.id.pdfView)
        assertTrue("page ${page.width}x${page.height}", page.drawable != null && viewer.canReach(page) && page.height > viewer.window.decorView.height / 2)
        val shown = viewer.visibleTexts()
        assertTrue(shown.toString(), shown.containsAll(listOf("1", "of", "2", "Share", "Import and edit")))
        assertTrue(listOf(viewer.pageInput, viewer.shareButton, viewer.editButton).all { viewer.canReach(it) })
    }

    @Test
    fun redactOfAPickedFileThatCannotBeReadSaysSo() {
        // The user taps Redact PDF on the Convert screen and picks a file on the device that is gone when the app reads it.
        val app = RuntimeEnvironment.getApplication()
        val main = redactPickedFromTheDevice("jobs-pdf-redact-unreadable@example.com")
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.pdf"))))
        settle()

        // The app tells the file could not be opened.
        assertTrue(main.visibleTexts().toString(), main.visibleTexts().contains(app.getString(R.string.unable_open_file)))
    }

    /**
     * A paid user starts the app, picks Convert files in the drawer, taps Redact PDF and Device in its file picker: the
     * main screen, which has asked for a file.
     */
    private fun redactPickedFromTheDevice(email: String): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        SignedInUser.signUp(email = email)
        TestPlayStore.buyYearlyPlan()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { screens += it }.get()
        idle()
        main.pickInDrawer(DrawerItem.CONVERT)
        val convert = main.currentScreen() as ConvertFiles
        convert.tapShownRow(convert.items.indexOf(SecurityAction.REDACT))
        main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().choose("Device")
        idle()
        return main
    }

    /** Split PDF, started on the Convert screen (as the drawer opens it) on a PDF from the device that [prepare] makes. */
    private fun splitOnTheConvertScreen(email: String, name: String, prepare: PDDocument.() -> Unit) =
        toolOnTheConvertScreen(PdfConvertService.Action.SPLIT_PDF, email, name, prepare = prepare).also { deviceRuns(rounds = 20) { false } }

    /**
     * The Convert screen's [tool] (as the drawer opens it) started on a PDF from the device that [prepare] makes, by a
     * user who has just signed up ([paid]: and bought the yearly plan on the upgrade screen).
     */
    private fun toolOnTheConvertScreen(tool: PdfConvertService.Action, email: String, name: String, paid: Boolean = false, prepare: PDDocument.() -> Unit): Pair<MainActivity, ConvertFiles> {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        TestBackend.serveUploadBucket()
        SignedInUser.signUp(email = email)
        if (paid) TestPlayStore.buyYearlyPlan()
        // The config the app fetches at its start (the stand-in's, with the uploads' access key).
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        // The device's media store, which takes the files put in the Downloads.
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().also { screens += it }.get()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles
        startTool(tool, pdfOnTheDevice(name, prepare))
        return main to convert
    }

    /** A PDF on the device, [name], of a page and what [prepare] adds. */
    private fun pdfOnTheDevice(name: String, prepare: PDDocument.() -> Unit): File {
        val app = RuntimeEnvironment.getApplication()
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.cacheDir, name)
        PDDocument().use { doc ->
            doc.addPage(PDPage())
            doc.prepare()
            doc.save(pdf)
        }
        return pdf
    }

    /** The file source picker's PDF from the device, [pdf], handed to the Convert screen's [tool]. */
    private fun startTool(tool: PdfConvertService.Action, pdf: File) {
        val app = RuntimeEnvironment.getApplication()
        app.startService(Intent(app, PdfConvertService::class.java).putExtra("index", tool.ordinal).setData(Uri.fromFile(pdf)))
    }

    /** The services the app started, each one running as Android runs it, by class name. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0
    /** The downloads the device's download manager has fetched. */
    private val fetched = mutableSetOf<Long>()

    /**
     * The device at work for a tenth of a second a round, until [done] and a second more ([rounds] at most): each
     * service the app started gets its intent as Android hands it (the running one gets onStartCommand for each start;
     * one is created at its first start and destroyed once it stops itself), and the device's download manager
     * fetches each file queued with it and announces it.
     */
    private fun deviceRuns(rounds: Int = 200, done: () -> Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        var after = 0
        for (i in 0 until rounds) {
            settle(1)
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
                val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                service.withIntent(intent).startCommand(0, ++starts)
            }
            services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
            for (id in 0L..50L) {
                val request = downloads.getRequest(id)?.takeIf { fetched.add(id) }?.let { shadowOf(it) } ?: continue
                File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
                request.status = DownloadManager.STATUS_SUCCESSFUL
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            }
            if ((after > 0 || done()) && ++after == 10) break
        }
    }

    /** Runs the export that the Convert screen starts for the split; the page counts of the PDFs it put in the Downloads for [name]. */
    private fun pagesOfTheSplitParts(name: String): List<Int> {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        deviceRuns { (downloads.list()?.size ?: 0) >= 3 }
        assertEquals((1..3).map { "${name}_$it.pdf" }, downloads.list()!!.sorted())
        return (1..3).map { page -> PDDocument.load(File(downloads, "${name}_$page.pdf")).use { it.numberOfPages } }
    }

    @Test
    fun splitOfAThreePagePdfGivesAOnePagePdfForEachPage() {
        // Split PDF runs on a PDF of three pages from the device.
        val (_, convert) = splitOnTheConvertScreen("jobs-split-pages@example.com", "minutes.pdf") {
            addPage(PDPage())
            addPage(PDPage())
        }

        // The Convert screen goes on with the split: its export puts a PDF of each page in the Downloads.
        assertEquals(listOf(1, 1, 1), pagesOfTheSplitParts("minutes"))

        // Then the screen's export status and every notification are gone, and the user is told the download is complete.
        assertFalse(convert.progressText!!.text.toString(), convert.progressText!!.isShown)
        assertEquals(listOf<String>(), notifications())
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun splitOfAPasswordProtectedPdfGoesOnOnceThePasswordIsEntered() {
        val app = RuntimeEnvironment.getApplication()
        // Split PDF runs on a PDF from the device that opens only with its password.
        val (main, convert) = splitOnTheConvertScreen("jobs-split-password@example.com", "locked.pdf") {
            addPage(PDPage())
            addPage(PDPage())
            protect(StandardProtectionPolicy("owner", "secret", AccessPermission()))
        }
        fun status() = convert.progressText?.takeIf { it.isShown }?.text.toString()
        assertEquals("PDF is protected by a password\nPlease enter password", status())

        // The Convert screen's lock button asks for the password, and the user enters it.
        convert.actionButton!!.performClick()
        val asked = shadowOf(main).nextStartedActivity
        assertEquals(PdfPasswordActivity::class.java.name, asked.component!!.className)
        Robolectric.buildActivity(PdfPasswordActivity::class.java, asked).setup()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("secret")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // The split service picks the PDF up again with that password, and asks for it no more (nor calls it wrong).
        assertEquals(PdfConvertService::class.java.name, shadowOf(app).peekNextStartedService()?.component?.className)
        deviceRuns(rounds = 20) { false }
        assertFalse(status(), status().contains("password"))

        // The split opens the PDF with that password: a PDF of each page.
        assertEquals(listOf(1, 1, 1), pagesOfTheSplitParts("locked"))
    }

    @Test
    fun thePasswordOfAProtectedPdfProjectIsStoredOnlyEncrypted() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-pdf-password-stored@example.com")
        // A PDF on the device that opens only with its password, which the user enters where the app asks for it.
        val pdf = pdfOnTheDevice("locked.pdf") { protect(StandardProtectionPolicy("owner", "secret", AccessPermission())) }
        Robolectric.buildActivity(PdfPasswordActivity::class.java, Intent(app, PdfPasswordActivity::class.java).putExtra("item", pdf.path)).setup()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("secret")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // The PDF opened as a project carries the password; its stored entry leaves it out, and loading it gives it back.
        val project = Project.openProjectForPath(pdf.path, app, userPrefs())
        assertEquals("secret", project.password)
        val stored = userPrefs().getString("prefsKeyPdfProject_${project.url}", null)!!
        assertFalse(stored, stored.contains("secret"))
        assertEquals("secret", Project.loadProject(project.url, userPrefs()).password)
    }

    @Test
    fun pdfToolsWithANewPasswordAndChosenPagesGiveALockedPdfOfThosePages() {
        val app = RuntimeEnvironment.getApplication()
        // A PDF of three pages on the device, each of its own width, opened as a project.
        val pdf = pdfOnTheDevice("minutes.pdf") {
            addPage(PDPage(PDRectangle(400f, 600f)))
            addPage(PDPage(PDRectangle(500f, 600f)))
        }
        val project = Project.openProjectForPath(pdf.path, app, userPrefs())

        // Its PDF tools applied with a new password and only the first and the last page.
        val made = runBlocking {
            applyPdfTools(app, project, intArrayOf(0, 2), ExportFormat.PDF, newPassword = "secret", setPassword = true,
                flatten = false, flattenAnnotations = false, flattenRedactions = false, flattenForms = false)
        }!!.single()

        // The file opens only with that password, and holds those two pages.
        assertTrue(runCatching { PDDocument.load(made).close() }.exceptionOrNull() is InvalidPasswordException)
        assertEquals(listOf(612, 500), PDDocument.load(made, "secret").use { doc -> doc.pages.map { it.mediaBox.width.toInt() } })
    }

    @Test
    fun splitOfAnXfaFormOffersContactWhichMailsSupportAboutIt() {
        // Split PDF runs on a PDF from the device that is a form made with Adobe's XFA form designer.
        val (main, convert) = splitOnTheConvertScreen("jobs-split-xfa@example.com", "claim-form.pdf") {
            documentInformation.producer = "Adobe Experience Manager forms PDF forms 6.5"
            documentInformation.creator = "Designer 6.5"
        }

        // The Convert screen's Contact action opens a support mail about the unsupported form at once, not a support dialog.
        convert.actionButton!!.performClick()
        idle()
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail?.action)
        assertEquals("unsupported_xfa_pdf", JSONObject(mail.getStringExtra(Intent.EXTRA_TEXT)!!).getString("reason"))
    }

    /**
     * Runs the export that the Convert screen starts, whose result the stand-in pushes: the push reaches the app's
     * messaging service, which runs the export again to download it. The device's download manager fetches the file
     * and announces it; the files then in the Downloads, by name.
     */
    private fun convertedIntoTheDownloads(): Map<String, File> {
        val app = RuntimeEnvironment.getApplication()
        val queued = fetched.size
        deviceRuns { fetched.size > queued && shadowOf(app).peekNextStartedService() == null }
        assertTrue("nothing was queued with the download manager", fetched.size > queued)
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.associateBy { it.name }
    }

    /** The notifications left up (title / text): none, once a job has ended. */
    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .allNotifications.map { "${it.extras.get(Notification.EXTRA_TITLE)} / ${it.extras.get(Notification.EXTRA_TEXT)}" }

    @Test
    fun pdfToJpgAndToPngOfATwoPagePdfPutThePageImagesInTheDownloads() {
        val app = RuntimeEnvironment.getApplication()
        val (_, convert) = toolOnTheConvertScreen(PdfConvertService.Action.PDF_TO_JPG, "jobs-pdf-jpg@example.com", "minutes.pdf") { addPage(PDPage()) }
        val jpg = convertedIntoTheDownloads()
        assertEquals(listOf("minutes_1.jpg", "minutes_2.jpg"), jpg.keys.sorted())
        assertEquals(listOf<String>(), notifications())
        // The Convert screen's status strip is gone, as after a split, and the user is told the download is complete.
        assertFalse(convert.progressText!!.text.toString(), convert.progressText!!.isShown)
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())

        // Then PDF to PNG of the same PDF.
        startTool(PdfConvertService.Action.PDF_TO_PNG, File(app.cacheDir, "minutes.pdf"))
        val images = convertedIntoTheDownloads()
        assertEquals(listOf("minutes_1.jpg", "minutes_1.png", "minutes_2.jpg", "minutes_2.png"), images.keys.sorted())
        for ((name, file) in images) {
            // A JPEG (its start of image marker) or a PNG (its signature) of the page's size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val start = if (name.endsWith("jpg")) listOf(0xFF, 0xD8) else listOf(0x89, 'P'.code)
            assertEquals(name, start to (612 to 792), file.readBytes().take(2).map { it.toInt() and 0xFF } to (bounds.outWidth to bounds.outHeight))
        }
        assertEquals(listOf<String>(), notifications())
    }

    @Test
    fun compressThenPdfToDocThenCompressAgainOfAPaidUserGiveOneFileEach() {
        // Compress of a two-page PDF gives a PDF of the same pages.
        toolOnTheConvertScreen(PdfConvertService.Action.SHRINK_PDF, "jobs-pdf-paid@example.com", "minutes.pdf", paid = true) { addPage(PDPage()) }
        val files = convertedIntoTheDownloads()
        assertEquals(listOf("minutes.pdf"), files.keys.toList())
        assertEquals(2, PDDocument.load(files.getValue("minutes.pdf")).use { it.numberOfPages })
        assertEquals(listOf<String>(), notifications())

        // Then, in the same session, PDF to DOC of another PDF gives a Word document of its text.
        startTool(PdfConvertService.Action.PDF_TO_DOC, pdfOnTheDevice("report.pdf") {
            PDPageContentStream(this, getPage(0)).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 12f)
                it.newLineAtOffset(72f, 700f)
                it.showText("Minutes of the board meeting")
                it.endText()
            }
        })
        val docs = convertedIntoTheDownloads()
        assertEquals(listOf("minutes.pdf", "report.docx"), docs.keys.sorted())
        val document = ZipFile(docs.getValue("report.docx")).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText() }
        assertTrue(document, "Minutes of the board meeting" in document)
        assertEquals(listOf<String>(), notifications())

        // Then Compress again, of a third PDF.
        startTool(PdfConvertService.Action.SHRINK_PDF, pdfOnTheDevice("agenda.pdf") {})
        assertEquals(listOf("agenda.pdf", "minutes.pdf", "report.docx"), convertedIntoTheDownloads().keys.sorted())
        assertEquals(listOf<String>(), notifications())
    }

    @Test
    fun aFreeToolAsksToValidateTheAddressAndCompressOfAnUnpaidUserToUpgrade() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-pdf-small-unpaid@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().also { screens += it }.get()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles
        // The screens started since the last look: what the start opened by itself is left aside, so a tap's are its own.
        fun opened() = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        fun validation() = main.supportFragmentManager.fragments.filterIsInstance<SetupEmailValidation>().singleOrNull()
        opened()
        assertEquals(null, validation())

        // A free tool, Split PDF, asks the user whose address is not validated yet to validate it, and opens nothing else.
        convert.tapTool(PdfConvertService.Action.SPLIT_PDF)
        val asked = validation()!!
        assertEquals(listOf<String>(), opened())
        // The user validates it: the mail sent, followed (on the stand-in, as the mail's link does), Done tapped.
        (asked.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        SignedInUser.call("POST", "api/email/validate", JSONObject().put("email", "jobs-pdf-small-unpaid@example.com")
            .put("code", BackendServer.mailsTo("jobs-pdf-small-unpaid@example.com").last()))
        asked.closeButton.performClick()
        settle()
        assertEquals(null, validation())

        // The paid tool, Compress, asks the unpaid user to upgrade, and neither asks to validate again nor starts a PDF service.
        convert.tapTool(PdfConvertService.Action.SHRINK_PDF)
        assertEquals(listOf(UpgradeActivity::class.java.name), opened())
        assertEquals(null, validation())
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}

/** Another app's shared files (a mail app's attachment): a content URI that names [file] and types it. */
class SharingAppFiles : ContentProvider() {
    companion object { var file = File("") }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    override fun getType(uri: Uri) = ConvertToPdfService.Format.entries.firstOrNull { it.extension == file.extension }?.mimeType ?: "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * A service's foreground notification as Android keeps it: a service has one, so startForeground with another id takes
 * down the one it showed before (Robolectric's ShadowService leaves that posted).
 */
@Implements(Service::class)
class ForegroundNotifications : ShadowService() {
    @Implementation
    override fun startForeground(id: Int, notification: Notification) {
        if (isLastForegroundNotificationAttached && !isForegroundStopped && lastForegroundNotificationId != id)
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).cancel(lastForegroundNotificationId)
        super.startForeground(id, notification)
    }
}
