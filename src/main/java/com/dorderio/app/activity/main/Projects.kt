package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.DrawerItem
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.activity.main.ProjectsOnEventMainThread6.onEventMainThread as executeAction
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.ProjectActionHandlerV
import com.dorderio.app.utilities.editorIntent
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.openProject
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.showUnknownError
import com.dorderio.app.utilities.sizeInMb
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.setCallerId
import com.dorderio.core.util.startActivity
import com.dorderio.core.util.withArgs
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.runOnMain
import app.ui.TextMatcher
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import com.dorderio.core.util.ref

/**
 * Base of the screens that list projects (designs, imported PDFs and video projects): loads them
 * page by page through [fetchItems], parses the server's entries with [parseProject], and keeps
 * the search text, the open folder and the item an action was picked for.
 */
abstract class Projects : RecyclerScreenFragment<MediaItem>() {

    /** Name the screen is reported under in analytics. */
    open val trackingName: String
        get() = defaultTrackingName

    val defaultTrackingName: String
        get() = (screen as? Screen)?.name?.lowercase()?.replace('_', ' ') ?: javaClass.simpleName

    /** Where an export or import was started from, for analytics. */
    open val via: String
        get() = trackingName

    open val viaSuffix: String
        get() = via

    open var searchQuery: String = ""

    /** The search text, under the name search hosts read it. */
    open val query: String
        get() = searchQuery

    open fun setQuery(query: String) {
        searchQuery = query
    }

    /** Format of the file being imported to PDF, if any. */
    open var pdfFormat: ConvertToPdfService.Format? = null

    open var format: ConvertToPdfService.Format?
        get() = pdfFormat
        set(value) {
            pdfFormat = value
        }

    open var selectedPage: Int? = null

    /** A PDF edit waits for a permission answer. */
    open var pendingPdfEdit: Boolean = false

    open var awaitingPermissionResult: Boolean
        get() = pendingPdfEdit
        set(value) {
            pendingPdfEdit = value
        }

    open var pendingViewId: Int? = null

    /** Whether a file pick offers every supported format rather than PDFs only. */
    var allSupportedFormats = false
        @JvmName("assignAllSupportedFormats") set

    open fun setAllSupportedFormats(value: Boolean) {
        allSupportedFormats = value
    }

    open val isPdfOnly: Boolean
        get() = showsPdfsOnly()

    /** The screen was opened from the create flow. */
    open var fromCreateFlow = false

    /** The folder whose entries are shown; 0 is the root. */
    open val currentFolderId: Long
        get() = 0L

    open val selectionMode: ProjectViewHolder.SelectionMode
        get() = ProjectViewHolder.SelectionMode.NONE

    /** The item an action (export, merge, share, ...) was picked for. */
    var selectedItem: MediaItem? = null

    /** The item whose options were opened last. */
    var actionProject: MediaItem? = null

    var exportFormat: ExportFormat? = null

    var openAfterExport = false

    /** Set while bus events are to be left to the base handlers only. */
    var ignoreEvents = false

    /** Template permissions of company templates, by template id. */
    val templateRestrictions = HashMap<Long, JSONObject>()

    /** Entries added here that the server has not listed yet. */
    private val pendingEntries = LinkedHashSet<MediaItem>()

    val currentDataKey: String
        get() = dataKey

    val searchType: String
        get() = dataKey

    val isReloadable: Boolean
        get() = isEmpty()

    val isListEmpty: Boolean
        get() = isEmpty()

    val recyclerItems: List<MediaItem>
        get() = items

    override val headerCount: Int
        get() = foldersViewCount()

    override val showsEmptyView: Boolean
        get() = showsEmptyText()

    override val emptyMessageRes: Int
        get() = emptyTextId().takeIf { it != 0 } ?: super.emptyMessageRes

    override val refreshOnResume: Boolean
        get() = shouldFetch()

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_project

