package com.dorderio.app.jobs

import android.graphics.Bitmap
import android.net.Uri
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withArguments
import com.squareup.picasso.Picasso
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job: a tap on an image of the licence cart previews it: its thumbnail first, then the image itself (its "/tab/" size trimmed off). */
@RunWith(RobolectricTestRunner::class)
class ImagePreviewTest {
    @After fun tearDown() = TestBackend.stop()

    @Test
    fun thePreviewLoadsTheFullImageAfterItsThumbnail() {
        startAppServices()
        TestBackend.start()

        // A stock image of the cart (test setup): its thumbnail at hand, its address the tablet-sized copy.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "stock/123").apply { mkdirs() }
        val thumb = File(dir, "thumb.png")
        thumb.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val item = Media(Media.typeLibrary).apply {
            thumbUrl = Uri.fromFile(thumb).toString()
            url = Uri.fromFile(dir).toString() + "/tab/beach.png"
            thumbSize = Size(400, 300)
        }

        // Opened as the licence payment pull-out opens a tapped item (PullOutMediaLicensePayment.onItemClick).
        Picasso.get().isLoggingEnabled = true
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        activity.addFragment(DialogScreen.IMAGE_VIEWER.create().withArguments("argLicenseable" to item.toJson()))
        settle()

        val requested = ShadowLog.getLogsForTag("Picasso").map { it.msg }.filter { "created" in it }
        assertTrue("Picasso requests: $requested", requested.any { thumb.path in it })
        assertTrue("Picasso requests: $requested", requested.any { "stock/123/beach.png" in it })
        assertFalse("Picasso requests: $requested", requested.any { "/tab/" in it })
    }
}
