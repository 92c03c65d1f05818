package com.dorderio.app.jobs

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.BusEvent
import com.dorderio.app.widget.ProjectPagesPicker
import com.dorderio.businesscards.R
import com.dorderio.core.activity.SearchContainerActivity
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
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
import java.util.concurrent.TimeUnit

/**
 * Job 19: scheduling posts. The scheduler is a paid feature: an unpaid user who opens the schedule tab is taken to the unlock-scheduler offer instead of the schedule. Scheduling a
 * multi-page design from My projects first asks which page to post.
 */
@RunWith(RobolectricTestRunner::class)
class SchedulePostsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
    }

    private val picked = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the projects screen does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdPagesSelected") picked += event
    }

    @Test
    fun anUnpaidUserIsOfferedTheSchedulerUnlock() {
        SignedInUser.signUp(email = "jobs-g6@example.com")

        // The main screen asked for the schedule tab, as the app's own DrawerItem.intent() asks for one.
        val intent = DrawerItem.SCHEDULE.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The user has no paid plan (the billing stand-in answers unpaid), so the unlock offer opens and no schedule is shown.
        assertEquals(UnlockSchedulerActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
        assertFalse(main.currentScreen() is Schedule)
    }

    @Test
    fun schedulingATwoPageDesignAsksForThePage() {
        val session = SignedInUser.signUp(email = "jobs-g7@example.com")

        // Test setup: a two-page design of the user's on the backend stand-in.
        val created = JSONObject(SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs",
            JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600))))
        SignedInUser.call("POST", "business/projects/${created.getString("encoded_id")}/pages", JSONObject())
        EventBus.getDefault().register(this)

        // My projects in its schedule flow, opened as the schedule tab's button opens it (Schedule.kt).
        val intent = Screen.USER_PROJECTS.createIntent().setClass(RuntimeEnvironment.getApplication(), SearchContainerActivity::class.java)
            .putExtra("text", "Schedule post").putExtra("item", bundleOf("argScheduleFlow" to true, "argDateTime" to null))
        val screen = Robolectric.buildActivity(SearchContainerActivity::class.java, intent).setup().get()
        settle()
        val projects = screen.allFragments().filterIsInstance<UserProjects>().single()
        assertTrue(projects.scheduleFlow)

        // Tapping the design opens the page picker, listing its two pages. The list is laid out by hand, as the
        // stand-in layouts give it no height.
        val list = projects.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        screen.clickText("Spring flyer")
        settle()
        val picker = screen.supportFragmentManager.fragments.filterIsInstance<ProjectPagesPicker>().single()
        val rows = picker.recyclerView
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        assertEquals(listOf("1", "2"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })

        // Picking page 2 answers the projects screen with page index 1; it schedules that page, and as the user has no
        // paid plan the upgrade screen opens for the scheduler.
        rows.getChildAt(1).performClick()
        settle()
        assertArrayEquals(intArrayOf(1), picked.single().item as IntArray)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, next?.component?.className)
        assertEquals("Scheduler", next?.getStringExtra("argReason"))
    }
}