    override fun getItemLayoutId(viewType: Int): Int = getLayoutId(viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<MediaItem> =
        if (isSpecialViewType(viewType)) createDefaultViewHolder(v, viewType) else ProjectViewHolder(this, v)

    /** Header, footer, loading and empty rows use negative view types. */
    fun isSpecialViewType(viewType: Int): Boolean = viewType < 0

    fun isAdItem(item: MediaItem): Boolean = item.asset != null

    fun matchesSearch(text: String): Boolean = TextMatcher.matchesQuery(text, searchQuery)

    open fun showsBanners() = true

    open fun showsDateHeaders() = true

    open fun isUserLibrary() = false

    open fun editable() = false

    open fun showsPdfsOnly() = false

    open fun onBottomBarHeightChanged(bottom: Int) = Unit

    /** Rows of folders shown above the projects. */
    open fun foldersViewCount(): Int = 0

    open fun showsEmptyText(): Boolean = true

    /** Text shown when the list is empty; 0 for the default. */
    open fun emptyTextId(): Int = 0

    open fun showsFab(): Boolean = false

    open fun canLoadFromServer(): Boolean = isSignedIn()

    open fun isRefreshEnabled(): Boolean = canLoadFromServer()

    /** Whether the shown data is old enough to be loaded again. */
    open fun shouldFetch(): Boolean = canLoadFromServer() && needsRefresh(dataKey)

    /** Whether there are entries that need no server, such as local PDFs and videos. */
    open fun hasLocalItems(): Boolean = !getItemsOrNull().isNullOrEmpty()

    /** Whether template data has to be loaded before the projects. */
    open fun needsTemplateData(): Boolean = false

    open suspend fun loadTemplateData() = Unit

    fun hasBottomNavigation(): Boolean = activity?.findViewById<View>(R.id.bottomNavigation)?.visibility == View.VISIBLE

    open fun onVisibleToUserChanged(isVisibleToUser: Boolean) = Unit

    override fun onVisibilityChanged(isVisibleToUser: Boolean) = onVisibleToUserChanged(isVisibleToUser)

    /** Sets up the views once the list exists. */
    open fun setUpViews(savedInstanceState: Bundle?) = Unit

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setUpViews(savedInstanceState)
    }

    fun saveSearchState(outState: Bundle) {
        outState.putString(Searchable.QUERY_KEY, searchQuery)
    }

    fun restoreSearch(arguments: Bundle?, savedInstanceState: Bundle?) {
        val query = savedInstanceState?.getString(Searchable.QUERY_KEY) ?: arguments?.getString(Searchable.QUERY_KEY)
        if (query != null)
            searchQuery = query
    }

    /** The project of a server entry, or null to leave the entry out. */
    open fun createProject(dataKey: String, joProject: JSONObject): Project? = projectFrom(joProject)

    open fun parseProject(dataKey: String, joProject: JSONObject): Project? = createProject(dataKey, joProject)

    /** Shows a page of server entries; see [onProjectsLoaded]. */
    fun loadProjects(refresh: Boolean, dataKey: String, jaProjects: JSONArray?) =
        onProjectsLoaded(refresh, dataKey, jaProjects)

    /**
     * Shows a page of server entries: a refresh replaces the list, a later page is appended.
     * Pages loaded for another data key than the one shown now are dropped.
     */
    open fun onProjectsLoaded(refresh: Boolean, dataKey: String, jaLoadedProjects: JSONArray?) {
        val projects = ArrayList<MediaItem>()
        if (jaLoadedProjects != null) {
            for (i in 0 until jaLoadedProjects.length()) {
                val joProject = jaLoadedProjects.optJSONObject(i) ?: continue
                parseProject(dataKey, joProject)?.let { projects += it }
            }
        }

        // A user's loaded lists are kept by data key, where the screen and the cache's helpers read them.
        if (isUserLibrary())
            Cache.projectsByKey.getOrPut(dataKey) { ArrayList() }.apply {
                if (refresh) clear()
                addAll(projects.filterIsInstance<Project>().filter { it !in this })
            }

        if (dataKey == this.dataKey) {
            pendingEntries.removeAll(projects.toSet())
            if (refresh)
                setItems(projects)
            else
                add(items.size, projects.filter { it !in items })
        }

        onLoaded()
    }

