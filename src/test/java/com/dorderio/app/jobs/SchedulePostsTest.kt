package com.dorderio.app.jobs

import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.Schedule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Job 19: scheduling posts. The scheduler is a paid feature: an unpaid user who opens the schedule tab is taken to the unlock-scheduler offer instead of the schedule.
 */
@RunWith(RobolectricTestRunner::class)
class SchedulePostsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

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
}
