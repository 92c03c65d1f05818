package com.dorderio.app.jobs

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.PageOrderActivity
import com.dorderio.app.fragments.editor.PageOrder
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
}
