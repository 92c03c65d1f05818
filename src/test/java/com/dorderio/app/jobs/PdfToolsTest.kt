package com.dorderio.app.jobs

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.dorderio.app.PdfRedirectActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.core.activity.ToolbarActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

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
}
