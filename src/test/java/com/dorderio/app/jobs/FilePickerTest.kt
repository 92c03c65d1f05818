package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.HomeTools
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.FilePicker
import com.dorderio.businesscards.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /** The home hub's tools page, as Home.openCollection opens it; its Split PDF card opens the file picker's sources. */
    private fun openSplitPdfSources(): Pair<MainActivity, FilePicker> {
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("argTemplatesCollection", TemplateCollection.TOOLS.ordinal)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        (main.supportFragmentManager.findFragmentById(R.id.container) as HomeTools).splitPdfView.performClick()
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
        userPrefs.edit().putString("prefsKeyPdfUrls", "[\"${pdf.path}\"]").putString("prefsKeyPdfFilePathForUrl_${pdf.path}", pdf.path).apply()

        // Split PDF from the tools page asks where the file comes from; "My PDFs" opens the user's PDFs (ConvertFiles.openUserPdfs).
        val (main, picker) = openSplitPdfSources()
        (0 until picker.recyclerView.childCount).map { picker.recyclerView.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvTitle).text.toString() == "My PDFs" }.performClick()
        idle()

        // The list shows the user's PDF.
        val pdfs = main.supportFragmentManager.findFragmentById(R.id.container) as UserPdfs
        assertEquals(listOf("minutes"), pdfs.items.filterIsInstance<Project>().map { it.title })
    }
}
