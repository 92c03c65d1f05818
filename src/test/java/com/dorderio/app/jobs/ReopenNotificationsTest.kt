package com.dorderio.app.jobs

import android.content.Intent
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.main.NotificationsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReopenNotificationsTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun notificationsOpenOnceSignedIn() {
        TestBackend.start()
        // The app is open on the landing screen when a reopen asks for the notifications list, signed out.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup()
        val reopen = Intent(RuntimeEnvironment.getApplication(), AppReopenActivity::class.java)
            .putExtra(AppReopenActivity.OPEN_NOTIFICATIONS_SCREEN_EXTRA, true)
        assertTrue(Robolectric.buildActivity(AppReopenActivity::class.java, reopen).setup().get().isFinishing)

        // Back on the landing screen, still signed out, the list waits for the sign-in...
        landing.pause().resume()
        assertNull(shadowOf(landing.get()).nextStartedActivity)

        // ...and opens on the next screen once signed in.
        SignedInUser.signUp()
        landing.pause().resume()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(landing.get()).nextStartedActivity?.component?.className)
    }
}
