package com.dorderio.app.jobs

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Job 9: the design editor starts for a design, loads the web editor and hands it the design. */
@RunWith(RobolectricTestRunner::class)
class DesignEditorTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    // Lets background work finish and the main looper deliver its results.

    @Test
    fun theEditorOpensForADesignAndLoadsTheWebEditor() {
        val session = SignedInUser.signUp(email = "jobs-b@example.com", firstName = "Dana")
        val app = RuntimeEnvironment.getApplication()

        // A design of the user's on the server (test setup).
        val create = URL(BackendServer.baseUrl() + "brand/companies/${session.get("user_id")}/designs").openConnection() as HttpURLConnection
        create.requestMethod = "POST"
        create.doOutput = true
        create.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        create.setRequestProperty("Content-Type", "application/json")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        create.outputStream.use { it.write(JSONObject().put("custom_format", size).toString().toByteArray()) }
        val designId = JSONObject(create.inputStream.bufferedReader().readText()).getString("encoded_id")

        // Opened as the create flow opens a new design. The screen is not attached to a window, so the Compose bars
        // are not drawn (their icons are placeholder shapes Compose cannot paint).
        val intent = Intent(app, DesignEditorActivity::class.java).putExtra("argProjectId", designId).putExtra("argFolderId", 0L)
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).create().start().resume().get()
        idle()
        assertFalse(editor.isFinishing)

        // The editor's WebView sits in the screen and loads the web editor, which finds the design in the site cookies.
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        assertEquals(EditorWebViewer.buildEditorUrl(), shadowOf(webView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie(EditorWebViewer.buildEditorUrl()).split("; ")
        assertTrue("project_id=$designId" in cookies)
    }
}
