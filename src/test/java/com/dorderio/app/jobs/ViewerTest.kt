package com.dorderio.app.jobs

import android.content.Intent
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.create.ViewerPage
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.notifyProjectUpdated
import com.dorderio.app.utilities.parseProject
import com.dorderio.businesscards.R
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job: the viewer shows a design's pages, each loading its page image, and its buttons' words; a tap on a page brings the bars back. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    /** Records the commands posted on the app's event bus. */
    class BusRecorder {
        val commands = mutableListOf<String>()
        fun onEvent(event: BusEvent) { commands += event.command }
    }

    private val bus = BusRecorder()

    @Before
    fun setUp() {
        startAppServices()
        TestBackend.start()
        EventBus.getDefault().register(bus)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(bus)
        TestBackend.stop()
    }

    @Test
    fun theViewerShowsEveryPageAndATapLeavesFullscreen() {
        val session = SignedInUser.signUp(email = "jobs-v@example.com", firstName = "Dana")

        // A two-page design of the user's on the server (test setup).
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val designId = created.getString("encoded_id")
        SignedInUser.call("POST", "business/projects/$designId/pages", JSONObject())
        val project = parseProject(JSONObject(SignedInUser.call("GET", "brand/companies/${session.get("user_id")}/designs/$designId")))!!
        assertEquals(2, project.pages.size)

        // Opened as the projects list opens a design for viewing (Projects.openViewer).
        Picasso.get().isLoggingEnabled = true
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java)
            .putExtra("argProject", project.toJson()).putExtra("argSkipEditingOptions", true)
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup().get()
        idle()
        assertFalse(viewer.isFinishing)

        // The bar's buttons read what they do (Grid for the two pages); Search is the PDF editor's alone.
        val shown = viewer.visibleTexts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Close", "Edit", "Fullscreen", "Grid", "Share")))
        assertFalse(viewer.searchButton.isShown)

        // One viewer page per page of the design; the shown page asks for its small thumbnail, then for the larger
        // image (877 px on a phone-sized screen), and shows it.
        assertEquals(listOf(Screen.VIEWER_PAGE, Screen.VIEWER_PAGE), viewer.pages)
        val page = viewer.fragments[0] as ViewerPage
        val requested = ShadowLog.getLogsForTag("Picasso").map { it.msg }.filter { "created" in it }
        for (size in listOf("/344/", "/877/")) {
            val url = project.pages[0].getSizedThumbnailUrl(size, project)
            assertTrue(url, size in url)
            assertTrue("Picasso requests: $requested", requested.any { url in it })
        }
        val photo = page.requireView().findViewById<PhotoView>(R.id.photoView)
        assertNotNull(photo.drawable)

        // Full screen, then a tap on the page: the page posts its click and the viewer shows its bars again.
        viewer.fullscreenButton.performClick()
        idle()
        assertTrue(viewer.viewModel.state.value.fullscreen)
        photo.performClick()
        idle()
        assertTrue(bus.commands.toString(), "cmdClickedViewerPage" in bus.commands)
        assertFalse(viewer.viewModel.state.value.fullscreen)

        // An update of the design announced by the app (notifyProjectUpdated) reaches the open viewer, which takes it.
        val update = parseProject(viewer.project.toJson())!!
        notifyProjectUpdated(viewer, update, moveToTop = false)
        idle()
        assertSame(update, viewer.project)
    }
}
