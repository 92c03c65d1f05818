package com.dorderio.app.jobs

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.PageOrderActivity
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PullOutPageOrder
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.utilities.parseProject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Job 14: the page order screen shows a design's pages in order. (The viewer cannot start yet: see the report.) */
@RunWith(RobolectricTestRunner::class)
class PageOrderTest {
    @Before
    fun setUp() {
        // Android's start-up provider would initialise WorkManager; the host manifest declares none.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun pageOrderListsTheDesignsPages() {
        val session = SignedInUser.signUp(email = "jobs-b@example.com", firstName = "Dana")

        // A one-page design of the user's on the server (test setup).
        val create = URL(BackendServer.baseUrl() + "brand/companies/${session.get("user_id")}/designs").openConnection() as HttpURLConnection
        create.requestMethod = "POST"
        create.doOutput = true
        create.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
        create.setRequestProperty("Content-Type", "application/json")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        create.outputStream.use { it.write(JSONObject().put("custom_format", size).toString().toByteArray()) }
        val design = JSONObject(create.inputStream.bufferedReader().readText())
        val pageId = design.getJSONArray("pages").getJSONObject(0).getLong("id")
        val project = parseProject(design)!!

        // Opened with the project as the app's screens pass it ("argProject").
        val intent = Intent(RuntimeEnvironment.getApplication(), PageOrderActivity::class.java).putExtra("argProject", project.serialize())
        val activity = Robolectric.buildActivity(PageOrderActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(activity.isFinishing)

        // The screen is titled after the design and lists its page first, followed by the add-page tile.
        assertEquals("Untitled design", activity.title.toString())
        val pageOrder = activity.supportFragmentManager.fragments.single() as PageOrder
        assertEquals(listOf(pageId, 0L), pageOrder.items.map { it.pageId })

        // The list lies within the window, not pushed below it by the page's options.
        val list = pageOrder.recyclerView
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        assertTrue("list at y=${at[1]}, ${list.height} high", list.height > 0 && at[1] + list.height <= activity.window.decorView.height)

        // The options carry their words: Resize opens the resize screen for the page.
        activity.clickText(activity.getString(R.string.resize))
        assertEquals(ResizeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theEditorsPageOrderShowsItsPageActionsInTheBarAndRunsThemOnThePickedPage() {
        val session = SignedInUser.signUp(email = "jobs-pages@example.com", firstName = "Dana")
        // A two-page design of the user's on the server (test setup).
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("name", "Poster").put("custom_format", size)))
        val designId = created.getString("encoded_id")
        val secondPageId = JSONObject(SignedInUser.call("POST", "business/projects/$designId/pages", JSONObject())).getLong("id")

        // My projects, the design, the viewer's Edit: the editor opens, and its web page answers as loaded.
        val viewer = myProjectsFromTheLauncher().openDesign(designId)
        assertTrue(viewer.canReach(viewer.editButton))
        viewer.editButton.performClick()
        idle()
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(viewer).nextStartedActivity).setup().get()
        idle()
        val (webView, page) = editor.answerAsLoaded()

        // Pages (saved first) opens the page order; the user picks page 2.
        editor.tapBar(R.id.editorBottomBar, editor.bottomBarBounds.getValue(EditorBottomBarAction.PAGES))
        page.trigger(JSONObject().put("cmd", "saved").toString())
        idle()
        val pageOrder = editor.pullOutFragment as PullOutPageOrder
        pageOrder.tapShownRow(1)
        assertEquals(1, pageOrder.currentPosition)

        // The actions bar shows the page actions inside the window.
        val bar = editor.findViewById<ViewGroup>(R.id.llElementActions)
        fun action(word: String) = bar.children.single { (it as TextView).text.toString() == word }
        for (word in listOf("Add page", "Delete", "Duplicate", "Resize"))
            assertTrue("$word: ${bar.children.map { "${(it as TextView).text} ${it.width}x${it.height}" }.toList()}", editor.canReach(action(word)))

        // Duplicate has the web editor copy page 2 into a third page.
        action("Duplicate").performClick()
        idle()
        assertEquals("AppBridge.project.call('design', 'copy', {'design_id': $secondPageId} );", shadowOf(webView).lastEvaluatedJavascript)

        // Delete asks first; a yes has the web editor remove page 2.
        action("Delete").performClick()
        idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("AppBridge.project.call('design', 'remove', {'design_id': $secondPageId, 'silent': true, 'quiet': true} );", shadowOf(webView).lastEvaluatedJavascript)
    }
}
