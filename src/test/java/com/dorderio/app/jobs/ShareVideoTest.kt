package com.dorderio.app.jobs

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dorderio.app.VideoSegmentRedirectActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getJsonObject
import kotlinx.coroutines.runBlocking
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
    fun tearDown() {
        DataSource.reset()
        TestBackend.stop()
    }

    /** A clip on the device that the gallery may read. */
    private fun sharableClip(app: android.app.Application): java.io.File {
        val clip = deviceClip(app)
        // Its middle frame, which the platform's thumbnailer reads at a size it shows whole.
        mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "960", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "540")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(clip.path, k, v) }
        ShadowMediaMetadataRetriever.addFrame(clip.path, 2_000_000L, Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return clip
    }

    @Test
    fun aVideoSharedFromAnotherAppBecomesAVideoProject() {
        val app = RuntimeEnvironment.getApplication()
        val clip = sharableClip(app)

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

    @Test
    fun aVideoSharedWhileVideoProjectsExistGoesToTheUsersProjects() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-share-video-add@example.com")
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        val clip = sharableClip(app)
        // A video project the user already has.
        runBlocking { VideoProject.create(app, "Beach trip") }

        // Another app shares a clip: the video redirect hands it on to be added to a video project.
        val share = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip))
        val redirect = startedFromOutside(share).setup().get()
        settle()
        val handOff = shadowOf(redirect).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handOff.component?.className)
        assertTrue(redirect.isFinishing)

        // The main screen opens the user's projects, which list the video project and get the clip.
        val main = Robolectric.buildActivity(MainActivity::class.java, handOff).setup().get()
        idle()
        val projects = main.currentScreen() as UserProjects
        assertEquals(clip.path, projects.arguments?.getString("argAddUriToVideoProject"))
        assertEquals(listOf("Beach trip"), projects.items.filterIsInstance<VideoProject>().map { it.title })
    }
}
