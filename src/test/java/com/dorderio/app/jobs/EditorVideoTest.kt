package com.dorderio.app.jobs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import android.widget.FrameLayout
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

    @Test
    fun aPickedDeviceVideoBecomesAVideoProject() {
        TestBackend.start()
        val session = SignedInUser.signUp(email = "jobs-editor-video@example.com")
        startAppServices()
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

        // A video project of the clip is made, and the user keeps it in "My assets" and taps "Add video".
        val assets = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assets.performItemClick(assets.getChildAt(1), 1, 1)
        idle()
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
}
