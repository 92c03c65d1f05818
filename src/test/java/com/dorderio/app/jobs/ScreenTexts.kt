package com.dorderio.app.jobs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.util.setupPicasso
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.activity
import com.dorderio.app.network.PdfConvertService

/** The texts the screen shows: every visible TextView's text. */
fun Activity.visibleTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun collect(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    collect(window.decorView)
    return texts
}

/** The screen the system starts for [intent] sent by another app: the exported activity the app's manifest routes it to. */
fun startedFromOutside(intent: Intent): ActivityController<Activity> {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
    assertTrue("${info.name} is not exported", info.exported)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, Intent(intent).setClassName(info.packageName, info.name))
}

/** Lets background requests to the backend stand-in finish and runs what they post to the main thread. */
fun settle(rounds: Int = 20) = repeat(rounds) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

/**
 * What the merged manifest of a device build starts before the app: the image loader (Dorderio.onCreate's
 * setupPicasso, through Picasso's provider), WorkManager (through androidx.startup) and the Facebook SDK (through its
 * FacebookInitProvider). Robolectric starts none of these providers; each step is skipped where it already ran.
 */
fun startAppServices() {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    try {
        app.setupPicasso(httpClient())
    } catch (e: IllegalStateException) {
        // Already set up by the app's start
    }
    if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
    @Suppress("DEPRECATION")
    if (!com.facebook.FacebookSdk.isInitialized()) com.facebook.FacebookSdk.sdkInitialize(app)
}

/** Taps the view that shows [text]: the nearest clickable view around the visible text. */
fun Activity.clickText(text: String) {
    fun find(view: View): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }
    var view: View? = find(window.decorView) ?: throw AssertionError("\"$text\" is not shown: ${visibleTexts()}")
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
}

/** Whether the user can get to [view]: it has a size and lies inside the window, or inside a scroll view that does. */
fun Activity.canReach(view: View): Boolean {
    if (!view.isShown || view.width <= 0 || view.height <= 0) return false
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    if (at[0] >= 0 && at[1] >= 0 && at[0] + view.width <= window.decorView.width && at[1] + view.height <= window.decorView.height) return true
    val scroller = generateSequence(view.parent) { it.parent }.firstOrNull { it is ScrollView } as ScrollView?
    return scroller != null && canReach(scroller)
}

/** Lets the requests (on background threads) answer and the main looper deliver their results. */
fun idle() = repeat(15) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(100) }

/**
 * The design editor's web page (no script runs here) answers as it does: it reports being loaded, and the design's
 * restrictions ([restrictions], none by default) come back as the value of the script the editor runs. Returns the page's WebView and its bridge.
 */
fun com.dorderio.app.activity.main.DesignEditorActivity.answerAsLoaded(restrictions: String = "{}"): Pair<android.webkit.WebView, com.dorderio.app.utilities.editor.EditorWebViewer.JavascriptBridge> {
    val webView = findViewById<android.widget.FrameLayout>(com.dorderio.businesscards.R.id.flEditorContainer).getChildAt(0) as android.webkit.WebView
    val page = shadowOf(webView).getJavascriptInterface("Android") as com.dorderio.app.utilities.editor.EditorWebViewer.JavascriptBridge
    page.trigger(org.json.JSONObject().put("cmd", "loaded").toString())
    idle()
    shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(restrictions)
    idle()
    return webView to page
}

/** Every fragment of the screen, nested ones included. */
fun FragmentActivity.allFragments(): List<Fragment> {
    fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
    return supportFragmentManager.fragments.flatMap { walk(it) }
}

/** Taps page [position] on the export screen's overview strip, as the screen lays it out: scrolled to, inside the window. */
fun com.dorderio.app.fragments.ExportOverview.tapPage(position: Int) = tapShownRow(position)

