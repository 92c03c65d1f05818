package com.dorderio.app.jobs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.View
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.UserVideos
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitVideos
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.Recycler
import okhttp3.Request
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Taps the row of the item at [index] in the list, first brought into the window as the user swipes a list to it. */
internal fun Recycler<*>.tapRow(index: Int) {
    recyclerView.scrollToPosition(toAdapterPosition(index))
    idle()
    recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index))!!.itemView.performClick()
    idle()
}

/** A clip on the device, as the platform's media readers see it: 4 s of 1280x720 H.264. */
internal fun deviceClip(app: android.app.Application): File {
    val clip = File(app.filesDir, "Beach.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    DataSource.setFileDescriptorTransform { _, _ -> clip.path }
    mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "4000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1280",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "720").forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(clip.path, k, v) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.path), MediaFormat.createVideoFormat("video/avc", 1280, 720), ByteArray(0))
    return clip
}

/** A saved video project of one clip, added from "My projects" to the user's assets, is uploaded and stored there, and listed on the open brand kit Videos page. */
@RunWith(RobolectricTestRunner::class)
class SaveVideoProjectTest {
    @After
    fun tearDown() {
        DataSource.reset()
        TestBackend.stop()
    }

    /** A signed-up subscriber (the account refresh stored a running subscription, so the brand kit is open to the user), with the app's config, as the app fetches it at launch. */
    private fun subscriber(email: String): android.app.Application {
        TestBackend.start()
        SignedInUser.signUp(email = email)
        userPreferences().edit().putLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, System.currentTimeMillis() + 86_400_000L).commit()
        startAppServices()
        TestBackend.serveUploadBucket()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        return RuntimeEnvironment.getApplication()
    }

    /**
     * "My projects" of the video picker opened for the user's assets; the user taps [project] and "Add video" while the
     * brand kit Videos page is open. The service the app starts runs as the system runs it; its intent is returned with the page.
     */
    private fun addFromMyProjects(app: android.app.Application, project: VideoProject): Pair<Intent, BrandKitVideos> {
        val intent = Intent(app, VideoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", MediaPickingFlow.LIBRARY_VIDEO.name)
            .putExtra("argBrandKitContext", BrandKitContext.USER_ASSETS.ordinal)
            .putExtra("argFolderId", 0L)
        val picker = Robolectric.buildActivity(VideoPickerActivity::class.java, intent).setup().get()
        idle()
        picker.selectPage(Screen.USER_VIDEOS, false)
        idle()
        val myVideos = picker.allFragments().filterIsInstance<UserVideos>().single()
        myVideos.tapRow(myVideos.items.indexOfFirst { (it as? VideoProject)?.id == project.id })
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.button2).performClick()
        settle()

        val page = Screen.BRAND_KIT_VIDEOS.toIntent().setClass(app, ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("argBrandKitContext", BrandKitContext.USER_ASSETS.ordinal) })
        val brandKitVideos = Robolectric.buildActivity(ContainerActivity::class.java, page).setup().get()
            .supportFragmentManager.fragments.filterIsInstance<BrandKitVideos>().single()
        settle()

        val started = shadowOf(app).nextStartedService
        assertEquals(VideoUploadService::class.java.name, started.component!!.className)
        Robolectric.buildService(VideoUploadService::class.java, started).create().startCommand(0, 1)
        settle(40)
        return started to brandKitVideos
    }

    /** The stand-in holds [file] as the user's one video asset, the app says it is finished, and the open Videos page lists it. */
    private fun assertUploadedAndListed(app: android.app.Application, file: File, brandKitVideos: BrandKitVideos) {
        val videos = JSONArray(SignedInUser.call("GET", "brand/companies/${currentCompanyIdString()}/library/videos"))
        assertEquals(1, videos.length())
        val data = videos.getJSONObject(0).getJSONObject("data")
        assertEquals(file.name, data.getString("name"))
        val uploaded = FileUpload.client().newCall(Request.Builder().url(data.getString("file")).build()).execute().use { it.body!!.bytes() }
        assertTrue(file.readBytes().contentEquals(uploaded))

        // The app tells the user it is finished, with the way to "My assets", and its upload's progress is gone.
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        val notification = notifications.single { shadowOf(it).contentText == "Finished" }
        assertEquals(listOf<String>(), notifications.map { "${shadowOf(it).contentTitle} ${shadowOf(it).contentText}" }.filter { "Uploading" in it })
        assertEquals("Go to 'My assets'", notification.actions.single().title.toString())
        assertEquals(listOf(file.name), brandKitVideos.items.mapNotNull { it.name })
    }

    @Test
    fun addingAVideoProjectUploadsItsVideoToTheUsersAssets() {
        val app = subscriber("jobs-video-save@example.com")
        // A clip on the device, as the platform's media readers see it.
        val clip = deviceClip(app)

        // A video project of that clip, as the app creates one from a picked video.
        var project: VideoProject? = null
        VideoProject.create(app, clip.path) { p, error -> project = p; error?.let { throw it } }
        settle()
        assertNotNull(project)

        // The untouched clip itself is handed to the upload service, stored in the user's video assets and listed.
        val (started, brandKitVideos) = addFromMyProjects(app, project!!)
        assertEquals(clip.path, started.getStringExtra("item"))
        assertUploadedAndListed(app, clip, brandKitVideos)
    }

    @Test
    fun aVideoProjectOfPhotosAndAClipIsRenderedAndUploaded() {
        val app = subscriber("jobs-video-save-parts@example.com")
        val clip = deviceClip(app)
        val photos = listOf("Dune", "Sea").map { name ->
            File(app.filesDir, "$name.png").apply { outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }

        // A video project of two photos and the clip, made as the app makes one from picked media.
        var project: VideoProject? = null
        VideoProject.create(app, photos[0].path, fromImage = true) { p, error -> project = p; error?.let { throw it } }
        settle()
        project!!.addVideoOrImage(app, photos[1].path, image = true) { _, error -> error?.let { throw it } }
        settle()
        project!!.addVideoOrImage(app, clip.path) { _, error -> error?.let { throw it } }
        settle()

        // Its parts are joined into the project's video file, which is uploaded, stored in the user's video assets and listed.
        val (started, brandKitVideos) = addFromMyProjects(app, project!!)
        val video = runBlocking { project!!.getAssembledVideoFile(app, "mp4") }
        assertEquals(video.path, started.getStringExtra("item"))
        assertUploadedAndListed(app, video, brandKitVideos)
    }
}