    /** Ends the loading state once a request has been answered. */
    fun onLoaded() {
        finishRefresh()
        updateEmptyState()
    }

    fun updateEmptyState() {
        if (isEmpty())
            notifyDataSetChanged()
    }

    fun pendingItems(): List<MediaItem> = pendingEntries.toList()

    /** Puts [item] in place of the entry matching [predicate], or adds it at [index]. */
    fun addItem(item: MediaItem, index: Int, predicate: (MediaItem) -> Boolean) {
        pendingEntries += item
        replaceWithOrAdd(item, index, predicate)
    }

    /** Moves the entry matching [predicate] to [index] as [item], or inserts it there. */
    fun insertItem(item: MediaItem, index: Int, predicate: (MediaItem) -> Boolean) {
        pendingEntries += item
        updateToOrAdd(item, index, predicate)
    }

    /** Moves the entry matching [predicate] to [index] as [item]; false when there is none. */
    fun moveItem(item: MediaItem, index: Int, predicate: (MediaItem) -> Boolean): Boolean =
        updateTo(item, index, predicate)

    fun removeItemsWhere(predicate: (MediaItem) -> Boolean): List<MediaItem> = removeAll(predicate)

    fun adapterPosition(index: Int): Int = getViewPosition(index)

    fun scrollTo(viewPosition: Int) = scrollToPosition(viewPosition)

    fun scrollToWithOffset(viewPosition: Int, offset: Int) = scrollToPosition(viewPosition, offset)

    /** Adds [project] or updates its entry; [moveToTop] moves it to the front. */
    open fun addOrUpdateProject(project: MediaItem, moveToTop: Boolean) {
        val isNew = project !in items
        if (moveToTop)
            updateToOrAdd(project, 0) { it == project }
        else
            replaceWithOrAdd(project, 0) { it == project }
        if (isNew)
            onProjectAdded(project)
    }

    /** Takes a deleted or moved [project] off the list. */
    open fun onProjectRemoved(project: MediaItem) {
        pendingEntries -= project
        remove(project)
    }

    open fun onProjectClick(project: MediaItem) = openProject(project)

    override fun onItemClick(v: View, position: Int) {
        items.getOrNull(position)?.let { cellPress(position, it) }
    }

    /** A long press on a design asks the server whether it is printable, then opens its options. */
    override fun onItemLongClick(v: View, position: Int) {
        val project = items.getOrNull(position) as? Project ?: return
        val restrictions = if (project.isCompanyTemplate) templateRestrictions[project.templateId] else null
        setMainProgressVisibility(0)
        FirestarterK<JSONObject>(lifecycleScope, "brand/designs/${project.encodedId}", completion = ShowOptionsResultHandler(project, this, restrictions)::invoke)
    }

    /** Opens the options of [project]; the picked one comes back as "cmdExecuteAction" with this screen's hash code. */
    fun showProjectOptions(project: Project, restrictions: JSONObject?) {
        setMainProgressVisibility(8)
        actionProject = project
        selectedItem = project
        val dialog = ProjectOptions().withArgs("argProject" to project.toJson(), "argRestrictions" to restrictions?.toString())
        dialog.setCallerId(hashCode().toLong())
        toolbarActivity?.showDialog(dialog)
    }

    /** Handles a tap on the entry at [position]; true when it was handled. */
    open fun cellPress(position: Int, project: MediaItem): Boolean = onProjectClick(position, project)

    /** Runs after [project] was added to the list. */
    open fun onProjectAdded(project: MediaItem) = Unit

    /** Whether further pages load when the end of the list is reached. */
    open fun isPaginationEnabled(): Boolean = true

    override val isPaginated: Boolean
        get() = isPaginationEnabled()

    open fun isMultiSelecting(): Boolean = selectionMode == ProjectViewHolder.SelectionMode.MULTI

    /** The number shown on the selected entry at [position] while several are picked, or null. */
    open fun getSelectionNumber(position: Int): Int? = null

