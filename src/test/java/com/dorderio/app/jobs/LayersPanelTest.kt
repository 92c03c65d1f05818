package com.dorderio.app.jobs

import android.content.Intent
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.Layers
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.model.LayerType
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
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

/** The design editor's layers panel lists the page's elements, selects the one tapped in the editor, and its buttons say what they do. */
@RunWith(RobolectricTestRunner::class)
class LayersPanelTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    /** The editor a test opened, closed after it so that it takes no later test's events. */
    private var opened: org.robolectric.android.controller.ActivityController<DesignEditorActivity>? = null

    @After
    fun tearDown() {
        opened?.pause()?.stop()?.destroy()
        TestBackend.stop()
    }

    @Test
    fun theLayersPanelListsTheElementsAndSelectsTheTappedOne() {
        val (editor, _) = editorWithATextAndAShape()

        // The top bar's LAYERS opens the panel, whose All tab lists both elements.
        editor.tapBar(R.id.editorTopBar, editor.topBarBounds.getValue(EditorTopBarActionType.LAYERS))
        val panel = editor.pullOutFragment as SimpleEditor
        val list = (panel.fragments[LayerType.ALL.ordinal] as Layers).recyclerView
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Grand Opening", "shape"), rows.map { it.findViewById<TextView>(R.id.tvText).text.toString() })

        // Tapping the text's row selects it in the editor.
        assertTrue(editor.canReach(rows.first()))
        rows.first().performClick()
        idle()
        assertEquals(setOf("el-text"), editor.selectedElementIds)
        assertEquals(listOf("el-text"), editor.selectedElements().map { it.id })

        // The panel's buttons say what they do, those of a search too once the user types one; each is on screen.
        val view = panel.requireView()
        view.findViewById<TextView>(R.id.etSearch).text = "Grand"
        idle()
        val buttons = listOf(R.id.bClose, R.id.bSelectAll, R.id.bPrevious, R.id.bNext, R.id.bReplace, R.id.bReplaceAll, R.id.bSelectAllResults)
            .map { view.findViewById<TextView>(it) }
        assertEquals(listOf("Close", "Select all", "Previous", "Next", "Replace", "Replace all", "Select all results"),
            buttons.map { it.text.toString() })
        assertEquals(listOf<TextView>(), buttons.filter { !editor.canReach(it) })
    }

    /** A text's Spacing picker open: Layer order's Manage opens the layers panel, whose rows are shown in the window. */
    @Test
    fun manageOverTheSpacingPickerShowsTheLayersPanelsRows() {
        val (editor, page) = editorWithATextAndAShape()
        page.trigger(JSONObject().put("cmd", "selection").put("params", JSONArray().put("el-text")).toString())
        idle()
        // The actions bar's buttons, the bar scrolled to each as the user swipes it; the letter spacing typed in the picker, the bar shows the text's actions again
        for (action in listOf("Spacing", "Layer order", "Manage")) {
            if (action == "Layer order") editor.findViewById<EditText>(R.id.etLetterSpacing).setText("5").also { idle() }
            val button = editor.findViewById<ViewGroup>(R.id.llElementActions).children.first { (it as TextView).text.toString() == action }
            button.requestRectangleOnScreen(Rect(0, 0, button.width, button.height), true)
            idle()
            assertTrue(action, editor.canReach(button))
            button.performClick()
            idle()
        }
        val list = ((editor.pullOutFragment as SimpleEditor).fragments[LayerType.ALL.ordinal] as Layers).recyclerView
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { editor.canReach(it) }
        assertEquals("list ${list.width}x${list.height}", listOf("Grand Opening", "shape"), rows.map { it.findViewById<TextView>(R.id.tvText).text.toString() })
    }

    /** A design of the user's on the server (test setup), opened as My Projects opens it; the web editor reports its page's text and shape. */
    private fun editorWithATextAndAShape(): Pair<DesignEditorActivity, EditorWebViewer.JavascriptBridge> {
        val session = SignedInUser.signUp(email = "jobs-layers@example.com", firstName = "Dana")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        opened = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup()
        val editor = opened!!.get()
        idle()
        val (_, page) = editor.answerAsLoaded()
        val text = JSONObject().put("id", "el-text").put("type", "text").put("content", "Grand Opening")
            .put("font", JSONObject().put("family", "Roboto").put("size", 40)).put("anchor", "middle").put("color", "#000000")
        val shape = JSONObject().put("id", "el-shape").put("type", "shape")
        page.trigger(JSONObject().put("cmd", "saved").put("params", JSONObject().put("version", 1).put("elements", JSONArray().put(text).put(shape))).toString())
        idle()
        return editor to page
    }
}
