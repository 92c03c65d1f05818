package com.dorderio.app.jobs

import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.BottomTab
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.HomeTools
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoPart
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.isVideoEditorEnabled
import com.dorderio.app.widget.VideoPartOptions
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home hub's tools page: it lists the tool cards, and a tool card opens its tool. */
@RunWith(RobolectricTestRunner::class)
class HomeToolsTest {
    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() = TestBackend.stop()

    @Test
    fun theToolsPageShowsItsToolsAndConvertFilesOpensTheConvertTab() {
        SignedInUser.signUp(email = "jobs-t6@example.com")

        // The main screen asked for the Home tab's tools collection, which Home.openCollection opens in the container
        // (the Tools row's "See all" needs Home's template rows, whose fetch this build leaves out).
        val intent = DrawerItem.HOME.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("argTemplatesCollection", TemplateCollection.TOOLS.ordinal)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()

        // The tools page is shown in the main container, titled with the app's tools, with its tool cards (the video editor as its flag says).
        val tools = main.supportFragmentManager.findFragmentById(R.id.container) as HomeTools
        assertEquals(Screen.HOME_TOOLS, tools.screen)
        assertEquals(main.getString(R.string.s_tools, SupportContact.company()), main.title.toString())
        for (card in listOf(R.id.cvConvertFiles, R.id.cvSplitPdf, R.id.cvMergePdf))
            assertTrue(tools.requireView().findViewById<View>(card).isShown)
        assertEquals(isVideoEditorEnabled(), tools.videoEditorView.isShown)

        // The video editor card offers the kinds of part a video starts with; an image part opens the photo picker for a video.
        main.clickText(main.getString(R.string.app_video_editor))
        idle()
        val options = main.supportFragmentManager.fragments.filterIsInstance<VideoPartOptions>().single()
        options.onItemClick(options.requireView(), options.items.indexOf(VideoPart.Type.IMAGE))
        idle()
        val picker = shadowOf(main).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, picker.component?.className)
        assertEquals(MediaPickingFlow.IMAGE_FOR_VIDEO.name, picker.getStringExtra("argMediaPickingFlow"))

        // Convert files posts the command that has the main screen switch to its Convert tab.
        tools.convertFilesView.performClick()
        idle()
        val convert = main.supportFragmentManager.findFragmentById(R.id.container) as ScreenFragment
        assertEquals(Screen.CONVERT, convert.screen)
        assertEquals(BottomTab.CONVERT.index, main.bottomNavigation.currentItem)

        // Its tabs name the sections, and tapping "PDF to … conversion" scrolls the list to the convert-from-PDF actions.
        val tabs = convert.requireView().findViewById<TabLayout>(R.id.tl)
        assertEquals(listOf(main.getString(R.string.organize_pdf), main.getString(R.string.s1_to_s2_conversion, "…", "PDF"),
            main.getString(R.string.s1_to_s2_conversion, "PDF", "…"), main.getString(R.string.pdf_security)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(2)!!.view.performClick()
        idle()
        val list = convert as ConvertFiles
        // The stand-in main layout leaves the container no height, so the list is laid out here.
        list.recyclerView.run { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 400) }
        val pdfToJpg = list.recyclerView.findViewHolderForAdapterPosition(list.toAdapterPosition(list.items.indexOf(PdfConvertService.Action.PDF_TO_JPG)))
        assertEquals(list.recyclerView.paddingTop, pdfToJpg!!.itemView.top)
    }
}
