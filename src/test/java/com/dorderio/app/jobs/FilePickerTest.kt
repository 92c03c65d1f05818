package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.HomeTools
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.fragments.create.Home
import com.dorderio.app.fragments.tour.BannerCarousel
import com.dorderio.app.fragments.tour.PdfEditorBannerFragment
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.FilePicker
import com.dorderio.businesscards.R
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** A PDF tool asks where its file comes from; a PDF picked on the device is handed to the tool's service. */
@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    /** The home hub's tools page, as Home.openCollection opens it; its Split PDF card (or [tool]) opens the file picker's sources. */
    private fun openSplitPdfSources(tool: HomeTools.() -> View = { splitPdfView }): Pair<MainActivity, FilePicker> {
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("argTemplatesCollection", TemplateCollection.TOOLS.ordinal)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        (main.supportFragmentManager.findFragmentById(R.id.container) as HomeTools).tool().performClick()
        idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single()
    }

    @Test
    fun splitPdfTakesAPdfPickedOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        SignedInUser.signUp(email = "jobs-filepicker@example.com")

        // The file picker asks for the source: the device or the user's PDFs.
        val (main, picker) = openSplitPdfSources()
        assertEquals(FileSource.values().toList(), picker.items.toList())
        val rows = (0 until picker.recyclerView.childCount).map { picker.recyclerView.getChildAt(it) }
        assertEquals(listOf("Device", "My PDFs"), rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })

        // "Device" opens the system's file picker for a PDF, which answers with a PDF file.
        rows[0].performClick()
        idle()
        val request = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("application/pdf", request.intent.type)
        val pdf = File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        idle()

        // The split service is started with the picked file.
        val service = shadowOf(app).nextStartedService
        assertEquals(PdfConvertService::class.java.name, service.component!!.className)
        assertEquals(PdfConvertService.Action.SPLIT_PDF.ordinal, service.getIntExtra("index", -1))
        assertEquals(Uri.fromFile(pdf), service.data)
    }

    @Test
    fun myPdfsListsThePdfsOfTheUserOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        SignedInUser.signUp(email = "jobs-mypdfs@example.com")
        TestBackend.serveStaticHost()

        // Test setup: a PDF of the user's on the device, listed as the app's download of a PDF lists it (DownloadReceiver).
        val pdf = File(app.filesDir, "minutes.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        listAsDownloadedPdfs(pdf)

        // Split PDF from the tools page asks where the file comes from; "My PDFs" opens the user's PDFs (ConvertFiles.openUserPdfs).
        val (main, picker) = openSplitPdfSources()
        picker.choose("My PDFs")
        idle()

        // The list shows the user's PDF.
        val pdfs = main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs
        assertEquals(listOf("minutes"), pdfs.items.filterIsInstance<Project>().map { it.title })
    }

    @Test
    fun theDrawersMyPdfsListsTheDownloadedPdfs() {
        val app = RuntimeEnvironment.getApplication()
        SignedInUser.signUp(email = "jobs-drawer-pdfs@example.com")
        // The local PDFs are listed once the sizes they are measured in are loaded (the creation config, on the static host).
        TestBackend.serveStaticHost()
        // Test setup: two PDFs the app downloaded, listed as it lists them.
        listAsDownloadedPdfs(*listOf("invoice", "menu").map { File(app.filesDir, "$it.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") } }.toTypedArray())

        // The drawer's "My PDFs" shows both.
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.PDFS.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle()
        val pdfs = main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs
        assertEquals(setOf("invoice", "menu"), pdfs.items.filterIsInstance<Project>().map { it.title }.toSet())
    }

    @Test
    fun splitOfAPdfThatCannotBeReadShowsItsFailureOnTheConvertScreen() {
        val app = RuntimeEnvironment.getApplication()
        SignedInUser.signUp(email = "jobs-split-status@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles

        // The split service runs as Split PDF starts it for a device pick (above), on a file that is no readable PDF.
        val pdf = File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        Robolectric.buildService(PdfConvertService::class.java, Intent(app, PdfConvertService::class.java)
            .putExtra("index", PdfConvertService.Action.SPLIT_PDF.ordinal).setData(Uri.fromFile(pdf))).create().startCommand(0, 1)
        settle()

        // The Convert screen's status strip tells of the failure and offers to upload another PDF.
        assertEquals("Failed to upload report.pdf\nUnable to read selected PDF", convert.progressText?.takeIf { it.isShown }?.text.toString())
        assertTrue(convert.actionButton!!.isShown)
    }

    @Test
    fun myPdfsPickedFromHomesEditPdfToolOpensTheUsersPdfs() {
        SignedInUser.signUp(email = "jobs-homepdfs@example.com")
        // Online, so Home loads its rows (its tools row among them) from the stand-in.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        TestBackend.serveStaticHost()
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(30)

        // Home's tools row: Edit PDF asks where the file comes from (the picker tagged with Home's hash code).
        val home = main.supportFragmentManager.findFragmentById(R.id.container) as Home
        val tools = home.getViewPosition(home.items.indexOfFirst { it.type == HomeSectionType.TOOLS })
        home.recyclerView.scrollToPosition(tools)
        idle()
        val editPdf = home.recyclerView.findViewHolderForAdapterPosition(tools)!!.itemView.findViewById<View>(R.id.cvEditPdf)
        assertTrue(main.canReach(editPdf))
        editPdf.performClick()
        idle()

        // "My PDFs" opens the user's PDFs in Home's place.
        main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().choose("My PDFs")
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is UserPdfs)
    }

    @Test
    fun pdfEditorBannerOnHomeOpensAPdfPickedFromMyPdfs() {
        val app = RuntimeEnvironment.getApplication()
        signUpAsPro("jobs-homepdfs-edit@example.com")
        // Test setup: a PDF of the user's on the device, listed as the app's download of a PDF lists it.
        val pdf = File(app.filesDir, "brochure.pdf").also { file -> PDDocument().use { it.addPage(PDPage()); it.save(file) } }
        listAsDownloadedPdfs(pdf)
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.HOME.intent().setClass(app, MainActivity::class.java)).setup().get()
        settle(30)

        // Home's banner carousel: the PDF editor banner asks for a PDF to edit; "My PDFs" opens the user's PDFs.
        val carousel = main.supportFragmentManager.fragments.filterIsInstance<BannerCarousel>().single()
        carousel.pager.currentItem = carousel.pages.indexOf(Screen.TOUR_BANNER_PDF_EDITOR)
        idle()
        carousel.childFragmentManager.fragments.filterIsInstance<PdfEditorBannerFragment>().single().actionView!!.performClick()
        idle()
        main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().choose("My PDFs")
        idle()

        // Tapping the PDF goes back to Home, which asks whether to edit or view it; "Edit" opens it.
        (main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs).tapShownRow(0)
        val choice = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing && it.listView != null }
        assertEquals(listOf("Edit", "View"), (0 until choice.listView.adapter.count).map { choice.listView.adapter.getItem(it).toString() })
        shadowOf(choice.listView).performItemClick(0)
        settle(30)
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("brochure", JSONObject(viewer.getStringExtra("argProject")!!).getString("title"))
    }

    @Test
    fun mergePdfsFromMyPdfsSelectsTheTappedPdfs() {
        val app = RuntimeEnvironment.getApplication()
        signUpAsPro("jobs-merge-pick@example.com")
        // Test setup: two PDFs of the user's on the device, listed as the app's download of a PDF lists them.
        val pdfs = listOf("offer", "terms").map { File(app.filesDir, "$it.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") } }
        listAsDownloadedPdfs(*pdfs.toTypedArray())

        // Merge PDFs from the tools page, "My PDFs": the user's PDFs open for the merge.
        val (main, picker) = openSplitPdfSources { mergePdfView }
        picker.choose("My PDFs")
        idle()
        val list = main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs

        // Tapping both PDFs selects them, numbered in the order tapped, for the merge.
        list.tapShownRow(1)
        list.tapShownRow(0)
        assertEquals(listOf(2, 1), listOf(0, 1).map { list.getSelectionNumber(it) })
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) === list)
    }

    @Test
    fun compressPdfFromMyPdfsCompressesTheTappedPdf() {
        val app = RuntimeEnvironment.getApplication()
        signUpAsPro("jobs-compress-pick@example.com")
        // Test setup: a PDF of the user's on the device, listed as the app's download of a PDF lists it.
        val pdf = File(app.filesDir, "brochure.pdf").also { file -> PDDocument().use { it.addPage(PDPage()); it.save(file) } }
        listAsDownloadedPdfs(pdf)

        // The Convert tab's Compress PDF asks where the file comes from; "My PDFs" opens the user's PDFs.
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles
        convert.tapTool(PdfConvertService.Action.SHRINK_PDF)
        idle()
        main.supportFragmentManager.fragments.filterIsInstance<FilePicker>().single().choose("My PDFs")
        idle()

        // Tapping the PDF exports it as a small PDF.
        (main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs).tapShownRow(0)
        val export = shadowOf(app).nextStartedService
        assertEquals(PdfExportService::class.java.name, export.component!!.className)
        assertEquals(ExportFormat.SMALL_PDF.ordinal, export.getIntExtra(PdfExportService.EXTRA_FORMAT, -1))
    }

    /** Signs up a user who buys the yearly Pro plan on the upgrade screen, whose PDF tools are paid ones. */
    private fun signUpAsPro(email: String) {
        SignedInUser.signUp(email = email)
        TestPlayStore.buyYearlyPlan()
        TestBackend.serveStaticHost()
    }

    /** Lists [pdfs] as the user's PDFs on the device, as the app's download of a PDF lists them (DownloadReceiver). */
    private fun listAsDownloadedPdfs(vararg pdfs: File) {
        userPrefs.edit().putString("prefsKeyPdfUrls", pdfs.joinToString(",", "[", "]") { "\"${it.path}\"" })
            .apply { pdfs.forEach { putString("prefsKeyPdfFilePathForUrl_${it.path}", it.path) } }.apply()
    }
}
