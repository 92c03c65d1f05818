package com.dorderio.app.jobs

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.fragments.fetchCompanies
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.setActiveCompanyId
import com.dorderio.businesscards.R
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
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

/** Job: the design folders of "My projects" list the company's folders from the server and open one when tapped. */
@RunWith(RobolectricTestRunner::class)
class ProjectFoldersTest {
    private val selected = mutableListOf<BusEvent>()

    // Receives the app's bus events, as the projects screen does.
    fun onEvent(event: BusEvent) {
        if (event.command == "cmdProjectFolderSelected") selected += event
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build()) }
        TestBackend.start()
    }

    @After
    fun tearDown() {
        // The test's screens close, so their lists take no events of the next test.
        opened.forEach { it.pause().stop() }
        EventBus.getDefault().unregister(this)
        TestBackend.stop()
        // The open folders the app keeps for the process, which the next test's server may number alike.
        Cache.clearCache()
    }

    /** The folder names that the folders list shows on the screen, in rows the user can reach. */
    private fun ProjectFolders.rowNames(): List<String> {
        val rv = recyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildViewHolder(it) is ProjectFolders.ViewHolder }
            .map { it.findViewById<TextView>(R.id.tvName) }.filter { requireActivity().canReach(it) }.map { it.text.toString() }
    }

    /** The folders list that the main screen shows. */
    private fun MainActivity.shownFolders() = allFragments().filterIsInstance<ProjectFolders>().single()

    /** The main screen opened on "My projects", as DrawerItem.intent() asks for it, and its folders list. */
    private fun openMyProjects(): Pair<MainActivity, ProjectFolders> {
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the app's config, as its start fetches it
        val intent = DrawerItem.PROJECTS.intent().setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }.get()
        // The window's insets as a device without status or navigation bars hands them to the screen.
        ViewCompat.dispatchApplyWindowInsets(main.findViewById(R.id.drawerLayout), WindowInsetsCompat.Builder().build())
        settle()
        return main to main.allFragments().filterIsInstance<ProjectFolders>().single()
    }

    @Test
    fun myProjectsListsTheServersFoldersAndOpensOne() {
        val session = SignedInUser.signUp(email = "jobs-t5@example.com")
        val folders = "brand/companies/${session.getLong("company_id")}/designs-folders"

        // Test setup: a folder of the company's on the backend stand-in, with one folder inside it.
        val clients = JSONObject(SignedInUser.call("POST", folders, JSONObject().put("name", "Clients")))
        SignedInUser.call("POST", folders, JSONObject().put("name", "Acme").put("folder", clients.getLong("id")))
        EventBus.getDefault().register(this)

        val (main, list) = openMyProjects()
        // The folders list holds the root folder from the server as a row.
        assertEquals(listOf("Clients"), list.rowNames())

        // Tapping the folder opens it: the selection is announced and its children are fetched and listed.
        main.clickText("Clients")
        settle()
        assertEquals(ProjectFolder(clients.getLong("id"), "Clients"), selected.single().item)
        // The projects list, now showing the folder's designs, makes its folders row anew: the folders list shown.
        val shown = main.shownFolders()
        assertEquals(clients.getLong("id"), shown.folderId)
        assertEquals(listOf("Acme"), shown.rowNames())
    }

    @Test
    fun aFolderOpenedListsItsDesignsAndGoingBackUpListsTheRootsAgain() {
        val company = SignedInUser.signUp(email = "jobs-t5-open@example.com").getLong("company_id")
        // Test setup: a folder on the backend stand-in holding Classic Card, and Spring flyer at the root.
        val invoices = JSONObject(SignedInUser.call("POST", "brand/companies/$company/designs-folders", JSONObject().put("name", "Invoices 2025")))
        for ((name, folder) in listOf("Classic Card" to invoices.getLong("id"), "Spring flyer" to 0L))
            SignedInUser.call("POST", "brand/companies/$company/designs",
                JSONObject().put("name", name).put("folder", folder).put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        val (main, projects) = myProjectsFromTheLauncher()
        val list = projects.recyclerView
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.filter { main.canReach(it) }.mapNotNull { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() }
        assertEquals(listOf("Spring flyer"), shown())

        // The folder's row tapped lists its design; the device's back lists the root's again.
        main.shownFolders().rowNames().single().let { main.clickText(it) }
        settle()
        assertEquals(listOf("Classic Card"), shown())
        @Suppress("DEPRECATION") main.onBackPressed()
        settle()
        assertEquals(listOf("Spring flyer"), shown())
    }

    /** The main screen's "+" offers My projects' create options; New folder asks for the name, [name] is typed and OK tapped. */
    private fun MainActivity.addFolderFromThePlus(name: String) {
        addFab.performClick()
        settle()
        ShadowDialog.getLatestDialog().clickText("New folder")
        settle()
        answerTheInputDialog(name)
    }

    @Test
    fun aFolderAddedFromTheCreateOptionsIsListedAtOnce() {
        val session = SignedInUser.signUp(email = "jobs-t5-add@example.com")
        SignedInUser.call("POST", "brand/companies/${session.getLong("company_id")}/designs-folders", JSONObject().put("name", "Clients"))
        val (main, list) = openMyProjects()

        // The "+" button offers My projects' create options; New folder asks for the name, and the folder made on the
        // server is listed.
        main.addFolderFromThePlus("Acme")
        assertEquals(listOf("Acme", "Clients"), list.rowNames().sorted())
    }

    /** From the launcher, two folders made one after the other from "+" are both listed at once. */
    @Test
    fun twoFoldersAddedOneAfterTheOtherAreBothListedAtOnce() {
        SignedInUser.signUp(email = "jobs-t5-add-two@example.com")
        runBlocking { Dorderio.sharedConfigRepository.fetchConfig(false) } // the config the app's start fetches
        val (main, _) = myProjectsFromTheLauncher(opened)
        main.addFolderFromThePlus("Acme")
        assertEquals(listOf("Acme"), main.shownFolders().rowNames())
        main.addFolderFromThePlus("Menus")
        assertEquals(listOf("Acme", "Menus"), main.shownFolders().rowNames().sorted())
    }

    @Test
    fun aFolderRedirectOpensTheNamedFolderWhenTheMainScreenStartsFresh() {
        val session = SignedInUser.signUp(email = "jobs-t5-redirect@example.com")
        val folders = "brand/companies/${session.getLong("company_id")}/designs-folders"
        val clients = JSONObject(SignedInUser.call("POST", folders, JSONObject().put("name", "Clients")))
        EventBus.getDefault().register(this)

        // A download into the folder finished: OnDownload opens the folder by its "id:name", and the main screen
        // starts with that intent.
        val app = RuntimeEnvironment.getApplication()
        RedirectTarget.OPEN_FOLDER(app, "${clients.getLong("id")}:Clients")
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        settle()

        // The projects screen opens the folder under its name.
        assertEquals(ProjectFolder(clients.getLong("id"), "Clients"), selected.single().item)
    }

    @Test
    fun aDesignDraggedOntoAFolderRowMovesThereLeavesTheListAndShowsInTheFolder() {
        val company = "brand/companies/${SignedInUser.signUp(email = "jobs-t5-move@example.com").getLong("company_id")}"
        val folder = JSONObject(SignedInUser.call("POST", "$company/designs-folders", JSONObject().put("name", "Invoices 2025"))).getLong("id")
        SignedInUser.call("POST", "$company/designs", JSONObject().put("name", "Spring flyer").put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        val (main, projects) = myProjectsFromTheLauncher(opened)
        val folders = main.allFragments().filterIsInstance<ProjectFolders>().single()

        // The user long-presses the design's row and drags it onto the folder's row: the server moves it there, and it
        // leaves the list.
        fun titles() = (0 until projects.recyclerView.childCount).mapNotNull { projects.recyclerView.getChildAt(it).findViewById<TextView>(R.id.tvTitle) }
        val row = titles().single { it.text == "Spring flyer" }.parent as View
        main.longPressAndDrop(row, (0 until folders.recyclerView.childCount).map { folders.recyclerView.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName)?.text == "Invoices 2025" })
        settle()
        assertTrue(SignedInUser.call("GET", "$company/designs-folders/$folder/resources").contains("Spring flyer"))
        assertEquals(emptyList<String>(), titles().map { it.text.toString() })
        // The folder's row tapped lists it.
        main.shownFolders().rowNames().single().let { main.clickText(it) }
        settle()
        assertEquals(listOf("Spring flyer"), titles().filter { main.canReach(it) }.map { it.text.toString() })
    }
    /** With a workspace active, My projects lists the folders of the company its designs, new folders and moves use. */
    @Test
    fun withAWorkspaceActiveMyProjectsKeepsToTheCompanyItsDesignsAreListedUnder() {
        val session = SignedInUser.signUp(email = "jobs-t5-workspace@example.com")
        val own = "brand/companies/${session.getLong("company_id")}"
        // Test setup: the user's own folder Clients and design Spring flyer; her workspace Cedar & Sage Print (made by
        // her, so she administers it), with its folder Cedar invoices and two designs, is the active one.
        val clients = JSONObject(SignedInUser.call("POST", "$own/designs-folders", JSONObject().put("name", "Clients"))).getLong("id")
        val cedar = JSONObject(SignedInUser.call("POST", "brand/companies", JSONObject().put("name", "Cedar & Sage Print"))).getLong("id")
        SignedInUser.call("POST", "brand/companies/$cedar/designs-folders", JSONObject().put("name", "Cedar invoices"))
        for ((company, name) in listOf(own to "Spring flyer", "brand/companies/$cedar" to "Cedar menu", "brand/companies/$cedar" to "Cedar price list"))
            SignedInUser.call("POST", "$company/designs", JSONObject().put("name", name).put("custom_format", JSONObject().put("width", 800).put("height", 600)))
        runBlocking {
            Dorderio.sharedConfigRepository.fetchConfig(false) // the config the app's start fetches
            Dorderio.repository.fetchCompanies(); Dorderio.userRepository.fetchUserDetails(cedar); RuntimeEnvironment.getApplication().setActiveCompanyId(cedar)
        }
        val (main, projects) = myProjectsFromTheLauncher(opened)
        fun titles() = (0 until projects.recyclerView.childCount).mapNotNull { projects.recyclerView.getChildAt(it).findViewById<TextView>(R.id.tvTitle) }
        // My projects lists one company's folders beside its designs: those of the company its designs are listed under.
        assertEquals(listOf("Spring flyer"), titles().filter { main.canReach(it) }.map { it.text.toString() })
        assertEquals(listOf("Clients"), main.shownFolders().rowNames())

        // Spring flyer dragged onto Clients moves there on the server and leaves the list.
        val folders = main.shownFolders().recyclerView
        main.longPressAndDrop(titles().single().parent as View,
            (0 until folders.childCount).map { folders.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName)?.text == "Clients" })
        settle()
        assertTrue(SignedInUser.call("GET", "$own/designs-folders/$clients/resources").contains("Spring flyer"))
        assertEquals(emptyList<String>(), titles().map { it.text.toString() })

        // "+" New folder Acme is listed at once; Clients tapped lists Spring flyer.
        main.addFolderFromThePlus("Acme")
        assertEquals(listOf("Acme", "Clients"), main.shownFolders().rowNames().sorted())
        main.clickText("Clients")
        settle()
        assertEquals(listOf("Spring flyer"), titles().filter { main.canReach(it) }.map { it.text.toString() })
    }
}
