package com.dorderio.app.jobs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The device's media store, holding one photo, one video and one audio file at the paths given (stands in for
 * Android's MediaStore provider).
 */
class DeviceMediaStore : ContentProvider() {
    companion object { var photoPath = ""; var videoPath = ""; var songPath = ""; var queries = 0 }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            queries++
            fun under(table: Uri) = uri.toString().startsWith(table.toString())
            // Each kind's row by column; the columns it has no value for read "Camera" (its album), or null for audio.
            val (row, other) = when {
                under(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) -> mapOf(MediaStore.Images.Media._ID to 7, MediaStore.Images.Media.DATA to photoPath,
                    MediaStore.Images.Media.WIDTH to 800, MediaStore.Images.Media.HEIGHT to 600, MediaStore.Images.Media.ORIENTATION to 0,
                    MediaStore.Images.Media.DATE_TAKEN to 1_700_000_000_000L) to "Camera"
                under(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) -> mapOf(MediaStore.Video.Media._ID to 9, MediaStore.Video.Media.DATA to videoPath,
                    MediaStore.Video.Media.WIDTH to 1280, MediaStore.Video.Media.HEIGHT to 720,
                    MediaStore.Video.Media.DATE_TAKEN to 1_700_000_000_000L) to "Camera"
                under(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) -> mapOf(MediaStore.Audio.Media._ID to 3, MediaStore.Audio.Media.DATA to songPath,
                    MediaStore.Audio.Media.DATE_MODIFIED to 1_700_000_000) to null
                else -> return@apply
            }
            addRow(projection!!.map { row[it] ?: other })
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Job 12: the photo picker lists the device's photos and hands the picked one back. */
@RunWith(RobolectricTestRunner::class)
class PickMediaTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the screen that opened the picker does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdMediaSelected") selected += event
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    private fun idle() = repeat(10) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }

    @Test
    fun thePhotoPickerListsDevicePhotosAndHandsThePickedOneBack() {
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // One 8x6 photo on the device.
        val file = java.io.File(app.cacheDir, "beach.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DeviceMediaStore.photoPath = file.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        EventBus.getDefault().register(this)

        // Opened as the video editor's parts list opens it to add an image part.
        val intent = Intent(app, PhotoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", "EDITOR_IMAGE_FOR_VIDEO")
            .putExtra("argOfferSeparateGifOption", true)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        idle()

        // The gallery page asks for photo access; Android answers that it is granted.
        val gallery = picker.allFragments().filterIsInstance<DevicePhotoPicker>().single()
        picker.selectPage(gallery.screen, false)
        idle()
        if (gallery.items.isEmpty())
            gallery.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        // The device photo is listed, and tapping it closes the picker and hands the photo on.
        val photo: Media = gallery.items.single()
        assertEquals(file.path, photo.fileUrl)
        gallery.onItemClick(gallery.recyclerView, gallery.items.indexOf(photo))
        idle()
        assertTrue(picker.isFinishing)
        assertEquals(file.path, (selected.single().item as Media).fileUrl)
    }
}
