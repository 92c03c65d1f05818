package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.UserVideos
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoProject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The video picker's "My projects" page lists the user's saved video projects and offers to edit or add the tapped one. */
@RunWith(RobolectricTestRunner::class)
class UserVideosTest {

    @Test
    fun savedVideoProjectsAreListedAndTappingOneAsksToEditOrAdd() {
        startAppServices()
        val app = RuntimeEnvironment.getApplication()
        // Two video projects the user saved, through the app's own project creation.
        runBlocking { for (name in listOf("Beach trip", "Birthday")) VideoProject.create(app, name) }

        // Opened as the brand kit's videos screen opens it to add a video to the user's assets.
        val intent = Intent(app, VideoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", MediaPickingFlow.LIBRARY_VIDEO.name)
            .putExtra("argBrandKitContext", BrandKitContext.USER_ASSETS.ordinal)
            .putExtra("argFolderId", 0L)
            .putExtra("argOfferSeparateGifOption", true)
        val picker = Robolectric.buildActivity(VideoPickerActivity::class.java, intent).setup().get()
        idle()
        picker.selectPage(Screen.USER_VIDEOS, false)
        idle()

        // The "My projects" page lists the saved video projects.
        val myVideos = picker.allFragments().filterIsInstance<UserVideos>().single()
        val listed = myVideos.items.filterIsInstance<VideoProject>()
        assertEquals(setOf("Beach trip", "Birthday"), listed.map { it.title }.toSet())

        // Tapping one asks whether to edit it first or add it to the brand kit as it is.
        myVideos.onItemClick(myVideos.recyclerView, myVideos.items.indexOf(listed.first { it.title == "Birthday" }))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val texts = mutableListOf<String>().also { collect(dialog.window!!.decorView, it) }
        assertTrue(texts.toString(), texts.containsAll(listOf("Edit your videos for free using our video editor", "Edit", "Add video")))
        assertFalse(picker.isFinishing)

        // Deleting one (its options' Delete asks first) takes it off the list.
        dialog.dismiss()
        listed.first { it.title == "Beach trip" }.createDeleteDialog(picker)!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Birthday"), myVideos.items.filterIsInstance<VideoProject>().map { it.title })
    }

    private fun collect(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }
}
