package com.dorderio.app.jobs

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.tour.BannerCarousel
import com.dorderio.app.fragments.tour.TourBannerVideoEditorFragment
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.fragments.editor.AudioParts
import com.dorderio.app.fragments.editor.DeviceMediaPicker
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getJsonObject
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/** Taps the view in this dialog that shows [text] (for a subscriber, the part options add "Beta" to it). */
internal fun Dialog.clickText(text: String) {
    fun find(view: View): View? = if (view is TextView && view.text.toString().removeSuffix(" Beta") == text) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    var view = find(window!!.decorView) ?: throw AssertionError("\"$text\" is not in the dialog")
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    idle()
}

/**
 * The app's picker that [host] opened last, as the system starts it: the user taps its [tab] and there [file] (a device
 * file that the media store lists; Android grants the gallery's request to read it) or the row that shows [row].
 */
internal fun pickInThePicker(host: Activity, tab: String, file: File? = null, row: String? = null) {
    val intent = shadowOf(host).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val picker = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<FragmentActivity>, intent).setup().get()
    idle()
    picker.clickText(tab)
    idle()
    if (file != null) {
        val gallery = picker.allFragments().filterIsInstance<DeviceMediaPicker>().single()
        shadowOf(picker.application).grantPermissions(gallery.permission)
        if (gallery.items.isEmpty())
            gallery.onRequestPermissionsResult(5002, arrayOf(gallery.permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val index = gallery.items.indexOfFirst { it.fileUrl == file.path }
        gallery.recyclerView.scrollToPosition(gallery.toAdapterPosition(index))
        idle()
        gallery.tapRow(index)
    } else {
        // The "More" list, which the user scrolls down to its last row.
        val more = picker.allFragments().filterIsInstance<MediaSourcePicker>().single()
        more.recyclerView.scrollToPosition(more.items.lastIndex)
        idle()
        picker.clickText(row!!)
    }
    settle()
    assertTrue(picker.isFinishing)
}

/** Job 15: the parts list of a video project duplicates and deletes the selected part and stores the project; an opened audio part moves the video to it; audio, a photo's duration and a fade are added to a project of photos; a Background picked from the Create tab's video banner starts a project of one blank part. */
@RunWith(RobolectricTestRunner::class)
class VideoPartsTest {
    /** The app's preferences outlive a test in this JVM. */
    @After
    fun tearDown() {
        DataSource.reset()
        TestBackend.stop()
    }

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(50) }

    @Test
    fun theSelectedPartIsDuplicatedAndDeletedInTheProject() {
        val (activity, parts) = twoPhotosOnTheirParts()

        // The user taps the first photo and "Duplicate" in its actions.
        parts.tapRow(0)
        activity.clickText("Duplicate")
        idle()

        // The list and the stored project both hold the copy right after the original.
        assertEquals(listOf(VideoPart.Type.IMAGE, VideoPart.Type.IMAGE, VideoPart.Type.IMAGE), storedParts(parts).map { it.type })
        assertEquals(3, parts.items.count { it.type == VideoPart.Type.IMAGE })

        // "Delete" in the photo's actions, confirmed with "Remove": the part leaves the list.
        parts.tapRow(0)
        activity.clickText("Delete")
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, parts.items.count { it.type == VideoPart.Type.IMAGE })
    }

    @Test
    fun openingAnAudioPartMovesTheVideoToIt() {
        // A video project of an audio track laid under an image part.
        val project = VideoProject("video-2")
        project.parts.add(VideoPart(VideoPart.Type.AUDIO).apply { durationMs = 3000L; positionTime = 1000L })
        project.parts.add(VideoPart(VideoPart.Type.IMAGE).apply { durationMs = 3000L; path = "/sdcard/image.png" })
        project.saveToPreferences(moveToTop = true)

        // The audio list of that project, with the audio part selected.
        val intent = Screen.AUDIO_PARTS.toIntent()
            .setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putString("argProjectId", "video-2"); putInt("index", 0) })
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        idle()
        val parts = activity.supportFragmentManager.fragments.filterIsInstance<AudioParts>().single()
        val moves = ArrayList<BusEvent>()
        val listener = object { @Suppress("unused") fun onEventMainThread(event: BusEvent) { if (event.command == "cmdMoveToVideoSegment") moves += event } }
        EventBus.getDefault().register(listener)

        // Tapping the selected audio part opens it: the video moves to the segment it plays under, at its start time.
        parts.onItemClick(parts.requireView(), parts.currentPosition)
        idle()
        EventBus.getDefault().unregister(listener)
        assertEquals(listOf(0 to "1000"), moves.map { it.index to it.text })
    }

    /** A video project of two photos from the device, made as the app makes one from picked photos, opened on its parts as the video redirect opens it. */
    private fun twoPhotosOnTheirParts(): Pair<ContainerActivity, VideoPartOrder> {
        val app = RuntimeEnvironment.getApplication()
        val (dune, sea) = listOf("Dune", "Sea").map { name ->
            File(app.filesDir, "$name.png").apply { outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        var project: VideoProject? = null
        VideoProject.create(app, dune.path, fromImage = true) { p, error -> project = p; error?.let { throw it } }
        settle()
        project!!.addVideoOrImage(app, sea.path, image = true) { _, error -> error?.let { throw it } }
        settle()
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, RedirectTarget.OPEN_VIDEO.destination(app, project!!.id)).setup().get()
        idle()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()
    }

    private fun storedParts(parts: VideoPartOrder) = usagePreferences.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_${parts.project.id}")!!.parts

    @Test
    fun audioFromTheDeviceIsAddedWithItsLength() {
        val (activity, parts) = twoPhotosOnTheirParts()
        // A 5 s WAV file on the device, as the platform's media store and reader see it.
        val song = File(RuntimeEnvironment.getApplication().cacheDir, "jingle.wav").apply { writeBytes(ByteArray(44)) }
        DeviceMediaStore.songPath = song.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        DataSource.setFileDescriptorTransform { _, _ -> song.path }
        ShadowMediaMetadataRetriever.addMetadata(song.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")

        // The list's "Audio" row opens the audio picker, where the user taps the file in the gallery.
        parts.recyclerView.scrollToPosition(0)
        idle()
        activity.clickText("Audio")
        pickInThePicker(activity, "Gallery", song)

        // The parts list shows an audio part of the file, 5 s long, and the stored project holds it.
        val audio = parts.items.single { it.isAudio }
        assertEquals(song.path to 5000L, audio.path to audio.durationMs)
        assertEquals(5000L, storedParts(parts).single { it.isAudio }.durationMs)
    }

    @Test
    fun aPhotosDurationTypedWithThousandsIsStored() {
        val (activity, parts) = twoPhotosOnTheirParts()
        parts.tapRow(0)

        // "Duration" in the photo's actions; the user types 4500 ms, which the field shows grouped, and confirms.
        activity.clickText("Duration")
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(android.R.id.input)!!
        field.setText("4500")
        assertEquals("4,500", field.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(listOf(4500L, 3000L), storedParts(parts).map { it.durationMs })
    }

    @Test
    fun aFadeBetweenTwoPhotosLastsAQuarterOfAPhoto() {
        val (activity, parts) = twoPhotosOnTheirParts()
        parts.tapRow(0)

        // "Insert new" after the first photo, "Video" in the part options, and "Fade" in the video picker's "More".
        activity.clickText("Insert new")
        idle()
        ShadowDialog.getLatestDialog().clickText("Video")
        pickInThePicker(activity, "More", row = "Fade")

        // The fade sits between the photos, capped at a quarter of a 3 s photo.
        val stored = storedParts(parts)
        assertEquals(listOf(VideoPart.Type.IMAGE, VideoPart.Type.FADE, VideoPart.Type.IMAGE), stored.map { it.type })
        assertEquals(750L, stored[1].durationMs)
    }

    /**
     * From the launcher, the Create tab's banner carousel swiped to the video editor banner, whose Try now offers
     * the video part options; Background opens the video editor on a new project of one blank part, which, selected,
     * offers Insert new. My projects lists it as "Untitled"; Video and a clip tapped in the picker's Gallery open
     * the video editor on the clip's part, and the project's row tapped in My projects opens it again.
     */
    @Test
    fun aBackgroundPickedFromTheCreateTabsVideoBannerOpensTheEditorOnOneBlankPart() {
        TestBackend.start()
        SignedInUser.signUp(email = "jobs-video-banner@example.com")
        TestPlayStore.buyYearlyPlan()
        startAppServices()
        val clip = deviceClip(RuntimeEnvironment.getApplication())
        DeviceMediaStore.videoPath = clip.path
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        settle()
        fun pickInTheVideoBanner(option: String) {
            // The bottom bar's Create tab, tapped inside the window (My projects shows no toolbar to open the drawer from).
            val tab = ArrayList<View>().also { main.bottomNavigation.findViewsWithText(it, main.getString(R.string.create_new), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
            assertTrue(main.canReach(tab))
            tab.performClick()
            settle()

            // The carousel swiped right to left, banner by banner (its slide run frame by frame, as the host draws none), to
            // the video editor banner, whose Try now is tapped inside the window.
            val carousel = main.supportFragmentManager.fragments.filterIsInstance<BannerCarousel>().single()
            val pager = carousel.pager
            while (pager.currentItem < carousel.pages.indexOf(Screen.TOUR_BANNER_VIDEO_EDITOR)) {
                val (y, at) = pager.height / 2f to android.os.SystemClock.uptimeMillis()
                for (step in 0..8) pager.dispatchTouchEvent(MotionEvent.obtain(at, at + step * 10, if (step == 0) MotionEvent.ACTION_DOWN else if (step < 8) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_UP, pager.width * (0.9f - step * 0.1f), y, 0))
                repeat(10) { settle(1); pager.computeScroll() }
            }
            val tryNow = carousel.childFragmentManager.fragments.filterIsInstance<TourBannerVideoEditorFragment>().single().actionView!!
            assertTrue("Try now ${tryNow.width}x${tryNow.height} is out of reach", main.canReach(tryNow))
            tryNow.performClick()
            settle()
            val options = ShadowDialog.getLatestDialog()
            assertTrue("no video part options", options != null && options.isShowing)
            options.clickText(option)
            settle()
        }
        fun editor() = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().also { settle() }
        fun ContainerActivity.shownParts() = supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()
        pickInTheVideoBanner("Background")

        val editor = editor()
        val parts = editor.shownParts()
        assertEquals(listOf(VideoPart.Type.BLANK), storedParts(parts).map { it.type })
        assertFalse("Insert new" in editor.visibleTexts())
        parts.tapRow(0)
        assertTrue(editor.visibleTexts().toString(), "Insert new" in editor.visibleTexts())
        assertTrue(main.visibleTexts().toString(), "Untitled" in main.visibleTexts())

        // Video, and the clip tapped in the picker's Gallery: My projects makes its project and opens the editor on it.
        pickInTheVideoBanner("Video")
        pickInThePicker(main, "Gallery", clip)
        assertEquals(listOf(VideoPart.Type.VIDEO to clip.path), editor().shownParts().project.parts.map { it.type to it.file?.path })

        // The project's row tapped in My projects opens the editor on its parts again.
        val projects = main.supportFragmentManager.fragments.filterIsInstance<UserProjects>().single()
        projects.tapShownRow(projects.items.indexOfFirst { it.title == clip.nameWithoutExtension })
        assertEquals(listOf(clip.path), editor().shownParts().project.parts.map { it.file?.path })
    }
}
