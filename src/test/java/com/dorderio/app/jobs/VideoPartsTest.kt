package com.dorderio.app.jobs

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.AudioParts
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.usagePreferences
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getJsonObject
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Job 15: the parts list of a video project duplicates and deletes the selected part and stores the project; an opened audio part moves the video to it. */
@RunWith(RobolectricTestRunner::class)
class VideoPartsTest {
    /** The app's preferences outlive a test in this JVM. */
    @After
    fun tearDown() = TestBackend.stop()

    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(50) }

    @Test
    fun theSelectedPartIsDuplicatedAndDeletedInTheProject() {
        // A video project of one image part, stored as the app stores its video projects.
        val project = VideoProject("video-1")
        project.parts.add(VideoPart(VideoPart.Type.IMAGE).apply { durationMs = 3000L })
        project.saveToPreferences(moveToTop = true)

        // The parts list of that project, with its first part selected.
        val intent = Screen.VIDEO_PART_ORDER.toIntent()
            .setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putString("argProjectId", "video-1"); putInt("index", 0) })
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        idle()
        val parts = activity.supportFragmentManager.fragments.filterIsInstance<VideoPartOrder>().single()

        // The user taps "Duplicate" in the part's actions.
        BusEvent("cmdElementActionSelected", obj = ElementActionType.PartDuplicate).post()
        idle()

        // The list and the stored project both hold the copy right after the original.
        val stored = usagePreferences.getJsonObject<VideoProject>("prefsKeyVideoProjectForId_video-1")!!
        assertEquals(listOf(VideoPart.Type.IMAGE, VideoPart.Type.IMAGE), stored.parts.map { it.type })
        assertEquals(2, parts.items.count { it.type == VideoPart.Type.IMAGE })

        // The project changed elsewhere (the copy removed) tells the open list, which shows the change.
        stored.parts.removeAt(1)
        stored.notifyUpdated()
        idle()
        assertEquals(1, parts.items.count { it.type == VideoPart.Type.IMAGE })

        // Duplicated again, then "Delete" in the part's actions, confirmed with "Remove": the part leaves the list.
        BusEvent("cmdElementActionSelected", obj = ElementActionType.PartDuplicate).post()
        idle()
        BusEvent("cmdElementActionSelected", obj = ElementActionType.PartDelete).post()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, parts.items.count { it.type == VideoPart.Type.IMAGE })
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
}
