package com.dorderio.app.jobs

import android.content.Intent
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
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

/** A tap on an icon of the design editor's top bar runs its action (Layers opens the layers panel); the bottom bar offers the editor's panels. */
@RunWith(RobolectricTestRunner::class)
class EditorTopBarTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun tappingLayersOpensTheLayersPanel() {
        val session = SignedInUser.signUp(email = "jobs-topbar@example.com", firstName = "Dana")

        // A design of the user's (test setup), opened as My Projects opens one; the screen is shown, so its bars are drawn.
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size))
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(JSONObject(design))!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        idle()

        // The Layers icon, found where the bar reported it, tapped.
        val bounds = editor.topBarBounds.getValue(EditorTopBarActionType.LAYERS)
        val bar = editor.findViewById<ViewGroup>(R.id.editorTopBar).getChildAt(0) as ViewRootForTest
        val layers = bar.semanticsOwner.getAllSemanticsNodes(true)
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.left.toInt() == bounds.left }
        layers.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        idle()

        assertTrue("pull-out: ${editor.pullOutFragment}", editor.pullOutFragment is SimpleEditor)

        // The bottom bar offers its panels; a tap on Text picks that panel.
        val bottom = editor.findViewById<ViewGroup>(R.id.editorBottomBar).getChildAt(0) as ViewRootForTest
        val panels = bottom.semanticsOwner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        assertEquals(EditorBottomBarAction.entries.size, panels.size)
        val textBounds = editor.bottomBarBounds.getValue(EditorBottomBarAction.TEXT)
        panels.first { it.boundsInRoot.left.toInt() == textBounds.left }.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        idle()
        assertEquals(EditorBottomBarAction.TEXT, editor.bottomBarState.value)
    }
}
