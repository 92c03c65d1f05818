package com.dorderio.app.jobs

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import com.dorderio.app.activity.AudioPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.editor.DeviceAudioPicker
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

/** The audio picker lists the device's audio files and hands the tapped one to the video editor. */
@RunWith(RobolectricTestRunner::class)
class DeviceAudioTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the video editor that opened the picker does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdMediaSelected") selected += event
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun theAudioPickerListsDeviceAudioAndHandsTheTappedFileToTheVideo() {
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // One short (empty) WAV file on the device.
        val file = java.io.File(app.cacheDir, "jingle.wav")
        file.writeBytes(wavHeader())
        DeviceMediaStore.songPath = file.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        EventBus.getDefault().register(this)

        // Opened as VideoParts opens it to add audio to the video.
        val intent = Intent(app, AudioPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", "EDITOR_AUDIO")
            .putExtra("argDisableOnlineOptions", true)
        val picker = Robolectric.buildActivity(AudioPickerActivity::class.java, intent).setup().get()
        idle()

        // The gallery page lists the device's audio by file name.
        val gallery = picker.allFragments().filterIsInstance<DeviceAudioPicker>().single()
        picker.selectPage(gallery.screen, false)
        idle()
        if (gallery.items.isEmpty())
            gallery.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.READ_MEDIA_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(file.path, gallery.items.single().fileUrl)
        assertTrue(picker.visibleTexts().toString(), "jingle.wav" in picker.visibleTexts())

        // Tapping the file closes the picker and hands the file on for the video's audio.
        picker.clickText("jingle.wav")
        idle()
        assertTrue(picker.isFinishing)
        val event = selected.single()
        assertEquals(MediaPickingFlow.EDITOR_AUDIO, event.flow)
        assertEquals(file.path, (event.item as Media).fileUrl)
    }

    /** The 44-byte header of a mono 8 kHz 16-bit PCM WAV file with no samples. */
    private fun wavHeader(): ByteArray = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(0)
    }.array()
}
