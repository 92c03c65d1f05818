package com.dorderio.app.jobs

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.UrlFromClipboardActivity
import de.greenrobot.event.EventBus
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

/** Job: the photo picker's "More" page lists other sources and uses a link from the clipboard as the picked image. */
@RunWith(RobolectricTestRunner::class)
class MediaSourcesTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the screen that opened the picker does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdMediaSelected") selected += event
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun theMorePageListsSourcesAndUsesTheLinkOnTheClipboard() {
        val app = RuntimeEnvironment.getApplication()
        startAppServices()
        EventBus.getDefault().register(this)

        // Opened as the QR code screen opens it to pick a logo.
        val intent = Intent(app, PhotoPickerActivity::class.java).putExtra("argMediaPickingFlow", "EDITOR_QR_LOGO")
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, intent).setup().get()
        idle()

        // The "More" tab is tapped.
        val views = arrayListOf<View>()
        picker.window.decorView.findViewsWithText(views, imagePicker.button.more.key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        views.first().performClick()
        idle()

        // Camera, SVG and the clipboard link are listed.
        val more = picker.allFragments().filterIsInstance<MediaSourcePicker>().single()
        val sources = more.items.map { it.source }
        assertTrue(sources.toString(), sources.containsAll(listOf(
            MediaSourcePicker.Source.TAKE_A_PHOTO, MediaSourcePicker.Source.SVG, MediaSourcePicker.Source.USE_LINK_FROM_CLIPBOARD)))
        val texts = picker.visibleTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Take a photo", "SVG", "Use link from clipboard")))

        // A link to an image is copied, and the clipboard row is tapped: the screen that reads the clipboard opens.
        val link = "https://images.example.com/logos/acme.png"
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", link))
        more.onItemClick(more.recyclerView, sources.indexOf(MediaSourcePicker.Source.USE_LINK_FROM_CLIPBOARD))
        idle()
        val started = shadowOf(picker).nextStartedActivityForResult
        assertNotNull("nothing was started for the clipboard link", started)
        assertEquals(UrlFromClipboardActivity::class.java.name, started.intent.component?.className)

        // It reads the link once its window has focus, then hands it back to the picker.
        val reader = Robolectric.buildActivity(UrlFromClipboardActivity::class.java, started.intent).setup().windowFocusChanged(true).get()
        val deadline = System.currentTimeMillis() + 5000
        while (!reader.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
        shadowOf(picker).receiveResult(started.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        idle()

        // The picker closes and hands the link on as the picked image.
        assertTrue(picker.isFinishing)
        val media = selected.single().item as Media
        assertEquals(link, media.url)
        assertEquals(Media.typeOnlineUrl, media.type)
        assertEquals("png", media.confirmedExtension)
    }
}
