package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.Layers
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.LayerType
import com.dorderio.app.utilities.projectFrom
import com.dorderio.businesscards.R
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

/** The design editor's layers panel lists the page's elements and selects the one tapped in the editor. */
@RunWith(RobolectricTestRunner::class)
class LayersPanelTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun theLayersPanelListsTheElementsAndSelectsTheTappedOne() {
        val session = SignedInUser.signUp(email = "jobs-layers@example.com", firstName = "Dana")
        val app = RuntimeEnvironment.getApplication()

        // A design of the user's on the server (test setup), opened as My Projects opens one (openDesignEditor).
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size))
        val project = projectFrom(JSONObject(design))!!
        val intent = Intent(app, DesignEditorActivity::class.java).putExtra("argProject", project.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).create().start().resume().get()
        idle()

        // The page's elements as the web editor reports them, read the way the editor reads its bridge's elements.
        val text = JSONObject().put("id", "el-text").put("type", "text").put("content", "Grand Opening")
            .put("font", JSONObject().put("family", "Roboto").put("size", 40)).put("anchor", "middle").put("color", "#000000")
        val shape = JSONObject().put("id", "el-shape").put("type", "shape")
        editor.onElementsChanged(listOf(text, shape).map { EditorElement(it, editor.editorJson, null, editor, false) })

        // The top bar's LAYERS action.
        editor.openLayers()
        idle()
        val panel = editor.pullOutFragment
        assertTrue("pull-out: $panel", panel is SimpleEditor)

        // The All tab lists both elements. The screen is not attached to a window (see DesignEditorTest), so its pager
        // neither gets a layout pass nor fills itself: the layout pass is given by hand, and its adapter makes the All
        // page as the pager would.
        val pager = (panel as SimpleEditor).pager
        layOut(panel.requireView())
        pager.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
        pager.adapter!!.run { startUpdate(pager); instantiateItem(pager, LayerType.ALL.ordinal); finishUpdate(pager) }
        idle()
        val all = panel.fragments[LayerType.ALL.ordinal] as Layers
        assertEquals(LayerType.ALL, all.layerType)
        val list = all.recyclerView
        layOut(list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Grand Opening", "shape"), rows.map { it.findViewById<TextView>(R.id.tvText).text.toString() })

        // Tapping the text's row selects it in the editor.
        rows.first().performClick()
        idle()
        assertEquals(setOf("el-text"), editor.selectedElementIds)
        assertEquals(listOf("el-text"), editor.selectedElements().map { it.id })
    }

    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }
}
