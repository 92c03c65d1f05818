package com.dorderio.app.jobs

import android.content.DialogInterface
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.restoreHistoryVersion
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.editor.EditorWebViewClient
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.businesscards.R
import com.dorderio.core.util.WeakRefHolder
import kotlinx.coroutines.launch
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer
import java.lang.ref.WeakReference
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
    fun tearDown() {
        TestBackend.stop()
        EditorWebViewClient.recreated = false // shared by all editor clients
    }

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

    @Test
    fun restoringCachedChangesHandsTheWebEditorTheSvgAsOneJavaScriptString() {
        val session = SignedInUser.signUp(email = "jobs-restore@example.com", firstName = "Dana")
        // A design of the user's on the server (test setup), opened in the editor as the create flow opens it.
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val designId = design.getString("encoded_id")
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProjectId", designId).putExtra("argFolderId", 0L)
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).create().start().resume().get()
        idle()

        // Changes to its page were left in the local cache last time; their markup has quotes and a line break.
        val page = ProjectPage().apply { projectId = designId; pageId = design.getJSONArray("pages").getJSONObject(0).getLong("id") }
        val svg = "<svg width=\"1080\" height=\"1080\">\n<text>Say \"hi\"</text></svg>"
        page.cachedSvgFile.writeText(svg)
        editor.lifecycleScope.launch { restoreHistoryVersion(WeakRefHolder(WeakReference(editor)), page, 1, editor) }
        idle()

        // The user restores the changes: the web editor gets the SVG as one well-formed JavaScript string.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("AppBridge.history.call('restore', ${JSONObject.quote(svg)})", shadowOf(editor.currentWebView()!!).lastEvaluatedJavascript)
    }

    @Test
    fun theEditorRecreatesItsWebViewOnceWhenItsRenderProcessIsLostAndGivesUpOnTheNextLoss() {
        EditorWebViewClient.recreated = false
        val session = SignedInUser.signUp(email = "jobs-render@example.com", firstName = "Dana")
        // A design of the user's on the server (test setup), opened in the editor as the create flow opens it.
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProjectId", design.getString("encoded_id")).putExtra("argFolderId", 0L)
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).create().start().resume().get()
        idle()
        fun shown() = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView

        // Nothing on Robolectric loses a render process, so the test calls the WebView's client as the WebView would.
        val lost = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        val first = shown()
        assertTrue(shadowOf(first).webViewClient.onRenderProcessGone(first, lost))
        idle()

        // The editor shows a new WebView loading the web editor; when that one loses its render process too, it gives up.
        val second = shown()
        assertTrue(second !== first)
        assertEquals(EditorWebViewer.buildEditorUrl(), shadowOf(second).lastLoadedUrl)
        assertFalse(shadowOf(second).webViewClient.onRenderProcessGone(second, lost))
    }
}
