package com.dorderio.app.jobs

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.getkeepsafe.taptargetview.TapTargetView
import java.time.Duration
import android.widget.TextView
import com.dorderio.app.activity.main.ExportActivity
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.fragments.ExportOverview
import org.robolectric.Shadows.shadowOf
import com.dorderio.app.Screen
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
import org.robolectric.shadows.ShadowLog

/**
 * Job: the viewer, opened from My projects, shows a design's pages, each loading its page image, its buttons' words and
 * its page counter; a tap on a page brings the bars back, one on the page field shows Done; its Share hands a page to an app.
 */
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
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("name", "Poster").put("custom_format", size)))
        val designId = created.getString("encoded_id")
        SignedInUser.call("POST", "business/projects/$designId/pages", JSONObject())
        val project = parseProject(JSONObject(SignedInUser.call("GET", "brand/companies/${session.get("user_id")}/designs/$designId")))!!
        assertEquals(2, project.pages.size)

        // The user starts the app, picks My projects in the drawer and taps the design: the viewer opens.
        Picasso.get().isLoggingEnabled = true
        val viewer = myProjectsFromTheLauncher().openDesign(designId)
        assertFalse(viewer.isFinishing)
        // The pinch-to-zoom hint covers the page at first; the user taps it away.
        val hint = (viewer.window.decorView as ViewGroup).children.single { it is TapTargetView }
        hint.tap()
        assertFalse(hint.isAttachedToWindow)

        // The bar's buttons read what they do (Grid for the two pages) inside the window; Search is the PDF editor's alone.
        val shown = viewer.visibleTexts()
        assertTrue(shown.toString(), shown.containsAll(listOf("Close", "Edit", "Fullscreen", "Grid", "Share")))
        assertTrue(listOf(viewer.editButton, viewer.fullscreenButton, viewer.gridButton, viewer.shareButton).all { viewer.canReach(it) })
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
        // The page's picture gets most of the window's height.
        val window = viewer.window.decorView
        assertTrue("page ${photo.width}x${photo.height} in ${window.width}x${window.height}", viewer.canReach(photo) && photo.height > window.height / 2)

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

        // The counter reads "1 of 2" in one row, "of" and "2" beside the page field; a tap on the page field shows
        // Done, which reads its word.
        val counter = listOf(viewer.pageInput, viewer.pagesOfLabel, viewer.totalPagesLabel)
        val bounds = counter.map { view -> IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
        assertTrue(bounds.toString(), counter.all { viewer.canReach(it) } && bounds.zipWithNext().all { (a, b) -> a.right <= b.left && b.left - a.right < 48 } &&
            bounds.all { it.top <= bounds[0].centerY() && bounds[0].centerY() <= it.bottom })
        assertEquals("1 of 2", counter.joinToString(" ") { it.text })
        viewer.pageInput.tap()
        assertTrue(viewer.canReach(viewer.doneButton))
        assertEquals("Done", (viewer.doneButton as TextView).text.toString())
        viewer.doneButton.performClick()
        idle()

        // Share opens the export sheet, which waits for the config (a new user's start leaves it unloaded). Its share
        // targets are inside the window: the user ticks page 2 and taps an app of the device (test setup: one that
        // takes shared images), which gets that page's image.
        TestBackend.serveStaticHost()
        addChatApp()
        viewer.shareButton.performClick()
        val export = Robolectric.buildActivity(ExportActivity::class.java, shadowOf(viewer).nextStartedActivityForResult.intent).setup().get()
        val options = (0 until 100).firstNotNullOf {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            (export.optionsFragment as? ExportOptions)?.takeIf { it.items.isNotEmpty() }
        }
        settle()
        (export.overviewFragment as ExportOverview).tapShownRow(1)
        options.tapShownRow(options.items.indexOfFirst { it.title == "Chat" })
        val sent = sentToChat()
        assertTrue(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!.startsWith("Poster_2_"))
    }

    /** A tap at the middle of the view. */
    private fun View.tap() {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, width / 2f, height / 2f, 0))
        idle()
    }
}