/** Test setup: an app on the device, Chat, that takes shared images. */
fun addChatApp() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
    Intent(Intent.ACTION_SEND).setType(com.dorderio.app.network.Format.JPG.mimeType), android.content.pm.ResolveInfo().apply {
        activityInfo = android.content.pm.ActivityInfo().apply {
            packageName = "com.example.chat"; name = "com.example.chat.Share"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.chat" }
        }
        nonLocalizedLabel = "Chat"
    })

/** What the app handed to the Chat app, once it does. */
fun sentToChat(): Intent = (0 until 100).firstNotNullOf {
    settle(1); generateSequence { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.packageName == "com.example.chat" }
}

/** Taps the file picker's source shown as [title]. */
fun com.dorderio.app.widget.FilePicker.choose(title: String) = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
    .single { it.findViewById<TextView>(com.dorderio.businesscards.R.id.tvTitle).text.toString() == title }.performClick()

/** Taps the icon of the design editor's bar [barId] (a Compose bar) found where the bar reported it. */
fun com.dorderio.app.activity.main.DesignEditorActivity.tapBar(barId: Int, bounds: android.graphics.Rect) {
    val bar = findViewById<ViewGroup>(barId).getChildAt(0) as androidx.compose.ui.platform.ViewRootForTest
    bar.semanticsOwner.getAllSemanticsNodes(true)
        .first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.left.toInt() == bounds.left }
        .config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
    idle()
}

/** The list of the popup (a drop-down, a menu) shown last, in its own window. */
@Suppress("UNCHECKED_CAST")
fun shownPopupList(): android.widget.ListView {
    val windows = android.view.WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }.get(android.view.WindowManagerGlobal.getInstance()) as List<View>
    return windows.last().let { root -> generateSequence(listOf(root)) { level -> level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<android.widget.ListView>().first() }
}

/** Picks [title] in the design editor's More menu as the user does: the top bar's More tapped, then the menu's row. */
fun com.dorderio.app.activity.main.DesignEditorActivity.pickInMoreMenu(title: String) {
    tapBar(com.dorderio.businesscards.R.id.editorTopBar, topBarBounds.getValue(com.dorderio.app.ui.compose.editor.EditorTopBarActionType.MORE))
    val list = shownPopupList()
    val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title.toString() == title }
    list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
    idle()
}

/**
 * Taps the list's row of item [index] as the app lays it out on the screen: the list scrolled to it, as the user
 * scrolls, and the row inside the window.
 */
internal fun Recycler<*>.tapShownRow(index: Int) {
    val position = getViewPosition(index)
    recyclerView.scrollToPosition(position)
    idle()
    val row = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
    assertTrue("row $index is not on screen (list ${recyclerView.width}x${recyclerView.height})", row != null && activity!!.canReach(row))
    row!!.performClick()
    idle()
}

/** Taps the Convert screen's cell of [tool]. */
internal fun ConvertFiles.tapTool(tool: PdfConvertService.Action) = tapShownRow(items.indexOf(tool))

/** Taps the view [id] as the user does: the screen's scroll view, if any, scrolled to it, and the view in reach. */
fun Activity.tapInReach(id: Int) = findViewById<View>(id).let { view ->
    (generateSequence(view.parent) { it.parent }.firstOrNull { it is ScrollView } as ScrollView?)?.let {
        val at = android.graphics.Rect(0, 0, view.width, view.height).also { r -> it.offsetDescendantRectToMyCoords(view, r) }
        it.scrollTo(0, at.bottom - it.height)
    }
    assertTrue("${resources.getResourceEntryName(id)} is out of reach", canReach(view))
    view.performClick()
}

/** Lets the drawer's slide run its course: the host draws no frames here, so it runs each frame's scroll step. */
private fun com.dorderio.core.activity.DrawerActivity.slide() = repeat(10) { settle(1); drawerLayout.computeScroll() }

/** Opens the drawer as the user does: the toolbar's navigation button (the hamburger) tapped inside the window. */
fun com.dorderio.core.activity.DrawerActivity.openDrawerByHamburger() {
    val bar = toolbar!!
    val hamburger = (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is android.widget.ImageButton && it.contentDescription == bar.navigationContentDescription }
    assertTrue("the hamburger ${hamburger.width}x${hamburger.height} is out of reach", canReach(hamburger))
    hamburger.performClick()
    slide()
    assertTrue("the hamburger did not open the drawer", drawerLayout.isDrawerOpen(android.view.Gravity.START))
}

