/*
 * Builds CopyToClipboardActivity through its createIntent with a link, a success message and an
 * error message, then creates it. It pumps the main looper until the activity is finishing or five
 * seconds pass. It then checks that the clipboard holds the link, that the activity is finishing
 * and that the latest toast is the success message.
 */
package com.dorderio.app.jobs

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import com.dorderio.businesscards.R
import com.dorderio.core.util.CopyToClipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun copyToClipboardActivityCopiesTheSharedLinkAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val link = "https://example.com/designs/abc123"
        // Built through the activity's own factory, as a share action would.
        val intent = CopyToClipboardActivity.createIntent(app, link, R.string.link_copied_to_clipboard, R.string.an_error_occurred)
        val activity = Robolectric.buildActivity(CopyToClipboardActivity::class.java, intent).create().get()

        // The copy runs on the main dispatcher, then the message and the finish on a background one.
        val deadline = System.currentTimeMillis() + 5000
        // Idling only runs main-thread work, so the sleep gives the background part time to
        // finish. The deadline keeps a stuck copy from hanging the test; the assertions below then
        // fail instead.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs anything the background step posted back just before the loop ended.
        shadowOf(Looper.getMainLooper()).idle()

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(activity.isFinishing)
        // Matching the success string rather than the error string shows the copy succeeded.
        assertEquals(app.getString(R.string.link_copied_to_clipboard), ShadowToast.getTextOfLatestToast())
    }
}
