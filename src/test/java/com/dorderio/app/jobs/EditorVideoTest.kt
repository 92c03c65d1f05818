package com.dorderio.app.jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.widget.EditText
import com.dorderio.app.fragments.UserVideos
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.fragments.library.BrandKitVideos
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.activity.ContainerActivity
import org.json.JSONArray
import org.junit.Assert.assertTrue
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import android.widget.FrameLayout
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.DeviceVideoPicker
import com.dorderio.app.fragments.editor.PullOutVideoPicker
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getJsonObject
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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

/** A device video picked in the design editor becomes a video project of that clip, whose "Add video" uploads the clip. */
@RunWith(RobolectricTestRunner::class)
class EditorVideoTest {
    @After
    fun tearDown() {
        DataSource.reset()
        TestBackend.stop()
    }

    /**
     * A signed-up user's design open in the editor, whose video pull-out's gallery lists a device clip that the user taps
     * and keeps in "My assets": a video project of the clip is made, and its "Edit or Add video" question is shown.
     */
    private fun aClipPickedInTheEditor(email: String, subscriber: Boolean = false): Triple<DesignEditorActivity, WebView, File> {
        TestBackend.start()
        val session = SignedInUser.signUp(email = email)
        // A subscriber's brand kit, "My assets" included, is open (the account refresh stores the running subscription).
        if (subscriber)
            userPreferences().edit().putLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, System.currentTimeMillis() + 86_400_000L).commit()
        startAppServices()
        TestBackend.serveUploadBucket()
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) }
        val app = RuntimeEnvironment.getApplication()

        // A clip on the device, as the platform's media readers see it.
        val clip = deviceClip(app)
        DeviceMediaStore.videoPath = clip.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)

        // A design of the user's, opened as My Projects opens one; the web editor reports being loaded.
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val intent = Intent(app, DesignEditorActivity::class.java).putExtra("argProject", projectFrom(design)!!.toJson())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
        idle()
        val webView = editor.findViewById<FrameLayout>(R.id.flEditorContainer).getChildAt(0) as WebView
        (shadowOf(webView).getJavascriptInterface("Android") as EditorWebViewer.JavascriptBridge).trigger(JSONObject().put("cmd", "loaded").toString())
        idle()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("{}")
        idle()

        // The editor's video picker; its gallery lists the device video, which the user taps.
        editor.openPullOut(Screen.PULL_OUT_VIDEO_PICKER.create(), true)
        idle()
        val picker = editor.pullOutFragment as PullOutVideoPicker
        val gallery = picker.childFragmentManager.fragments.filterIsInstance<DeviceVideoPicker>().single()
        if (gallery.items.isEmpty())
            gallery.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.READ_MEDIA_VIDEO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        gallery.onItemClick(gallery.recyclerView, gallery.items.indexOfFirst { it.fileUrl == clip.path })
        settle()

        // A video project of the clip is made, and the user keeps it in "My assets".
        val assets = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assets.performItemClick(assets.getChildAt(1), 1, 1)
        idle()
        return Triple(editor, webView, clip)
    }

    @Test
    fun aPickedDeviceVideoBecomesAVideoProject() {
        val (_, _, clip) = aClipPickedInTheEditor("jobs-editor-video@example.com")
        val app = RuntimeEnvironment.getApplication()

        // The project holds the clip, and the user taps "Add video".
        val projectId = usagePreferences.getString("prefsKeyVideoProjects", "[]")!!.let { org.json.JSONArray(it).getString(0) }
        assertEquals(listOf(clip.path), usagePreferences.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_$projectId")!!.parts.map { it.file?.path })
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.button2).performClick()
        settle()

        // The untouched clip itself is handed to the upload service, for the user's assets.
        val started = shadowOf(app).nextStartedService
        assertEquals(VideoUploadService::class.java.name, started.component!!.className)
        assertEquals(clip.path, started.getStringExtra("item"))
        assertEquals(BrandKitContext.EDITOR_USER_ASSETS.ordinal, started.getIntExtra("argBrandKitContext", -1))
    }

    @Test
    fun aClipEditedWithPhotosASongADurationAFadeAndACropIsSavedIntoTheDesign() {
        val (editor, webView, clip) = aClipPickedInTheEditor("jobs-editor-video-parts@example.com", subscriber = true)
        val app = RuntimeEnvironment.getApplication()

        // "Edit": the clip's parts open.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.button1).performClick()
        idle()
        val screen = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        idle()
        val parts = screen.supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()
        fun stored() = usagePreferences.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_${parts.project.id}")!!.parts

        // Two photos after the clip: the part's "Insert new" action, "Image" in the part options, and the device photo
        // tapped in the photo picker's gallery.
        for (name in listOf("Dune", "Sea")) {
            val photo = File(app.filesDir, "$name.png").apply { outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
            DeviceMediaStore.photoPath = photo.path
            parts.tapRow(parts.items.size - 1)
            screen.clickText("Insert new")
            idle()
            ShadowDialog.getLatestDialog().clickText("Image")
            pickInThePicker(screen, "Gallery", photo)
        }
        assertEquals(listOf(VideoPart.Type.VIDEO, VideoPart.Type.IMAGE, VideoPart.Type.IMAGE), stored().map { it.type })

        // A song: the list's "Audio" row opens the audio picker, where the user taps the 8 s file in the gallery.
        val song = File(app.cacheDir, "song.wav").apply { writeBytes(ByteArray(44)) }
        DeviceMediaStore.songPath = song.path
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000")
        DataSource.setFileDescriptorTransform { _, _ -> song.path }
        parts.recyclerView.scrollToPosition(0)
        idle()
        screen.clickText("Audio")
        pickInThePicker(screen, "Gallery", song)
        assertEquals(8000L, stored().single { it.isAudio }.durationMs)
        DataSource.setFileDescriptorTransform { _, _ -> clip.path }

        // The first photo's "Duration": an empty one is refused, 4500 ms is shown grouped and kept.
        parts.tapRow(1)
        screen.clickText("Duration")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(android.R.id.input)!!
        field.setText("")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dialog.isShowing)
        field.setText("4500")
        assertEquals("4,500", field.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(4500L, stored().first { it.isImage }.durationMs)

        // A fade after it: "Insert new", "Video", and "Fade" in the video picker's "More".
        screen.clickText("Insert new")
        idle()
        ShadowDialog.getLatestDialog().clickText("Video")
        pickInThePicker(screen, "More", row = "Fade")
        assertEquals(listOf(VideoPart.Type.AUDIO, VideoPart.Type.VIDEO, VideoPart.Type.IMAGE, VideoPart.Type.FADE, VideoPart.Type.IMAGE), stored().map { it.type })

        // The second photo's "Crop" opens the crop screen on the photo; the user picks "Square" and "Done", and the
        // square part of the 800 x 600 photo is kept as the part's crop.
        parts.tapRow(parts.items.indexOfLast { it.isImage })
        screen.clickText("Crop")
        val cropIntent = shadowOf(screen).nextStartedActivity
        assertEquals(CropImageActivity::class.java.name, cropIntent.component!!.className)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        settle()
        crop.clickText("Square")
        crop.clickText("Done")
        settle()
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
        val area = stored().last { it.isImage }.cropArea!!
        assertTrue(area.toString(), area.width() in 1..600 && Math.abs(area.width() - area.height()) <= 1)

        // The user leaves the parts and saves the project from the pull-out's "My projects" with "Add video": the parts are
        // joined into its video, which is uploaded to "My assets", and the save's progress ends.
        screen.finish()
        editor.openPullOut(Screen.PULL_OUT_VIDEO_PICKER.create(), true)
        idle()
        val picker = editor.pullOutFragment as PullOutVideoPicker
        picker.select(Screen.USER_VIDEOS)
        idle()
        val myProjects = picker.childFragmentManager.fragments.filterIsInstance<UserVideos>().single()
        myProjects.tapRow(myProjects.items.indexOfFirst { (it as? VideoProject)?.id == parts.project.id })
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.button2).performClick()
        settle()
        val started = shadowOf(app).nextStartedService
        assertEquals(VideoUploadService::class.java.name, started.component!!.className)
        Robolectric.buildService(VideoUploadService::class.java, started).create().startCommand(0, 1)
        settle(40)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf<String>(), notifications.map { "${shadowOf(it).contentTitle} ${shadowOf(it).contentText}" }.filter { "Uploading" in it || "Trying" in it })

        // The video is placed in the design, and the pull-out's "My assets" lists it.
        val uploaded = JSONArray(SignedInUser.call("GET", "brand/companies/${currentCompanyIdString()}/library/videos")).getJSONObject(0).getJSONObject("data")
        val placed = shadowOf(webView).lastEvaluatedJavascript.replace("\\/", "/")
        assertTrue(placed, placed.startsWith("AppBridge.design.create(\"video\"") && uploaded.getString("file") in placed)
        picker.select(Screen.BRAND_KIT_VIDEOS)
        settle()
        val myAssets = picker.childFragmentManager.fragments.filterIsInstance<BrandKitVideos>().first()
        assertEquals(listOf(uploaded.getString("name")), myAssets.items.mapNotNull { it.name })
    }
}