/** Picks [item] in the drawer as the user does: the drawer opened, its list scrolled to the item's view, tapped in reach. */
fun com.dorderio.core.activity.DrawerActivity.pickInDrawer(item: com.dorderio.app.DrawerItem) {
    openDrawerByHamburger()
    val title = navigationView.menu.findItem(item.itemId).title.toString()
    val list = navigationView.getChildAt(0) as androidx.recyclerview.widget.RecyclerView
    fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
        row is ViewGroup && generateSequence(listOf<View>(row)) { it.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null } }
            .flatten().any { it is TextView && it.text.toString() == title }
    }
    var row = shown()
    while ((row == null || !canReach(row)) && list.canScrollVertically(1)) { list.scrollBy(0, list.height / 2); idle(); row = shown() }
    assertTrue("\"$title\" is not in reach in the drawer (list ${list.width}x${list.height})", row != null && canReach(row))
    row!!.performClick()
    slide()
}

/**
 * The user starts the app from the launcher, picks the brand kit in the drawer and its Logos tab (the tab strip swiped to
 * it, tapped inside the window, the pager's slide run frame by frame as the host draws none): the main screen and the
 * Logos page, with what the main screen's start opened (its offers) left aside. The main screen's controller goes to
 * [opened], if given, for the test to run its lifecycle.
 */
fun brandKitLogosFromTheLauncher(opened: MutableList<ActivityController<com.dorderio.app.activity.main.MainActivity>>? = null) =
    brandKitPageFromTheLauncher(com.dorderio.businesscards.R.string.logos, com.dorderio.app.fragments.library.BrandKitLogos::class.java, opened)

/** As [brandKitLogosFromTheLauncher], to the brand kit's [tab] and its [page]. */
fun <T> brandKitPageFromTheLauncher(tab: Int, page: Class<T>, opened: MutableList<ActivityController<com.dorderio.app.activity.main.MainActivity>>? = null): Pair<com.dorderio.app.activity.main.MainActivity, T> {
    val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { opened?.add(it) }.get()
    settle()
    main.pickInDrawer(com.dorderio.app.DrawerItem.BRAND_ASSETS)
    settle()
    val assets = main.currentScreen() as com.dorderio.app.fragments.library.BrandAssets
    val tabs = assets.tabLayout!!
    val pageTab = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString() == main.getString(tab) }.view
    tabs.scrollTo(maxOf(0, pageTab.right - tabs.width), 0)
    assertTrue("the ${main.getString(tab)} tab is out of reach", main.canReach(pageTab))
    pageTab.performClick()
    val pager = assets.requireView().findViewById<View>(com.dorderio.businesscards.R.id.vp)
    repeat(10) { settle(1); pager.computeScroll() }
    generateSequence { shadowOf(main).nextStartedActivity }.toList()
    return main to main.allFragments().filterIsInstance(page).single()
}

/** [text] typed into the input of the dialog shown last (a name asked for), and its OK tapped. */
fun answerTheInputDialog(text: String) {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    dialog.findViewById<android.widget.EditText>(android.R.id.input)!!.setText(text)
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    settle()
}

/**
 * The user starts the app from the launcher and picks My projects in the drawer: the main screen and its projects list.
 * The main screen's controller goes to [opened], if given, for the test to close it.
 */
fun myProjectsFromTheLauncher(opened: MutableList<ActivityController<com.dorderio.app.activity.main.MainActivity>>? = null): Pair<com.dorderio.app.activity.main.MainActivity, com.dorderio.app.fragments.UserProjects> {
    val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().also { opened?.add(it) }.get()
    idle()
    main.pickInDrawer(com.dorderio.app.DrawerItem.PROJECTS)
    idle()
    return main to main.currentScreen() as com.dorderio.app.fragments.UserProjects
}

