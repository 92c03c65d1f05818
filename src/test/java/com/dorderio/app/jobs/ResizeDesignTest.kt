package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Project
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.app.widget.TextDrawable
import com.dorderio.core.util.textInputLayout
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.utilities.parseProject
import com.dorderio.businesscards.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job: the resize screen (from the editor or a design's options in My projects) lists the standard sizes; picking one reopens the editor to set the design to that size. */
@RunWith(RobolectricTestRunner::class)
class ResizeDesignTest {

    @Before
    fun setUp() {
        startAppServices()
        TestBackend.start()
        TestBackend.serveStaticHost()
    }

    @After
    fun tearDown() {
        TestBackend.stop()
    }

    @Test
    fun pickingAFormatResizesTheDesignInTheEditor() {
        val session = SignedInUser.signUp(email = "t7-resize@example.com", firstName = "Dana")
        val app = RuntimeEnvironment.getApplication()

        // A square 1080 px design of the user's on the server (test setup).
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("custom_format", size)))
        val project = parseProject(design)!!

        // Opened as the editor's resize action opens it: the project and the (one-based) current page.
        val intent = Intent(app, ResizeActivity::class.java).putExtra("argProject", project.serialize()).putExtra("argEditorCurrentPage", 1)
        val activity = Robolectric.buildActivity(ResizeActivity::class.java, intent).setup().get()
        settleUntilTheList(activity)
        assertFalse(activity.isFinishing)
        assertFalse("the Loading dialog is left over the size list", ShadowDialog.getLatestDialog()?.isShowing == true)

        // The standard size groups of the creation config are listed, then the custom size row (its unit buttons and its
        // button); tapping a group opens its formats.
        assertTrue(activity.supportFragmentManager.fragments.single() is FormatSelection)
        assertEquals(listOf("Resize", "Print", "Social", "px", "in", "cm", "mm", "Resize"), activity.visibleTexts())
        activity.clickText("Print")
        settle()
        assertEquals(listOf("Resize", "Print", "Business Card (3.5 × 2 in)", "Flyer (8.5 × 11 in)", "Social", "px", "in", "cm", "mm", "Resize"),
            activity.visibleTexts())

        // Picking a format reopens the editor on the design's page with the new size to set, and the screen closes.
        activity.clickText("Flyer (8.5 × 11 in)")
        settle()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(project.id, parseProject(editor.getStringExtra("argProject"))!!.id)
        assertEquals(1, editor.getIntExtra("argEditorCurrentPage", 0))
        assertEquals("AppBridge.design.set('size', {\"width\":8.5,\"height\":11,\"unit\":\"in\"});",
            editor.getStringExtra("argOnEditorLoadedJsStringToRun"))
        assertTrue(activity.isFinishing)
    }

    /** A new user's 1080 px square design, and the resize screen that its options' Resize in My projects opens. */
    /** Lets the resize screen load its sizes until its list shows (a slow machine takes more than the usual 3 s), then settles. */
    private fun settleUntilTheList(resize: ResizeActivity) {
        repeat(300) { if (resize.supportFragmentManager.fragments.none { it is FormatSelection }) settle(1) }
        settle(30)
    }

    /** The resize list swiped to its last row, the custom size. */
    private fun customRow(resize: ResizeActivity): View {
        val list = resize.supportFragmentManager.fragments.filterIsInstance<FormatSelection>().single().recyclerView
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        idle()
        return list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
    }

    private fun resizeScreenFromMyProjects(email: String): Pair<ResizeActivity, Project> {
        val session = SignedInUser.signUp(email = email, firstName = "Dana")
        val size = JSONObject().put("width", 1080).put("height", 1080).put("unit", "px")
        val design = JSONObject(SignedInUser.call("POST", "brand/companies/${session.get("user_id")}/designs", JSONObject().put("name", "Spring flyer").put("custom_format", size)))
        val project = parseProject(design)!!

        // The user starts the app, picks My projects in the drawer and long-presses the design's row inside the window, letting go there.
        val (main, projects) = myProjectsFromTheLauncher()
        val position = projects.getViewPosition(projects.items.indexOfFirst { (it as? Project)?.encodedId == project.encodedId })
        projects.recyclerView.scrollToPosition(position)
        idle()
        val row = projects.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
        main.longPressAndDrop(row)
        settle()

        // Its options' Resize opens the resize screen for the design, as the editor's resize opens it.
        val options = main.allFragments().filterIsInstance<ProjectOptions>().single()
        shadowOf(main).clearNextStartedActivities()
        options.tapShownRow(options.items.indexOf(Action.RESIZE))
        settle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ResizeActivity::class.java.name, opened?.component?.className)
        val resize = Robolectric.buildActivity(ResizeActivity::class.java, opened).setup().get()
        settleUntilTheList(resize)
        return resize to project
    }

    @Test
    fun resizeFromADesignsOptionsInMyProjectsResizesItInTheEditor() {
        val (resize, project) = resizeScreenFromMyProjects("t7-resize-projects@example.com")
        assertFalse(resize.isFinishing)
        // Its size list shows with no dialog left over it.
        assertTrue(resize.supportFragmentManager.fragments.single() is FormatSelection)
        assertFalse("${ShadowDialog.getLatestDialog()?.javaClass?.simpleName} is left over the size list", ShadowDialog.getLatestDialog()?.isShowing == true)

        // The design's own size (1080 x 1080 px) asks first whether to make a copy of that size; Cancel keeps the
        // screen, nothing opened.
        for (text in listOf("Social", "Instagram Post (1080 × 1080 px)")) {
            assertTrue("\"$text\" is out of reach", resize.canReach(resize.shownText(text)))
            resize.clickText(text)
            settle()
        }
        val question = ShadowDialog.getLatestDialog() as? AlertDialog
        assertTrue("the \"already of this size\" question is not shown", question?.isShowing == true)
        assertEquals(resize.getString(R.string.the_design_is_already_of_this_size_etc), question!!.findViewById<TextView>(android.R.id.message)?.text.toString())
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(null, shadowOf(resize).nextStartedActivity)

        // A size picked there (its group, then the format, each tapped inside the window) reopens the editor on the
        // design with the new size to set, and the resize screen closes.
        for (text in listOf("Print", "Flyer (8.5 × 11 in)")) {
            assertTrue("\"$text\" is out of reach", resize.canReach(resize.shownText(text)))
            resize.clickText(text)
            settle()
        }
        val started = shadowOf(resize).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, started?.component?.className)
        assertEquals(project.id, parseProject(started.getStringExtra("argProject"))!!.id)
        assertEquals(1, started.getIntExtra("argEditorCurrentPage", 0))
        assertEquals("AppBridge.design.set('size', {\"width\":8.5,\"height\":11,\"unit\":\"in\"});",
            started.getStringExtra("argOnEditorLoadedJsStringToRun"))
        assertTrue(resize.isFinishing)

        // The editor opens the resized design.
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, started).setup().get()
        idle()
        assertFalse(editor.isFinishing)
        assertEquals(project.id, editor.project?.id)
    }

    @Test
    fun aCustomSizeFromTheResizeScreensCustomRowResizesTheDesignInTheEditor() {
        val (resize, project) = resizeScreenFromMyProjects("t7-resize-custom@example.com")

        // The user swipes to the list's last row, the custom size: its unit buttons and its button's word show.
        val row = customRow(resize)
        val units = row.findViewById<android.view.ViewGroup>(R.id.rgUnit)!!
        assertEquals(listOf("px", "in", "cm", "mm"), (0 until units.childCount).map { (units.getChildAt(it) as TextView).text.toString() })
        val button = row.findViewById<TextView>(R.id.bCreate)!!
        assertEquals("Resize", button.text.toString())
        val width = row.findViewById<EditText>(R.id.etWidth)!!
        val height = row.findViewById<EditText>(R.id.etHeight)!!
        val px = units.getChildAt(0)
        for ((name, view) in listOf("width" to width, "height" to height, "px" to px, "Resize" to button)) assertTrue("$name is out of reach", resize.canReach(view))

        // With px picked and the width left empty, the button is refused: the width field tells the minimum.
        px.performClick()
        width.setText("")
        height.setText("400")
        button.performClick()
        settle()
        assertEquals("The minimum allowed width is 16 px", width.textInputLayout?.error?.toString())
        assertEquals(null, shadowOf(resize).nextStartedActivity)

        // 600 x 400 px reopens the editor on the design with that size to set.
        width.setText("600")
        button.performClick()
        settle()
        val started = shadowOf(resize).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, started?.component?.className)
        assertEquals(project.id, parseProject(started.getStringExtra("argProject"))!!.id)
        assertEquals("AppBridge.design.set('size', {\"width\":600,\"height\":400,\"unit\":\"px\"});",
            started.getStringExtra("argOnEditorLoadedJsStringToRun"))
        assertTrue(resize.isFinishing)
    }

    /** The custom row's fields are labelled W and H; 21 x 29.7 cm typed there reaches the editor as 29.7, as typed. */
    @Test
    fun theCustomRowsFieldsShowWAndHAndA29Point7CmHeightReachesTheEditorAsTyped() {
        val (resize, _) = resizeScreenFromMyProjects("t7-resize-cm@example.com")
        val row = customRow(resize)
        val fields = listOf(row.findViewById<EditText>(R.id.etWidth)!!, row.findViewById<EditText>(R.id.etHeight)!!)
        // Each field's label is the start icon of its text field, shown inside the window
        assertEquals(listOf("W", "H"), fields.map { field -> field.textInputLayout?.takeIf { it.isStartIconVisible && resize.canReach(it) }?.startIconDrawable.let { (it as? TextDrawable)?.text } })

        val (cm, button) = row.findViewById<ViewGroup>(R.id.rgUnit)!!.getChildAt(2) to row.findViewById<View>(R.id.bCreate)!!
        assertTrue(resize.canReach(cm) && resize.canReach(button))
        cm.performClick()
        fields[0].setText("21")
        fields[1].setText("29.7")
        button.performClick()
        settle()
        assertEquals("AppBridge.design.set('size', {\"width\":21,\"height\":29.7,\"unit\":\"cm\"});",
            shadowOf(resize).nextStartedActivity?.getStringExtra("argOnEditorLoadedJsStringToRun"))
    }

    private fun android.app.Activity.shownText(text: String): View =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }
}