    /** Handles a tap on the project at [position]; true when it was handled. */
    open fun onProjectClick(position: Int, project: MediaItem): Boolean {
        onProjectClick(project)
        return true
    }

    fun openProject(project: MediaItem) {
        val activity = activity ?: return
        when (project) {
            is Project -> activity.openProject(project)
            is VideoProject -> editorIntent("argProjectId" to project.id)?.let { activity.startActivity(it) }
        }
    }

    fun showProject(project: MediaItem) {
        val index = items.indexOf(project)
        if (index >= 0)
            scrollTo(adapterPosition(index))
        openProject(project)
    }

    fun pickPdf() {
        (this as? PdfEditingEntryPoint)?.requestPdf()
    }

    fun finishScreen() = closeScreen()

    fun showProgressDialog(message: Int, title: Int) = showProgress(message, title)

    fun dismissProgress() = dismissProgressDialog()

    /** Opens the export screen for [project] in [flow] (share, download, print or convert). */
    fun startExport(project: Project, flow: ExportFlow) {
        flow.trackSelection(via)
        val activity = activity ?: return
        startActivity(
            createIntent(activity, ExportActivity::class.java, "argExportFlow" to flow.ordinal, "argProject" to project.toJson(), "text" to via)
        )
    }

    /** Loads the pages of [project] ahead, so the viewer shows them sooner. */
    suspend fun preloadForViewer(project: Project) {
        project.loadPages(context) { }
    }

    /** Opens the PDF tools in merge mode, starting from [project]. */
    open fun mergePdfs(project: Project) {
        openPdfTools(PdfConvertService.Action.MERGE_PDF, project)
    }

    /** Opens the PDF tools on [action], starting from [project]; false when this screen has no activity to open them in. */
    fun openPdfTools(action: PdfConvertService.Action, project: Project): Boolean {
        val toolbarActivity = toolbarActivity ?: return false
        val screenFragment = DrawerItem.CONVERT.screen.create()
        screenFragment.withArgs(
            "argCreateFlow" to true,
            "argAction" to action.name,
            "argProject" to project.toJson()
        )
        toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
        return true
    }

    fun moveProjectInList(project: MediaItem, toTop: Boolean) = addOrUpdateProject(project, toTop)

    fun openProjectWithDefaults(project: MediaItem) = openProject(project)

    fun editProject(project: Project) {
        lifecycleScope.launch { openDesignEditor(project) }
    }

    fun viewProject(project: Project) = openProject(project)

    /** Runs [action] with [project] once its pages are loaded, while this screen is still added. */
    fun runOnProject(project: Project, action: (Project) -> Unit) {
        project.loadPages(context) { loaded ->
            if (loaded != null && isAdded)
                action(loaded)
        }
    }

    /** Opens the team screen to share [project] with teammates. */
    fun teamUp(project: Project) = startActivity<TeamActivity>("argProject" to project.toJson())

    /**
     * Renders [project]; with [addToAssets] the result is added to the assets of [brandKitContext],
     * and [uploadToYoutube] publishes it.
     */
    fun saveProjectWithDefaults(
        project: VideoProject,
        addToAssets: Boolean = false,
        brandKitContext: BrandKitContext? = null,
        uploadToYoutube: Boolean = false
    ) {
        val context = context ?: return
        project.save(context, contextToAddResult = if (addToAssets) brandKitContext else null, publishToYouTube = uploadToYoutube)
    }

    /** Adds a copy of [project] right after it. */
    fun duplicateVideo(project: VideoProject) = duplicateProject(project, items.indexOf(project) + 1)

    /** The listed design or PDF at [url]; [isLocal] tells a local PDF from a server design. */
    fun findProjectByUrl(url: String, isLocal: Boolean): Project? =
        items.firstOrNull { it is Project && it.url == url && it.isLocal == isLocal } as? Project