/** The viewer that the user's tap on the design [encodedId]'s row (inside the window) in My projects opens. */
fun Pair<com.dorderio.app.activity.main.MainActivity, com.dorderio.app.fragments.UserProjects>.openDesign(encodedId: String): com.dorderio.app.activity.main.ViewerActivity {
    val (main, projects) = this
    shadowOf(main).clearNextStartedActivities()
    projects.tapShownRow(projects.items.indexOfFirst { (it as? com.dorderio.app.model.Project)?.encodedId == encodedId })
    return Robolectric.buildActivity(com.dorderio.app.activity.main.ViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().also { idle() }
}

/**
 * The user long-presses [row] and, with the drag that starts, lets go over [target] (by default where the row lies): the
 * drag events the system then delivers to the window (started, moved over the target's middle, dropped there, ended).
 */
fun Activity.longPressAndDrop(row: View, target: View = row) {
    assertTrue("the row is out of reach", canReach(row) && canReach(target))
    row.performLongClick()
    val at = IntArray(2).also { target.getLocationInWindow(it) }
    val viewRoot = org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(window.decorView, "getViewRootImpl")
    for (action in listOf(android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DROP, android.view.DragEvent.ACTION_DRAG_ENDED)) {
        val event = org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(at[0] + target.width / 2f).setY(at[1] + target.height / 2f).build()
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(viewRoot, "dispatchDragEvent", org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.DragEvent::class.java, event))
        idle()
    }
}

/**
 * The user logs in on the landing screen (the launcher's, or the one [landingIntent] starts): the e-mail typed,
 * Continue, the password typed on the log-in screen and its button tapped; the screen the log-in opens.
 */
fun logInFromTheLandingScreen(email: String, password: String, landingIntent: Intent? = null): Intent? {
    val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java, landingIntent).setup().get()
    settle()
    landing.findViewById<android.widget.EditText>(com.dorderio.businesscards.R.id.etEmail).setText(email)
    landing.findViewById<View>(com.dorderio.businesscards.R.id.bContinue).performClick()
    settle()
    val login = Robolectric.buildActivity(com.dorderio.app.activity.main.LoginActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    settle()
    login.findViewById<android.widget.EditText>(com.dorderio.businesscards.R.id.etPassword).setText(password)
    login.loginButton.performClick()
    for (i in 0 until 40) { if (login.isFinishing) break; settle(1) }
    assertTrue("the log-in did not end", login.isFinishing)
    return shadowOf(login).nextStartedActivity
}

/** The user picks Settings in the main screen's drawer: the Settings screen it starts. */
fun com.dorderio.app.activity.main.MainActivity.openSettings(): com.dorderio.app.activity.main.SettingsActivity {
    pickInDrawer(com.dorderio.app.DrawerItem.SETTINGS)
    val started = generateSequence { shadowOf(this).nextStartedActivity }.first { it.component?.className == com.dorderio.app.activity.main.SettingsActivity::class.java.name }
    return Robolectric.buildActivity(com.dorderio.app.activity.main.SettingsActivity::class.java, started).setup().get().also { settle() }
}

/** The Settings row titled [title], the list scrolled down to it as the user scrolls, inside the window; null if the list ends without it. */
fun com.dorderio.app.activity.main.SettingsActivity.rowInReach(title: String): View? {
    val list = findViewById<androidx.recyclerview.widget.RecyclerView>(com.dorderio.businesscards.R.id.recycler_view)
    fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> canReach(r) && r.findViewById<TextView>(android.R.id.title)?.text?.toString() == title }
    while (row() == null && list.canScrollVertically(1)) { list.scrollBy(0, list.height / 2); idle() }
    return row()
}

/** Taps the Settings row titled [title], the list scrolled down to it as the user scrolls, inside the window. */
fun com.dorderio.app.activity.main.SettingsActivity.tapRow(title: String) {
    val row = rowInReach(title)
    assertTrue("\"$title\" is not in reach in Settings", row != null)
    row!!.performClick()
}
