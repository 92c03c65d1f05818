package com.dorderio.app.jobs

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dorderio.app.VideoSegmentRedirectActivity
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getJsonObject
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** A video shared from another app becomes a video project of the clip, which opens on its parts. */
@RunWith(RobolectricTestRunner::class)
class ShareVideoTest {
    @After
    fun tearDown() = DataSource.reset()

    @Test
    fun aVideoSharedFromAnotherAppBecomesAVideoProject() {
        val app = RuntimeEnvironment.getApplication()
        val clip = deviceClip(app)
        // Its middle frame, which the platform's thumbnailer reads at a size it shows whole.
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "960", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "540")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(clip.path, k, v) }
        ShadowMediaMetadataRetriever.addFrame(clip.path, 2_000_000L, Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Another app shares the clip; the manifest sends it to the video redirect.
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))
        val activity = startedFromOutside(share).setup().get()
        assertTrue(activity is VideoSegmentRedirectActivity)
        settle()

        // A video project of the clip is made and opened on its parts, which show the clip.
        val projectId = JSONArray(usagePreferences.getString("prefsKeyVideoProjects", "[]")).getString(0)
        assertEquals(listOf(clip.path), usagePreferences.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_$projectId")!!.parts.map { it.file?.path })
        val parts = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle()
        val partOrder = parts.supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()
        assertEquals(listOf(clip.path), partOrder.items.map { it.file?.path })
        assertTrue(activity.isFinishing)
    }
}
