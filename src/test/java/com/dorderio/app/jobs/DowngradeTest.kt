package com.dorderio.app.jobs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DowngradeTest {
    @Test
    fun cancellationFeedbackAfterStoreCancel() {
        // The session check opens this screen when the store reports the subscription cancelled.
        val app = RuntimeEnvironment.getApplication()
        val intent = intentOf(app, DowngradeActivity::class.java, "argFromInApp" to false)
        val activity = Robolectric.buildActivity(DowngradeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val cancel = activity.findViewById<Button>(R.id.bCancelSubscription)
        // No "keep" choice once the store has cancelled, and nothing is sent before a reason is picked.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bKeepSubscription).visibility)
        assertFalse(cancel.isEnabled)

        activity.findViewById<RadioGroup>(R.id.rgReasons).check(R.id.rbTooExpensive)
        assertTrue(cancel.isEnabled)
        cancel.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The feedback is recorded, thanked for, and the screen closes with OK.
        assertEquals(app.getString(R.string.thank_you_for_giving_us_feedback), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
