package com.dorderio.app.jobs

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Dorderio
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun pdfOpenedFromAnotherAppShowsInTheViewer() {
        val app = RuntimeEnvironment.getApplication()
        TestBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Another app asks to view a PDF; the manifest sends that to PdfRedirectActivity.
        val pdf = File(app.cacheDir, "minutes.pdf").apply { writeText("%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n") }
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
    }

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

    /** Split PDF, started on the Convert screen (as the drawer opens it) on a PDF from the device that [prepare] makes. */
    private fun splitOnTheConvertScreen(email: String, name: String, prepare: PDDocument.() -> Unit) =
        toolOnTheConvertScreen(PdfConvertService.Action.SPLIT_PDF, email, name, prepare)

    /** The Convert screen's [tool] (as the drawer opens it) started on a PDF from the device that [prepare] makes. */
    private fun toolOnTheConvertScreen(tool: PdfConvertService.Action, email: String, name: String, prepare: PDDocument.() -> Unit): Pair<MainActivity, ConvertFiles> {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        TestBackend.start()
        TestBackend.serveUploadBucket()
        SignedInUser.signUp(email = email)
        // The config the app fetches at its start (the stand-in's, with the uploads' access key).
        runBlocking { Dorderio.configRepository().fetchConfig(false) }
        val main = Robolectric.buildActivity(MainActivity::class.java, DrawerItem.CONVERT.intent().setClass(app, MainActivity::class.java)).setup().get()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ConvertFiles
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.cacheDir, name)
        PDDocument().use { doc ->
            doc.addPage(PDPage())
            doc.prepare()
            doc.save(pdf)
        }
        Robolectric.buildService(PdfConvertService::class.java, Intent(app, PdfConvertService::class.java)
            .putExtra("index", tool.ordinal).setData(Uri.fromFile(pdf))).create().startCommand(0, 1)
        settle()
        return main to convert
    }

    /** Runs the export that the Convert screen starts for the split; the page counts of the PDFs it put in the Downloads for [name]. */
    private fun pagesOfTheSplitParts(name: String): List<Int> {
        val app = RuntimeEnvironment.getApplication()
        val export = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(PdfExportService::class.java.name, export.component!!.className)
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        Robolectric.buildService(PdfExportService::class.java, export).create().startCommand(0, 3)
        settle()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(3, downloads.list()!!.size)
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

        // Then the screen's export status and its notification are gone, and the user is told the download is complete.
        assertFalse(convert.progressText!!.text.toString(), convert.progressText!!.isShown)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .allNotifications.map { "${it.extras.get(Notification.EXTRA_TEXT)}" }
        assertTrue("$notifications", notifications.none { "minutes" in it })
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
        val again = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(PdfConvertService::class.java.name, again.component!!.className)
        Robolectric.buildService(PdfConvertService::class.java, again).create().startCommand(0, 2)
        settle()
        assertFalse(status(), status().contains("password"))

        // The split opens the PDF with that password: a PDF of each page.
        assertEquals(listOf(1, 1, 1), pagesOfTheSplitParts("locked"))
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
     * Runs the export that the Convert screen starts for [tool], whose result the stand-in pushes: the push reaches the
     * app's messaging service, which runs the export again to download it. The device's download manager fetches the
     * file and announces it; the names of the files that were then put in the Downloads.
     */
    private fun convertedIntoTheDownloads(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        val downloadManager = app.getSystemService(DownloadManager::class.java)
        val downloads = shadowOf(downloadManager)
        for (startId in 3..4) {
            val export = generateSequence { shadowOf(app).nextStartedService }.lastOrNull() ?: break
            assertEquals(PdfExportService::class.java.name, export.component!!.className)
            Robolectric.buildService(PdfExportService::class.java, export).create().startCommand(0, startId)
            for (i in 0 until 50) { settle(1); if (downloads.requestCount > 0) break }
        }
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        settle()
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list()!!.sorted()
    }

    @Test
    fun pdfToJpgOfATwoPagePdfPutsThePageImagesInTheDownloads() {
        toolOnTheConvertScreen(PdfConvertService.Action.PDF_TO_JPG, "jobs-pdf-jpg@example.com", "minutes.pdf") { addPage(PDPage()) }
        assertEquals(listOf("minutes_1.jpg", "minutes_2.jpg"), convertedIntoTheDownloads())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        for (page in 1..2) {
            // A JPEG (its start of image marker) of the page's size.
            val file = File(downloads, "minutes_$page.jpg")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            assertEquals(listOf(0xFF, 0xD8) to (612 to 792), file.readBytes().take(2).map { it.toInt() and 0xFF } to (bounds.outWidth to bounds.outHeight))
        }
    }
}
