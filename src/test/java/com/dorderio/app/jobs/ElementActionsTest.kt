package com.dorderio.app.jobs

import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.businesscards.R
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowToast

/**
 * The design editor shows the actions of the selected element; a tap runs one (AI write asks the AI service, Translate
 * asks for a language and then translates the text).
 */
@RunWith(RobolectricTestRunner::class)
class ElementActionsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    /**
     * A new design of an unpaid user, opened as My Projects opens one; the web editor answers as its page does (see
     * EditorTopBarTest): loaded, its restrictions, the page's text element (read as LayersPanelTest reads the bridge's
     * elements) and the user's tap selecting it.
     */
    private fun editorWithTextSelected(): DesignEditorActivity {
        val session = SignedInUser.signUp(email = "jobs-actions@example.com", firstName = "Dana")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        idle()
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        val page = shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge
        page.trigger(JSONObject().put("cmd", "loaded").toString())
        idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        idle()
        val text = JSONObject().put("id", "el-text").put("type", "text").put("content", "Grand Opening")
            .put("font", JSONObject().put("family", "Roboto").put("size", 40)).put("anchor", "middle").put("color", "#000000")
        editor.onElementsChanged(listOf(EditorElement(text, editor.editorJson, null, editor, false)))
        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-text")).toString())
        idle()
        return editor
    }

    @Test
    fun theSelectedTextsActionsAreShown() {
        val editor = editorWithTextSelected()
        val shown = editor.visibleTexts()
        for (action in listOf("Edit text", "Improve", "Translate", "Font"))
            assertTrue("$action not in $shown", action in shown)
    }

    @Test
    fun makeItLongerAsksTheAiAndAnUnpaidUserIsOfferedTheUpgrade() {
        val editor = editorWithTextSelected()
        editor.clickText("Improve")
        idle()
        editor.clickText("Make it longer")
        settle()
        // The stand-in refuses the unpaid user ("not enough tokens"); the app offers its upgrade for the AI write.
        val next = shadowOf(editor).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next?.component?.className)
        assertTrue(next!!.getStringExtra("argReason")!!.startsWith("AI write"))
    }

    @Test
    fun translateAsksForTheLanguageAndTranslatesIntoThePickedOne() {
        val editor = editorWithTextSelected()
        editor.clickText("Translate")
        idle()
        val picker = editor.supportFragmentManager.fragments.filterIsInstance<LanguagePicker>().single()
        picker.onItemClick(picker.requireView(), 0)
        settle()
        // The translation was asked for; the stand-in refuses the unpaid user, which the editor reports.
        assertEquals(editor.getString(R.string.please_check_your_connection), ShadowToast.getTextOfLatestToast())
    }
}
