package com.dorderio.app.jobs

import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Duplicate in the design editor's Pages panel has the web editor copy the page shown. */
@RunWith(RobolectricTestRunner::class)
class PageDuplicateTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun duplicateInThePagesPanelCopiesThePage() {
        val session = SignedInUser.signUp(email = "jobs-duplicate@example.com", firstName = "Dana")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        idle()

        // The web editor answers as in EditorTopBarTest: loaded, its restrictions, then the save Pages asks for.
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        val page = shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge
        page.trigger(JSONObject().put("cmd", "loaded").toString())
        idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        idle()
        editor.openPages()
        page.trigger(JSONObject().put("cmd", "saved").toString())
        idle()

        (editor.pullOutFragment as PageOrder).duplicateButton.performClick()
        idle()
        val pageId = design.getJSONArray("pages").getJSONObject(0).getLong("id")
        assertEquals("AppBridge.project.call('design', 'copy', {'design_id': $pageId} );", shadowOf(webView).lastEvaluatedJavascript)
    }
}
