package com.dorderio.app.jobs

import android.content.Intent
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PullOutAnimations
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A tap on an icon of the design editor's top bar runs its action (Layers opens the layers panel); the bottom bar offers
 * the editor's panels. Once the web editor has answered, Pages shows the design's pages (Duplicate copies the page, Add page
 * adds one, Animation opens the page's animations) and Download, in the More menu, opens the export.
 */
@RunWith(RobolectricTestRunner::class)
class EditorTopBarTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    private lateinit var editorController: ActivityController<DesignEditorActivity>

    /** A design of the user's (test setup), opened as My Projects opens one; the screen is shown, so its bars are drawn. */
    private fun openEditor(design: JSONObject): DesignEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        editorController = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup()
        idle()
        return editorController.get()
    }

    private fun newDesign(): JSONObject {
        val session = SignedInUser.signUp(email = "jobs-topbar@example.com", firstName = "Dana")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        return JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
    }

    @Test
    fun tappingLayersOpensTheLayersPanel() {
        val editor = openEditor(newDesign())

        editor.tapBar(R.id.editorTopBar, editor.topBarBounds.getValue(EditorTopBarActionType.LAYERS))
        assertTrue("pull-out: ${editor.pullOutFragment}", editor.pullOutFragment is SimpleEditor)

        // The bottom bar offers its panels; a tap on Text picks that panel.
        val bottom = editor.findViewById<ViewGroup>(R.id.editorBottomBar).getChildAt(0) as ViewRootForTest
        val panels = bottom.semanticsOwner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        assertEquals(EditorBottomBarAction.entries.size, panels.size)
        editor.tapBar(R.id.editorBottomBar, editor.bottomBarBounds.getValue(EditorBottomBarAction.TEXT))
        assertEquals(EditorBottomBarAction.TEXT, editor.bottomBarState.value)
    }

    /**
     * A printable design (8.5 x 11 in) opened as the user opens it (the launcher, My projects, the design, the viewer's Edit):
     * once the page reports that a change can be undone and redone, the top bar's Undo asks the page to undo, its Layers opens
     * the layers panel, which shows its Undo, and the bar's icons lie apart.
     */
    @Test
    fun onAPrintableDesignTheTopBarsLayersOpensTheLayersPanel() {
        startAppServices()
        val session = SignedInUser.signUp(email = "jobs-topbar-print@example.com", firstName = "Dana")
        val size = JSONObject().put("width", 8.5).put("height", 11).put("unit", "in")
        val designId = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("name", "Flyer").put("custom_format", size))).getString("encoded_id")
        val viewer = myProjectsFromTheLauncher().openDesign(designId)
        assertTrue(viewer.canReach(viewer.editButton))
        viewer.editButton.performClick()
        idle()
        editorController = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(viewer).nextStartedActivity).setup()
        val editor = editorController.get()
        idle()
        val (webView, page) = editor.answerAsLoaded()
        page.trigger(JSONObject().put("cmd", "history.changed").put("params", JSONObject().put("undo", true).put("redo", true)).toString())
        idle()
        // The bar places the icons it now shows, as its next frame does (as Compose's test rule waits for).
        val barView = editor.findViewById<ViewGroup>(R.id.editorTopBar)
        (barView.getChildAt(0) as ViewRootForTest).measureAndLayoutForTest()

        // The user's finger on an icon, where the bar shows it: Undo asks the page to undo, Layers opens the panel.
        fun touch(type: EditorTopBarActionType) {
            val icon = editor.topBarBounds[type] ?: throw AssertionError("$type is not shown")
            val at = IntArray(2).also { barView.getLocationOnScreen(it) }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                barView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, icon.exactCenterX() - at[0], icon.exactCenterY() - at[1], 0))
            idle()
        }
        touch(EditorTopBarActionType.UNDO)
        assertEquals("AppBridge.history.call('undo')", shadowOf(webView).lastEvaluatedJavascript)
        touch(EditorTopBarActionType.LAYERS)
        assertTrue("pull-out: ${editor.pullOutFragment}, the page last asked: ${shadowOf(webView).lastEvaluatedJavascript}",
            editor.pullOutFragment is SimpleEditor)
        assertTrue(editor.canReach((editor.pullOutFragment as SimpleEditor).requireView().findViewById(R.id.bUndo)))

        // The bar's icons (its tap targets) lie apart inside the window.
        val icons = (barView.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.map { it.boundsInRoot }.sortedBy { it.left }
        assertTrue("$icons", icons.zipWithNext().all { (a, b) -> a.right <= b.left } && icons.first().left >= 0 && icons.last().right <= editor.window.decorView.width)
    }

    /**
     * The web editor (no script runs here) answers as its page does: through the "Android" interface it reports being loaded,
     * the design's restrictions come back as the value of the script the editor then runs, and it reports each save the
     * editor asks for. Pages saves the design first, then shows its pages.
     */
    private fun DesignEditorActivity.showPages(): Pair<WebView, PageOrder> {
        val webView = findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        val page = shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge
        page.trigger(JSONObject().put("cmd", "loaded").toString())
        idle()
        assertEquals("AppBridge.permissions.getDefaults()", shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        idle()

        tapBar(R.id.editorBottomBar, bottomBarBounds.getValue(EditorBottomBarAction.PAGES))
        assertEquals("AppBridge.editor.call('save')", shadowOf(webView).lastEvaluatedJavascript)
        page.trigger(JSONObject().put("cmd", "saved").toString())
        idle()
        return webView to (pullOutFragment as PageOrder)
    }

    @Test
    fun pagesShowTheDesignsPagesDuplicateCopiesOneAddPageAddsOneAndDownloadOpensTheExport() {
        val design = newDesign()
        val editor = openEditor(design)

        // Pages shows the design's pages, followed by the add-page tile.
        val (webView, pageOrder) = editor.showPages()
        val pageId = design.getJSONArray("pages").getJSONObject(0).getLong("id")
        assertEquals(listOf(pageId, 0L), pageOrder.items.map { it.pageId })

        // Duplicate in the Pages panel has the web editor copy the page shown.
        pageOrder.duplicateButton.performClick()
        idle()
        assertEquals("AppBridge.project.call('design', 'copy', {'design_id': $pageId} );", shadowOf(webView).lastEvaluatedJavascript)

        // Add page brings the open editor back to the front, which has the web editor append a page of the same size.
        pageOrder.addButton.performClick()
        idle()
        editorController.newIntent(shadowOf(editor).nextStartedActivityForResult.intent)
        idle()
        assertEquals("AppBridge.project.call('design', 'add', { 'size' : {'width': 1080.0, 'height': 1080.0, 'unit': 'px'} });",
            shadowOf(webView).lastEvaluatedJavascript)

        // Download, in the More menu, opens the export screen for the saved design, with its one page selected.
        editor.pickInMoreMenu("Download")
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ExportActivity::class.java.name, started.intent.component!!.className)
        assertEquals(ExportFlow.DOWNLOAD.ordinal, started.intent.getIntExtra("argExportFlow", -1))
        val export = Robolectric.buildActivity(ExportActivity::class.java, started.intent).setup().get()
        settle()
        assertFalse(export.isFinishing)
        assertEquals(listOf(0), export.selectedPages)
    }

    @Test
    fun animationInPagesOpensTheAnimationsOfThatPageWithItsDurationsOpenToAProUser() {
        val editor = openEditor(newDesign())
        // A Pro user (the account refresh stored a running subscription).
        userPreferences().edit().putLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, System.currentTimeMillis() + 86_400_000L).commit()

        editor.showPages().second.animationButton.performClick()
        idle()
        val animations = editor.pullOutFragment as PullOutAnimations
        assertEquals(1, animations.requireArguments().getInt("argEditorCurrentPage"))
        // The durations are not locked behind the upgrade.
        assertNotEquals(TextInputLayout.END_ICON_CUSTOM, animations.requireView().findViewById<TextInputLayout>(R.id.tilPageDuration).endIconMode)
    }
}