    /** Applies [action] (password, unlock, ...) to [project], then runs [andDo]. */
    fun executeSecurityAction(action: SecurityAction, project: Project, andDo: (() -> Unit)? = null) {
        (this as? PdfEditingEntryPoint)?.run { action.execute(project, andDo) }
    }

    /** Ends the search and shows the whole list again. */
    fun clearSearch() {
        if (searchQuery.isNotEmpty()) {
            searchQuery = ""
            refreshItems()
        }
    }

    /** Shows or hides the refresh indicator. */
    fun updateRefreshState(inProgress: Boolean = false) = setRefreshing(inProgress)

    fun finishLoading() = finishRefresh()

    /** Handles the bus events every projects list follows. */
    open fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            // The sender passes its hash code, so it skips its own list.
            "cmdUpdateProjects" -> if (event.number != hashCode()) {
                invalidateCache()
                refresh()
            }
            "cmdNotifyProjectsChanged" -> notifyItemsChanged()
            // A design deleted on the server (deleteAndNotify) or a deleted video project leaves the list.
            "cmdDeleteProject" -> event.project?.let { onProjectRemoved(it) }
            "cmdDeleteVideoProject" -> items.firstOrNull { (it as? VideoProject)?.id == event.text }?.let { onProjectRemoved(it) }
            // An option picked in the options of this screen's selectedItem (see showProjectOptions).
            "cmdExecuteAction" -> if (event.number == hashCode()) lifecycleScope.launch { executeAction(event) }
        }
    }

    fun errorAlert(error: Throwable) {
        logThrowable(6, error)
        showUnknownError(activity)
    }

    private fun duplicateProject(project: VideoProject, position: Int) {
        doAsync {
            val error: Throwable? = try {
                val copy = VideoProject()
                // The title setter numbers the copy ("name-1", "name-2", ...) when the name is taken
                copy.title = if (project.title.startsWith(project.defaultTitle))
                        copy.defaultTitle
                    else
                        // Drop a trailing "-<number>" suffix so copies don't stack numbers
                        project.title.let { if (Regex(".+?-[0-9]+").matches(it)) it.substringBeforeLast('-') else it }
                copy.lastModifiedMs = project.lastModifiedMs
                copy.version = project.version

                // Copy every rendered video file of the source project over to the duplicate
                for (extension in ProjectActionHandlerV.videoExtensions.values.toSet()) {
                    // The fragment can be gone while this runs in the background; the task then
                    // ends without saving or adding the copy.
                    val activity = ref.get()?.activity ?: return@doAsync
                    val videoFile = project.getAssembledVideoFile(activity, extension)
                    if (videoFile.exists()) {
                        val copyFile = copy.getAssembledVideoFile(ref.get()?.activity ?: return@doAsync, extension)
                        // Overwrite is on, so a file already at the copy's path is replaced rather
                        // than failing the duplicate.
                        videoFile.copyTo(copyFile, true)
                        // Keeps the copied video's timestamp equal to the source's, matching the
                        // copied lastModifiedMs.
                        copyFile.setLastModified(videoFile.lastModified())
                    }
                }

                // Each part is cloned so edits to the duplicate don't change the source project's
                // parts.
                copy.parts = project.parts.mapTo(ArrayList()) { it.clone() }

                copy.thumbnailContent = project.thumbnailContent

                // Saved without a new timestamp so the copy keeps the source's modification time;
                // a new project goes to the top of the saved list.
                copy.saveToPreferences(moveToTop = true, updatedContent = false)

                runOnMain { add(position, copy) }
                null
            } catch (e: CancellationException) {
                // Rethrown so a cancelled task stops instead of being reported as a failed
                // duplicate.
                throw e
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            if (error != null) runOnMain { errorAlert(error) }
        }
    }

    private suspend fun reportPdfView(project: Project) {
        val sizeMb = try {
            File(project.filePath).sizeInMb().roundToLong()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            -1L
        }
        Analytics.logEvent(
            "View PDF",
            mapOf(
                "via" to via,
                "pages" to project.pageCount.toString(),
                "size_mb" to sizeMb.toString()
            )
        )
    }
}
