/*
 * Lists a company's designs together with locally imported PDFs and locally stored video projects,
 * arranged in server folders that the user can open, search and drag designs into. Server pages
 * come from the folder-resources or designs endpoints and are cached under dataKey, which differs
 * for the root feed, an open folder and a search. fetchItems first loads formats, sizes, user
 * details and template data when local PDFs need them, calling itself again after each load.
 * setItems then puts filtered videos and PDFs in front of the server items and remaps the
 * selection. The open-folder stack is shared through Cache.folderStacks and changed by bus events,
 * and create actions arrive as cmdExecuteAction events that are handled only when they carry this
 * fragment's hashCode().
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.util.set
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.activity.main.CustomFormatSelection
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileTransferEvent
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.ProjectFolderEntity
import com.dorderio.app.model.folderId
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.NetworkResult
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MediaConversion
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.canEditPdfsDirectly
import com.dorderio.app.utilities.canSchedule
import com.dorderio.app.utilities.ensureSchedulerAccess
import com.dorderio.app.utilities.hasCreatePicker
import com.dorderio.app.utilities.hasPdfEditor
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isKioskMode
import com.dorderio.app.utilities.isLiteVersion
import com.dorderio.app.utilities.isLogoApp
import com.dorderio.app.utilities.isPayingUser
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSimplifiedUi
import com.dorderio.app.utilities.isStarterApp
import com.dorderio.app.utilities.isTablet
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.isVideoApp
import com.dorderio.app.utilities.lastUserDetailsSync
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.onFirstProjectCreated
import com.dorderio.app.utilities.openPricing
import com.dorderio.app.utilities.primaryCompanyId
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.showUnknownError
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.signIn
import com.dorderio.app.utilities.templatesCompanyId
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.Action
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.applyWindowInsets
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dp
import com.dorderio.core.base.editor
import com.dorderio.core.base.getBool
import com.dorderio.core.base.getJson
import com.dorderio.core.base.getStr
import com.dorderio.core.base.putBool
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.removePref
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.stringOf
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.args
import com.dorderio.core.util.asUri
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.FragmentViewLazy
import com.dorderio.core.util.ioContext
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isReady
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.log
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.setCallerId
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withTitle
import com.dorderio.businesscards.R as CoreR
import dagger.hilt.android.AndroidEntryPoint
import de.greenrobot.event.EventBus
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Stack
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate

/**
 * Serves as search host, action-mode callback, custom-format picker and PDF-editing entry point at
 * once. Where a lifecycle callback exists in several supertypes, the overrides call each one
 * explicitly. In onEventMainThread the PdfEditingEntryPoint handler runs first for every event,
 * before this class or the other supertypes see it.
 */
@AndroidEntryPoint
open class UserProjects : HiltProjectsFragment(), Searchable, ActionMode.Callback, CustomFormatSelection, PdfEditingEntryPoint {

    /**
     * Injected scope named ApplicationScope; onResume uses it instead of lifecycleScope to run the
     * video clean-up on an IO context.
     */
    @Inject
    @Named("ApplicationScope")
    lateinit var appScope: CoroutineScope

    /**
     * Used by fetchItems to load formats before the first server page, but only while local PDFs
     * exist and formats are not cached yet.
     */
    @Inject
    lateinit var formatsRepository: FormatsRepository

    /**
     * Its sizes gate fetchItems while local PDFs exist. The custom-format action opens its dialog
     * at once only when both sizes and size groups are already present.
     */
    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * fetchItems uses it to fetch user details with membership while local PDFs exist and user
     * details are still due, as needsUserDetails defines.
     */
    @Inject
    lateinit var usersRepository: UserRepository

    override val screen: Screen = Screen.USER_PROJECTS
    override val trackingName: String = defaultTrackingName

    /**
     * Non-null while a contextual action mode runs. While it is set, showsFab and setItems keep
     * the FAB hidden. It is finished when the fragment is hidden or its view destroyed, and
     * onDestroyActionMode sets it back to null.
     */
    var actionMode: ActionMode? = null

    /**
     * Read once in onCreate from argScheduleFlow. In this flow a tap on a project schedules it
     * instead of opening it, PDFs and videos are hidden, the FAB stays hidden, and a successful
     * SchedulePostActivity result finishes the activity.
     */
    var scheduleFlow: Boolean = false
        private set
    /**
     * Project waiting for a page choice. The cmdPagesSelected reply is matched against its
     * designId followed by this fragment's hashCode.
     */
    private var pendingProject: Project? = null
    /**
     * Passed to SchedulePostActivity as DATE. It comes from argDateTime and is cleared whenever a
     * cmdExecuteAction for this fragment arrives, so a project scheduled after any such action
     * carries no preset date.
     */
    private var selectedDate: LocalDate? = null

    /**
     * Found lazily in the fragment view under svEmpty; it stays null when the layout has no such
     * view.
     */
    override val emptyView: View? by FragmentViewLazy<View>(this, R.id.svEmpty, true)

    /**
     * Zero means not set. The getter swaps in primaryCompanyId on the first read, so subclasses
     * may override the value and the primary company is the default. Folders, the FAB,
     * hasLocalPdfs and the shared folder stack apply only when it equals primaryCompanyId.
     */
    open var companyId = 0L
        get() {
            if (field == 0L)
                field = primaryCompanyId

            return field
        }

    /**
     * These three flags are set only after a successful load in fetchItems, so each prerequisite
     * is requested at most once per instance. needsUserDetails needs this, because its
     * lastUserDetailsSync condition never clears on its own.
     */
    private var formatsLoaded = false
    private var sizesLoaded = false
    private var userLoaded = false

    /**
     * Created in setUpViews only when the folders row is shown. Its presence also turns on
     * drag-to-folder for long presses, and it is kept informed of the bottom bar height.
     */
    private var dragListener: ScrollOnDragListener? = null

    /**
     * Opened folders below rootFolderId, with the open folder on top. For the primary company the
     * same Stack instance is stored in Cache.folderStacks under the screen name, so a recreated
     * fragment starts in the same folder. updateFab also hands it to ProjectFolder.folderStack.
     */
    private val folderStack = Stack<ProjectFolder>()

    /**
     * Recycler positions of selected items. They point into the current recyclerItems, and
     * setItems remaps them when the list changes.
     */
    val selectedPositions = mutableListOf<Int>()
    /**
     * Backing list for pdfProjects. It is empty until the first read, and again after any clear.
     */
    private val cachedProjects = mutableListOf<Project>()

    /**
     * Folder shown while the stack is empty. It is set only through the folderId setter, and 0
     * stands for the company root.
     */
    private var rootFolderId = 0L

    override var searchQuery: String = ""

    /**
     * Set through setProjectLoading; canRetry reads it.
     */
    private var loading: Boolean = false

    override fun setProjectLoading(loading: Boolean) {
        this.loading = loading
    }

    /** A failed project creation may be retried unless another one is under way. */
    override fun canRetry(): Boolean = !loading

    override var pdfFormat: ConvertToPdfService.Format? = null

    override var selectedPage: Int? = null

    override var pendingPdfEdit: Boolean = false

    /**
     * True only when the fragment is freshly created (no saved state) with argCreateFlow set. A
     * recreated instance keeps false.
     */
    override var fromCreateFlow = false

    override var requestingPdfForEditing: Boolean = false

    override val hostActivity: ToolbarActivity?
        get() = toolbarActivity

    override val fragment: UserProjects
        get() = this

    /**
     * Id of the folder whose contents are listed: the top of the stack, or rootFolderId when no
     * folder is open. Zero means the root everywhere in this class.
     */
    override val currentFolderId: Long
        get() = if (folderStack.empty()) {
            rootFolderId
        } else {
            folderStack.peek().folderId
        }

    /**
     * Reading gives the open folder, but writing only sets rootFolderId. A write therefore changes
     * what is shown only while the stack is empty.
     */
    override var folderId: Long
        get() = currentFolderId
        set(value) {
            rootFolderId = value
        }

    override fun getSearchDelay(): Long = 200L

    /**
     * Base cache key, scoped to the shown company and the active company. The PDF screen builds it
     * from the USER_PROJECTS name instead of super.dataKey, so both screens share one feed. For
     * example, base K with company 5 and active company 7 gives K_5_7.
     */
    private val feedKey: String
        get() {
            val base = if (screen != Screen.USER_PDFS) super.dataKey else toKey(Screen.USER_PROJECTS.name)
            return "${base}_${companyId}_$activeCompanyId"
        }

    /**
     * Picks one of three cache keys. A search key is used when a query is typed, or when multi
     * selection at the root lists all designs (&& binds tighter than ||). A folder key is used
     * when a folder is open, and the feed key otherwise. For example, query logo gives
     * Search_<feed>_logo, and folder 42 with no query gives Folder_<feed>_42.
     */
    override val dataKey: String
        get() = if (searchQuery.isNotEmpty() || selectionMode == ProjectViewHolder.SelectionMode.MULTI && currentFolderId == 0L) {
            "Search_${feedKey}_$searchQuery"
        } else if (currentFolderId != 0L) {
            "Folder_${feedKey}_$currentFolderId"
        } else {
            feedKey
        }

    override fun getLayoutId(): Int =
        if (screen == Screen.USER_PROJECTS) R.layout.fragment_user_projects else super.getLayoutId()

    /**
     * Once a load leaves the primary company's list non-empty, records that a first project
     * exists. It does this through onFirstProjectCreated and through the prefsKeyHasCreatedABook
     * flag that onQueryTextSubmit checks.
     */
    override fun onProjectsLoaded(refresh: Boolean, dataKey: String, jaLoadedProjects: JSONArray?) {
        super.onProjectsLoaded(refresh, dataKey, jaLoadedProjects)

        if (companyId == primaryCompanyId && !isEmpty()) {
            onFirstProjectCreated()
            userPrefs.putBool("prefsKeyHasCreatedABook", true)
        }
    }

    /** The designs kept for the open folder, the search or the root, once loaded. */
    override fun getItemsOrNull(): List<ProjectFolderEntity>? = Cache.projectsByKey[dataKey]

    /** Shows the designs kept for the current data key, and loads them when they are too old, as a key never loaded is. */
    override fun reloadItems() {
        refreshItems()
        if (needsRefresh(dataKey)) reload()
    }

    override fun showsBanners() = false

    override fun showsDateHeaders() = false

    override fun isUserLibrary() = true

    /**
     * Designs are read-only on FriendProjects and any subclass of it.
     */
    override fun editable(): Boolean = this !is FriendProjects

    override fun onBottomBarHeightChanged(bottom: Int) {
        dragListener?.bottomInset = bottom
    }

    /**
     * Returns 1 for a single folders row at the top, and 0 otherwise. The row appears only on the
     * projects or PDFs screen of the primary company, with no query, outside multi selection and
     * outside the video app. The result also decides whether a drag listener is made and whether
     * refreshes refresh folders too.
     */
    override fun foldersViewCount(): Int =
            if ((screen == Screen.USER_PROJECTS || screen == Screen.USER_PDFS) &&
                    searchQuery.isEmpty() &&
                    selectionMode != ProjectViewHolder.SelectionMode.MULTI &&
                    companyId == primaryCompanyId &&
                    !isVideoApp) 1 else 0

    /**
     * Local PDFs count only where PDFs are shown, for the primary company, outside the video app,
     * and when prefsKeyPdfUrls holds at least one URL. Every prerequisite check in fetchItems
     * starts from this result.
     */
    fun hasLocalPdfs(): Boolean =
            showsPdfs() && !isVideoApp && companyId == primaryCompanyId &&
                    userPrefs.getJson("prefsKeyPdfUrls", UserProjectsStringListTypeToken()).isNotEmpty()

    /**
     * Formats are due while local PDFs exist, they were not loaded here, and Cache has none.
     */
    fun needsFormats() = hasLocalPdfs() && !formatsLoaded && !Cache.formatsCached

    /**
     * True while any of the three prerequisite loads is still due. This lets shouldFetch and
     * fetchItems go on even for a signed-out user who has local PDFs. Its user-details part
     * requires an unknown paper measure unit, while needsUserDetails also counts a non-zero
     * lastUserDetailsSync.
     */
    fun needsPrerequisites() = hasLocalPdfs() && (!formatsLoaded && !Cache.formatsCached ||
            !sizesLoaded && sizeRepository.sizes.isEmpty() ||
            !userLoaded && isSignedIn() && !userPrefs.contains("paper_measure_unit") && Cache.paperMeasureUnit == null)

    /**
     * Sizes are due while local PDFs exist, they were not loaded here, and the repository holds
     * none.
     */
    fun needsSizes() = hasLocalPdfs() && !sizesLoaded && sizeRepository.sizes.isEmpty()

    /**
     * User details are due only when signed in, not yet loaded here, and local PDFs exist. On top
     * of that, either no paper measure unit is known in preferences or Cache, or
     * lastUserDetailsSync is non-zero.
     */
    fun needsUserDetails() = hasLocalPdfs() && !userLoaded && isSignedIn() &&
            (!userPrefs.contains("paper_measure_unit") && Cache.paperMeasureUnit == null || lastUserDetailsSync != 0L)

    /** Locally imported PDFs, loaded from preferences on first access. */
    val pdfProjects: MutableList<Project>
        get() {
            // When PDFs are hidden, each read returns a new empty list, so clear, remove or add on
            // the result does not touch cachedProjects.
            if (!showsPdfs())
                return mutableListOf()

            // An empty cache is refilled from prefsKeyPdfUrls on every read, so clearing the list
            // makes the next read reload from preferences. A user without PDFs rereads preferences
            // on each access.
            if (cachedProjects.isEmpty()) {
                val preferences = userPrefs
                preferences.getJson("prefsKeyPdfUrls", UserProjectsStringListTypeToken2()).mapTo(cachedProjects) {
                    Project.fromPdf(it, preferences)
                }
            }

            return cachedProjects
        }

    /**
     * PDFs are shown only inside a folder, never at the root and never in the schedule flow.
     */
    open fun showsPdfs() = !scheduleFlow && currentFolderId != 0L

    open fun showsVideos() = !scheduleFlow

    /**
     * Becoming visible updates the FAB; becoming hidden ends any running action mode.
     */
    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)

        if (isVisibleToUser) {
            updateFab()
        } else {
            actionMode?.finish()
        }
    }

    /**
     * A design that has an encoded_id is also stored via cacheJsonObject under its design URL for
     * the active company. Trashed designs and JSON that projectFrom cannot parse return null. Kept
     * designs are marked fromCompany.
     */
    override fun parseProject(dataKey: String, joProject: JSONObject): Project? {
        if (joProject.has("encoded_id")) {
            cacheJsonObject(AppConfig.apiUrl + "brand/companies/$activeCompanyId/designs/${joProject.getString("encoded_id")}", joProject)
        }

        val project = projectFrom(joProject)
        if (project != null && !project.isTrashed) {
            project.fromCompany = true
            return project
        }
        return null
    }

    override fun showsEmptyText(): Boolean {
        val textId = emptyTextId()
        // Text is shown when emptyTextId gives something other than 0 or the empty-folder message.
        // Failing that, it is shown when outside the schedule flow and not hosted in a
        // DrawerActivity.
        return textId != R.string.this_folder_is_empty && textId != 0 || !scheduleFlow && activity !is DrawerActivity
    }

    /**
     * The FAB needs all of these: no kiosk mode, no schedule flow, no action mode, the primary
     * company, no visible empty view, not a restricted user, and either not a team member or an
     * admin.
     */
    override fun showsFab(): Boolean {
        if (!isKioskMode && !scheduleFlow && actionMode == null && companyId == primaryCompanyId) {
            val emptyView = emptyView
            if ((emptyView == null || emptyView.visibility != View.VISIBLE) && (!isTeamMember || isAdmin()) && !isRestrictedUser)
                return true
        }
        return false
    }

    /**
     * Hands the folder stack to ProjectFolder right away, but decides on the FAB only after a
     * delay. The delayed block checks again that the fragment is visible and alive, since that may
     * have changed by then.
     */
    private fun updateFab() {
        ProjectFolder.folderStack = folderStack
        runDelayed {
            if (visibleToUser && isAlive()) {
                Event(if (showsFab()) "cmdShowFab" else "cmdHideFab", projects.button.add.key).send()
            }
        }
    }

    override fun onResume() {
        super<HiltProjectsFragment>.onResume()
        super<PdfEditingEntryPoint>.onResume()

        // Only the visible screen updates the FAB, clears the title inside a DrawerActivity, and
        // starts the video clean-up on an IO context in appScope.
        if (visibleToUser) {
            updateFab()

            if (activity is DrawerActivity)
                activity?.title = ""

            appScope.launch(ioContext()) {
                VideoProject.cleanUp()
            }
        }

        // Sent on every resume, visible or not; onPause turns it off again.
        Event("cmdToggleAddImageActionVisibility", projects.button.addImage.key, flag = true).send()
    }

    override fun onPause() {
        Event("cmdToggleAddImageActionVisibility", flag = false).send()
        super.onPause()
    }

    override fun onDestroyView() {
        // Any action mode is ended before the view goes away.
        actionMode?.finish()

        super.onDestroyView()
    }

    /**
     * Besides the superclass refresh, rereads the local PDFs from preferences. It also asks for a
     * folder refresh when the folders row is shown.
     */
    override fun onRefresh() {
        pdfProjects.clear()
        // Reloads the local PDFs from preferences
        pdfProjects

        if (foldersViewCount() > 0)
            sendCommand("cmdRefreshProjectFolders")

        super.onRefresh()
    }

    /**
     * Server loading needs a signed-in user and never happens on the video app's projects screen.
     */
    override fun canLoadFromServer() = (!isVideoApp || screen != Screen.USER_PROJECTS) && isSignedIn()

    /**
     * On the video app's projects screen, a fetch happens unless a video project is active.
     * Elsewhere, when the server cannot be used (signed out, or the superclass declines) and no
     * prerequisite is due, the fetch is skipped if a video project is active or there are no local
     * items. All other cases fetch.
     */
    override fun shouldFetch(): Boolean {
        if (isVideoApp && screen == Screen.USER_PROJECTS) {
            if (Cache.activeVideoProject != null)
                return false
        } else if ((!isSignedIn() || !super.shouldFetch()) && !needsPrerequisites()) {
            if (Cache.activeVideoProject != null || !hasLocalItems())
                return false
        }
        return true
    }

    override fun onBackPressed(): Boolean {
        // Reading the child back stack count may throw. CancellationException is passed on, and
        // any other failure gives -1, which skips the folder step so only the superclass handles
        // back.
        val backStackCount = try {
            childFragmentManager.backStackEntryCount
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log(6, e)
            -1
        }

        // With no child screens open, back first leaves the open folder; at the root it falls
        // through to the superclass.
        return backStackCount == 0 && showParentFolder() || super.onBackPressed()
    }

    /**
     * Does not pop the stack itself. It sends cmdShowParentProjectFolder carrying its hashCode,
     * and the handler pops and, because the code matches, announces the parent folder. Returns
     * false at the root.
     */
    fun showParentFolder(): Boolean {
        if (folderStack.empty())
            return false

        Event("cmdShowParentProjectFolder", hashCode()).send()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<HiltProjectsFragment>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
        // The search state is saved alongside both supertypes' state, so restoreSearch in onCreate
        // can bring it back.
        saveSearchState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 6003 is the request code that schedule(project, page) uses. In the schedule flow a
        // successful post closes the whole activity.
        if (scheduleFlow && requestCode == 6003) {
            if (resultCode == Activity.RESULT_OK)
                activity?.finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<HiltProjectsFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Pull-to-refresh is off in the video app even when the superclass enables it.
     */
    override fun canRefresh() = !isVideoApp && isRefreshEnabled()

    override fun onCreate(savedInstanceState: Bundle?) {
        super<HiltProjectsFragment>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)

        // Saved state takes priority, so a recreated fragment never reruns the create flow from
        // its arguments.
        fromCreateFlow = savedInstanceState == null && arguments?.getBoolean("argCreateFlow") == true

        if (fromCreateFlow) {
            // In the create flow, the fragment starts out requesting a PDF for editing only when a
            // create picker is available.
            requestingPdfForEditing = hasCreatePicker
        }

        // Arguments and saved state are tried first. Only when they give no query does a search
        // remembered under prefsKeyLastSearchFor_<feedKey> apply, and it is removed once used.
        restoreSearch(arguments, savedInstanceState)

        if (searchQuery.isEmpty()) {
            searchQuery = userPrefs.getStr("prefsKeyLastSearchFor_$feedKey")

            if (searchQuery.isNotEmpty())
                userPrefs.removePref("prefsKeyLastSearchFor_$feedKey")
        }

        // Both values come from arguments only, so they come back after recreation just as they
        // were first passed.
        scheduleFlow = arguments?.getBoolean("argScheduleFlow") == true
        selectedDate = arguments?.getSerializable("argDateTime") as? LocalDate

        // For the primary company, folders opened earlier on this screen are copied into the
        // stack. The stack is then stored back, so the cache and this fragment hold the same
        // object and later pushes and pops show up in both.
        if (companyId == primaryCompanyId) {
            val folderStacks = Cache.folderStacks
            folderStacks[screen.toString()]?.let { folderStack.addAll(it) }
            folderStacks[screen.toString()] = folderStack
        }
    }

    override fun setUpViews(savedInstanceState: Bundle?) {
        // The drag listener exists only when the folders row is shown; it is attached to the
        // recycler at the end of this method.
        if (foldersViewCount() > 0)
            dragListener = RecyclerDragListener(this)
        super.setUpViews(savedInstanceState)

        super<PdfEditingEntryPoint>.initPdfEditing()

        val bCreate = view?.findViewById<View>(R.id.bCreate) as? TextView
        val bExplore = view?.findViewById<View>(R.id.bExplore)

        projects.button.start.set(bCreate)
        projects.button.browse.set(bExplore)

        // Set Create button text for AI logo option
        if (isLogoApp && bCreate != null) {
            // The AI logo label is formatted with an empty argument, and the double space this
            // leaves is collapsed into one.
            bCreate.text = stringOf(R.string.generate_logo_with_s_ai, "").replace("  ", " ")
        }

        // The empty view gets room for the bottom navigation. Any failure in this block, such as
        // DrawerItem.valueOf finding no match, is swallowed, and CancellationException is passed
        // on.
        emptyView?.let { emptyView ->
            try {
                emptyView.setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height))

                if ((!hasBottomNavigation() || isTablet) && !isVideoApp && screen != Screen.FRIEND_PROJECTS &&
                        DrawerItem.valueOf(screen.name.substringAfter("USER_")).showsBannerCarousel()) {
                    val fragmentManager = activity?.supportFragmentManager
                    // Carousel height is added only while the activity's back stack is empty.
                    if (fragmentManager != null && fragmentManager.backStackEntryCount == 0) {
                        val params = emptyView.layoutParams as ViewGroup.MarginLayoutParams
                        emptyView.setPaddingBottom(emptyView.paddingBottom + dimenPx(R.dimen.banners_carousel_height))
                        emptyView.layoutParams = params
                    }
                }

                emptyView.applyWindowInsets()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
            }
        }

        if ((screen == Screen.USER_PROJECTS || screen == Screen.USER_PDFS) && bCreate != null) {
            // The Create button picks one path, in order. In the logo app it posts GENERATE. It
            // posts CREATE, after finishing this screen in the schedule flow, for the schedule
            // flow, the lite version, or a user without PDF editor who is neither admin nor
            // business. On the PDF screen it opens the PDF picker. Otherwise it shows a dialog:
            // video part options in the video app, the create picker when available, else
            // create-new.
            fun onFabCreate(view: View) {
                if (isLogoApp) {
                    EventBus.getDefault().post(DrawerItem.GENERATE)
                } else if (!hasPdfEditor && !isAdmin() && !isBusinessUser || scheduleFlow || isLiteVersion) {
                    if (scheduleFlow)
                        finishScreen()

                    EventBus.getDefault().post(DrawerItem.CREATE)
                } else if (screen == Screen.USER_PDFS) {
                    pickPdf()
                } else {
                    toolbarActivity?.let { toolbarActivity ->
                        val dialog = when {
                            isVideoApp -> DialogScreen.VIDEO_PART_OPTIONS

                            hasCreatePicker -> DialogScreen.CREATE_PICKER

                            else -> DialogScreen.CREATE_NEW
                        }.create()
                        // The dialog is tagged with this fragment's hashCode, the number a
                        // cmdExecuteAction event must carry to be handled here.
                        dialog.setCallerId(hashCode().toLong())
                        toolbarActivity.showDialog(dialog)
                    }
                }
            }

            bCreate.setOnClickListener(::onFabCreate)
        }

        if (screen == Screen.USER_PROJECTS && bExplore != null) {
            bExplore.setOnClickListener {
                EventBus.getDefault().post(DrawerItem.HOME)
            }
        }

        dragListener?.let { recyclerView.setOnDragListener(it) }

        if (scheduleFlow) {
            toolbarActivity?.setToolbarTitle(getString(R.string.select_a_project_you_want_to_post))
        }
    }

    /**
     * When ignoreEvents is set, this class's own commands are skipped and the event goes only to
     * the PDF-editing handler and the two supertype handlers. Several commands act only when
     * event.number equals this fragment's hashCode.
     */
    override fun onEventMainThread(event: Event) {
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        if (!ignoreEvents) {
            when (event.command) {
                "cmdUpdateProjectFolders" -> {
                    // A folder update with number 0 clears the local PDFs, so the next read
                    // reloads them from preferences.
                    if (event.number == 0)
                        pdfProjects.clear()
                }

                "cmdShowParentProjectFolder" -> {
                    // Every instance that receives this pops its own stack. Only the instance
                    // whose hashCode is in the event announces the new open folder, with a null
                    // name at the root.
                    if (folderStack.empty()) return
                    folderStack.pop()
                    invalidateCache()
                    reloadItems()

                    if (event.number == hashCode()) {
                        Event(
                                "cmdShowProjectFolders",
                                if (folderStack.empty()) null else folderStack.peek().folderName,
                                id = currentFolderId
                        ).send()
                    }
                }

                "cmdLoadedProjectFolders" -> {
                    // Invalidates a ready, empty list that has a folders row once its folders have
                    // loaded for this instance.
                    if (event.number == hashCode() && isReady() && isEmpty() && foldersViewCount() > 0)
                        invalidateCache()
                }

                "cmdPdfImportSuccess" -> {
                    val result = event.item as FileTransferEvent?
                    if (result?.event == "cmdPdfImportSuccess" && result.action != FileAction.REPLACE_MISSING_FONTS) {
                        removeItemsWhere { (it as? Project)?.url == result.uri }

                        if (result.action != null)
                            refreshItems()
                    }
                }

                "cmdFabPressed" -> {
                    // A FAB press with number 0 is passed on to the Create button, but only by the
                    // visible, alive fragment.
                    if (event.number == 0 && visibleToUser && isAlive()) {
                        view?.findViewById<View>(R.id.bCreate)?.callOnClick()
                    }
                }

                "cmdOpenTemplateCollectionGroup" -> {
                    // The number is a template collection index; -1 or below means no collection
                    // is opened.
                    if (event.number > -1) {
                        toolbarActivity?.let { toolbarActivity ->
                            val screenFragment = Screen.CREATE.create()
                            screenFragment.withArgs("argTemplatesCollection" to event.number)
                            toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                        }
                    }
                }

                "cmdPdfConvertSuccess" -> {
                    val result = event.item as FileTransferEvent?
                    if (result != null && !result.event.endsWith("Fail"))
                        scrollToProject(result.uri, true)
                }

                "cmdExecuteAction" -> {
                    // Only the fragment whose hashCode is in the event acts on it. The preset
                    // schedule date is dropped before anything else.
                    if (event.number == hashCode()) {
                        selectedDate = null
                        val action = event.item as? Action

                        // Choosing MY_PDFS outside the PDF screen opens USER_PDFS in the create
                        // flow, passing the editing flag and this hashCode as index, and stops
                        // there.
                        if (event.item == FileSource.MY_PDFS && screen != Screen.USER_PDFS) {
                            toolbarActivity?.let { toolbarActivity ->
                                val screenFragment = Screen.USER_PDFS.create()
                                screenFragment.withArgs("argCreateFlow" to true, "argEditing" to (event.flag == true), "index" to hashCode())
                                toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                            }
                            return
                        }

                        // Scheduling needs canSchedule. Paying users without it get the upgrade
                        // dialog, and everyone else the pricing screen.
                        if (action == Action.SCHEDULE && actionProject != null) {
                            if (canSchedule) {
                                schedule(actionProject as Project)
                            } else if (isPayingUser) {
                                showUpgradeDialog(activity, "Unlock scheduler from projects")
                            } else {
                                openPricing(activity, "Unlock scheduler from projects")
                            }
                        } else {
                            // Any other item is read as a CreateFlow. Items that are not a
                            // CreateFlow, or that match no branch, go to the superclass handler.
                            when (event.item as? CreateFlow) {
                                CreateFlow.SOCIAL -> {
                                    // With the Home tab visible, social opens the social media
                                    // template collection. Without it, format selection opens
                                    // limited to px units.
                                    if (BottomTab.HOME.isVisible()) {
                                        toolbarActivity?.let { toolbarActivity ->
                                            val screenFragment = Screen.CREATE.create()
                                            screenFragment.withArgs("argTemplatesCollection" to TemplateCollection.SOCIAL_MEDIA.ordinal)
                                            toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                                        }
                                    } else {
                                        activity?.let {
                                            createIntent(it, FormatSelectionActivity::class.java, "UNITS" to arrayOf("px"))
                                        }?.let { startActivity(it) }
                                    }
                                }

                                CreateFlow.PRINT -> {
                                    // Same as the social branch, but for printables, with format
                                    // units cm, mm and in.
                                    if (BottomTab.HOME.isVisible()) {
                                        toolbarActivity?.let { toolbarActivity ->
                                            val screenFragment = Screen.CREATE.create()
                                            screenFragment.withArgs("argTemplatesCollection" to TemplateCollection.PRINTABLES.ordinal)
                                            toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                                        }
                                    } else {
                                        activity?.let {
                                            createIntent(it, FormatSelectionActivity::class.java, "UNITS" to arrayOf("cm", "mm", "in"))
                                        }?.let { startActivity(it) }
                                    }
                                }

                                CreateFlow.VIDEO -> {
                                    toolbarActivity?.let { toolbarActivity ->
                                        val dialog = DialogScreen.VIDEO_PART_OPTIONS.create()
                                        dialog.setCallerId(hashCode().toLong())
                                        toolbarActivity.showDialog(dialog)
                                    }
                                }

                                CreateFlow.CREATE_TEMPLATE -> {
                                    activity?.let {
                                        createIntent(it, DesktopFeaturesActivity::class.java, "argReason" to "Create template")
                                    }?.let { startActivity(it) }
                                }

                                CreateFlow.ADD_PDF -> {
                                    // PDFs are picked directly only where canEditPdfsDirectly
                                    // allows it; otherwise a PDF edit is started through the
                                    // cmdStartPdfEdit event.
                                    if (canEditPdfsDirectly) {
                                        pickPdf()
                                    } else {
                                        Event("cmdStartPdfEdit", flag = true).send()
                                    }
                                }

                                CreateFlow.CONVERT -> sendCommand("cmdShowConvertScreen")

                                CreateFlow.CUSTOM_FORMAT -> {
                                    // The custom-format dialog opens at once only when both sizes
                                    // and size groups are loaded. Otherwise sizes are fetched with
                                    // the progress bar shown, and the dialog opens on success or a
                                    // network error is shown.
                                    if (sizeRepository.sizes.isNotEmpty() && sizeRepository.sizeGroups.isNotEmpty()) {
                                        toolbarActivity?.showDialogScreen(DialogScreen.CUSTOM_FORMAT)
                                    } else {
                                        setProgressVisibility(View.VISIBLE)
                                        lifecycleScope.launch {
                                            val success = sizeRepository.fetchSizes().isSuccess
                                            setProgressVisibility(View.GONE)
                                            if (success) {
                                                toolbarActivity?.showDialogScreen(DialogScreen.CUSTOM_FORMAT)
                                            } else {
                                                showNetworkError()
                                            }
                                        }
                                    }
                                }

                                CreateFlow.GENERATE -> sendCommand("cmdTryAiLogo")

                                CreateFlow.ADD_FOLDER -> {
                                    if (isSignedIn()) {
                                        // The parent folder and its key are read before the dialog
                                        // appears, so the folder is created where the user was,
                                        // even after navigating while the dialog is open.
                                        val parentFolderId = currentFolderId
                                        val key = dataKey
                                        // The callback returns null for a non-empty name, after
                                        // sending the request, and the add_name string id for an
                                        // empty one.
                                        textInputDialog(R.string.add_new_folder, R.string.name, inputType = 8192) { name ->
                                            if (name.isNotEmpty()) {
                                                val body = newJsonObject().put("name", name)
                                                // At the root no folder field is sent, only the
                                                // name.
                                                if (parentFolderId != 0L)
                                                    body.put("folder", parentFolderId)

                                                setProgressVisibility(View.VISIBLE)
                                                // The folder is created with a POST to the
                                                // designs-folders endpoint of the active company,
                                                // run in Dorderio.appLifecycleScope.
                                                FirestarterK(
                                                        Dorderio.appLifecycleScope,
                                                        "brand/companies/$activeCompanyId/designs-folders",
                                                        params = body.toRequestBody(),
                                                        env = AppConfig.apiUrl,
                                                        method = MethodType.POST
                                                ) { result: NetworkResult<JSONObject> ->
                                                    setProgressVisibility(View.GONE)
                                                    // On success the list the dialog was opened from is
                                                    // invalidated and folders are refreshed; a null
                                                    // result shows a network error.
                                                    if (result.result != null) {
                                                        invalidateCache(key)
                                                        sendCommand("cmdRefreshProjectFolders")
                                                    } else {
                                                        showNetworkError()
                                                    }
                                                }
                                                null
                                            } else {
                                                R.string.add_name
                                            }
                                        }
                                    } else {
                                        // Adding a folder needs an account, so a signed-out user
                                        // is sent to sign in instead.
                                        signIn()
                                    }
                                }

                                CreateFlow.CREATE_NEW -> {
                                    toolbarActivity?.let { toolbarActivity ->
                                        val dialog = DialogScreen.CREATE_PICKER.create()
                                        dialog.setCallerId(hashCode().toLong())
                                        toolbarActivity.showDialog(dialog)
                                    }
                                }

                                CreateFlow.EXPLORE_TEMPLATES -> {
                                    Analytics.track("Add Print Card Flow Triggered", mapOf("from" to "projects page"))
                                    // Exploring templates is tracked and then goes to the CREATE
                                    // drawer item.
                                    EventBus.getDefault().post(DrawerItem.CREATE)
                                }

                                CreateFlow.DIGITAL_CARD -> {
                                    Analytics.track("Add Digital Card Flow Triggered", mapOf("from" to "projects page"))
                                    activity?.let {
                                        createIntent(it, CardOnboardingActivity::class.java)
                                    }?.let { startActivity(it) }
                                    // The onboarding activity starts first, and the digital cards
                                    // drawer item is posted 300 ms later.
                                    runDelayed(300L) {
                                        EventBus.getDefault().post(DrawerItem.DIGITAL_CARDS)
                                    }
                                }

                                else -> super<HiltProjectsFragment>.onEventMainThread(event)
                            }
                        }
                    }
                }

                "cmdBrandKitElementSelected" -> {
                    val flow = event.pickingFlow
                    // Only the two video picking flows make a video project from a brand kit
                    // element. The element must give media with a URL, and IMAGE_FOR_VIDEO marks
                    // it as an image.
                    if (flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) {
                        val media = (event.item as? BrandKitElement)?.toMedia()
                        if (media?.url != null)
                            createVideoProject(media, event.pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO)
                    }
                }

                "cmdUpdateProjects" -> {
                    // drop sends this with its own hashCode. Every other instance invalidates its
                    // cache, while the sender has already removed the item itself.
                    if (event.number != hashCode())
                        invalidateCache()
                }

                "cmdSplitPdf" -> {
                    toolbarActivity?.let { toolbarActivity ->
                        val screenFragment = DrawerItem.CONVERT.screen.create()
                        // The convert screen opens in the create flow with the split action
                        // preset.
                        screenFragment.withArgs("argCreateFlow" to true, "argAction" to PdfConvertService.Action.SPLIT_PDF.name)
                        toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                    }
                }

                "cmdStartBackgroundRemoval" -> {
                    toolbarActivity?.let { toolbarActivity ->
                        toolbarActivity.startActivity(
                                createIntent(
                                        toolbarActivity,
                                        PhotoPickerActivity::class.java,
                                        "argMediaPickingFlow" to "REMOVE_BACKGROUND",
                                        "argShowHint" to true
                                )
                        )
                    }
                }

                "cmdOpenFolder" -> {
                    (event.id as? Long)?.let { folderId ->
                        if (currentFolderId != folderId) {
                            // Opening a different folder clears the query and the stack, announces
                            // the folder, then sends cmdProjectFolderSelected. Its handler pushes
                            // the folder (nothing for id 0, the root) and reloads.
                            searchQuery = ""
                            folderStack.clear()
                            Event("cmdShowProjectFolders", event.text, id = folderId).send()
                            Event(
                                    "cmdProjectFolderSelected",
                                    if (folderId != 0L) ProjectFolder(folderId, event.text) else null
                            ).send()
                        }
                    }
                }

                "cmdUpdateParentIdOfElement" -> {
                    val item = event.item as? ProjectFolderEntity
                    // Only items still listed here are moved, and only while the fragment is
                    // alive.
                    if (item != null && recyclerItems.contains(item) && isAlive()) {
                        Analytics.track("Drop project")
                        // The target is the folder in secondaryItem, or else the parent of the
                        // open folder. With stack [A, B] that is A; with a single open folder,
                        // index -1 gives null, which means the root.
                        val newParent = event.secondaryItem as? ProjectFolder
                                ?: folderStack.getOrNull(folderStack.size - 2)
                        drop(item, newParent)
                    }
                }

                "cmdProjectFoldersEmptyChanged" -> {
                    // Invalidates when the folders' empty state changed for this instance and the
                    // list is ready.
                    if (event.number == hashCode() && isReady())
                        invalidateCache()
                }

                "cmdProjectFolderSelected" -> {
                    (event.item as? ProjectFolder)?.let { folderStack.push(it) }
                    invalidateCache()
                    reloadItems()
                }

                "cmdNotifyProjectsChanged" -> notifyItemsChanged()

                "cmdRefreshProjects" -> {
                    // An event for a given folder refreshes only when that folder is open. Without
                    // an id it always refreshes, provided refreshing is allowed at all.
                    if (canRefresh()) {
                        val folderId = event.id
                        if (folderId != null) {
                            if (folderId == currentFolderId)
                                refreshItems()
                        } else {
                            refreshItems()
                        }
                    }
                }

                "cmdMediaSelected" -> {
                    val flow = event.pickingFlow
                    // Same as the brand kit case, except the media comes directly in the event.
                    if (flow == MediaPickingFlow.VIDEO || flow == MediaPickingFlow.IMAGE_FOR_VIDEO) {
                        createVideoProject(event.media!!, event.pickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO)
                    }
                }

                "cmdStartVideoEdit" -> {
                    toolbarActivity?.let { toolbarActivity ->
                        val dialog = DialogScreen.VIDEO_PART_OPTIONS.create()
                        dialog.setCallerId(hashCode().toLong())
                        toolbarActivity.showDialog(dialog)
                    }
                }

                "cmdPagesSelected" -> {
                    // Matches the tag schedule passed to the page picker, so only this fragment's
                    // pending project reacts, and only the first chosen page is scheduled.
                    if (event.text == "${pendingProject?.designId}${hashCode()}") {
                        val page = (event.item as IntArray).first()
                        schedule(pendingProject!!, page)
                    }
                }

                "cmdMergePdf" -> {
                    toolbarActivity?.let { toolbarActivity ->
                        val screenFragment = DrawerItem.CONVERT.screen.create()
                        // The convert screen opens in the create flow with the merge action
                        // preset.
                        screenFragment.withArgs("argCreateFlow" to true, "argAction" to PdfConvertService.Action.MERGE_PDF.name)
                        toolbarActivity.replaceScreen(screenFragment, R.id.container, addToBackStack = true)
                    }
                }

                "cmdInviteTeam" -> {
                    activity?.let {
                        createIntent(it, TeamActivity::class.java)
                    }?.let { startActivity(it) }
                }

                else -> {
                    // Commands this class does not handle go to both supertype handlers.
                    super<HiltProjectsFragment>.onEventMainThread(event)
                    super<CustomFormatSelection>.onEventMainThread(event)
                }
            }
        } else {
            super<HiltProjectsFragment>.onEventMainThread(event)
            super<CustomFormatSelection>.onEventMainThread(event)
        }
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        Event("cmdSearchCollapsed").send()
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        Event("cmdSearchExpanded").send()
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Any failure while checking for content counts as no content; CancellationException is
        // passed on.
        val hasContent = try {
            Cache.projects.values.any { it.isNotEmpty() }
                    || Cache.projectFolders.values.any { it.isNotEmpty() }
                    || showsVideos() && VideoProject.loadProjects().isNotEmpty()
                    || showsPdfs() && pdfProjects.isNotEmpty()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            log(6, e)
            false
        }

        // A search is ignored while nothing exists in cache, among videos or among PDFs, and the
        // user has never created a project.
        if (!hasContent && !userPrefs.getBool("prefsKeyHasCreatedABook"))
            return true

        searchQuery = query

        // Searches run against the flat designs list, so a non-empty query leaves all open folders
        // and invalidates the cache.
        if (query.isNotEmpty() && folderStack.isNotEmpty()) {
            folderStack.clear()
            invalidateCache()
        }

        reloadItems()

        return true
    }

    /**
     * Returning false from onCreateActionMode tells Android not to start an action mode with this
     * callback.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing the field lets showsFab show the FAB again; the activity is told that action
        // mode ended.
        actionMode = null
        toolbarActivity?.onActionModeChanged(false)
    }

    /**
     * Final order is filtered videos, then filtered local PDFs, then the server items. When items
     * is null, the list passed on stays null and neither PDFs nor videos are added.
     */
    override fun setItems(items: Collection<ProjectFolderEntity>?) {
        var allItems: List<ProjectFolderEntity>? = null

        if (items != null) {
            // In root multi selection every PDF is listed. Otherwise a query filters by title, and
            // without one a PDF's folder id must equal the open folder.
            val pdfs = if (selectionMode == ProjectViewHolder.SelectionMode.MULTI && currentFolderId == 0L) {
                pdfProjects
            } else {
                pdfProjects.filter {
                    if (searchQuery.isNotEmpty())
                        matchesSearch(it.title)
                    else
                        it.folderId == currentFolderId
                }
            }

            val plusProjects = pdfs + items
            allItems = plusProjects

            // Adjust selection for the inserted PDFs
            val newSelection = mutableListOf<Int>()
            // Old positions refer to the current recyclerItems. Each selected project is looked up
            // in the new PDFs-plus-items list and kept only if found. For example, selection [2]
            // pointing at design D, with three PDFs now in front and D first among the items,
            // becomes [3].
            for (position in selectedPositions) {
                val project = recyclerItems.getOrNull(position) as? Project
                val newPosition = if (project != null) plusProjects.indexOf(project) else -1

                if (project != null && newPosition > -1)
                    newSelection += newPosition
            }
            selectedPositions.clear()
            selectedPositions += newSelection
        }

        // Videos appear only outside the schedule flow; they are loaded each time the list is set.
        val videos = if (showsVideos()) VideoProject.loadProjects() else mutableListOf()

        if (allItems != null && videos.isNotEmpty()) {
            allItems = videos.filter { video ->
                if (searchQuery.isNotEmpty())
                    // The title is joined to the file extension with a dot before matching, so
                    // searching for an extension also finds videos.
                    matchesSearch("${video.title}.${video.assembledFileExtension}")
                else
                    video.folderId == currentFolderId
            } + allItems
        }

        super.setItems(allItems)

        val shownItems = allItems

        // Runs on the main thread after the list is set, to choose between the empty view and the
        // FAB and to consume a pending video URI.
        lifecycleScope.launchMain {
            val emptyView = emptyView
            if (emptyView != null) {
                // Inside a folder, folders count as empty only when that folder's cached subfolder
                // list is known and empty. At the root every cached folder list must be empty,
                // which is also true when none is cached.
                val foldersEmpty = if (currentFolderId != 0L) {
                    Cache.projectFolders["Folder_${toKey(Screen.PROJECT_FOLDERS.name)}_${activeCompanyId}_$currentFolderId"]?.isEmpty() == true
                } else {
                    Cache.projectFolders.values.all { it.isEmpty() }
                }

                // The empty view shows only on the PDF screen or without a query, and only when
                // nothing is listed and no folders exist; the FAB is then hidden.
                if ((screen == Screen.USER_PDFS || searchQuery.isEmpty()) && shownItems != null && shownItems.isEmpty() && foldersEmpty) {
                    if (visibleToUser)
                        sendCommand("cmdHideFab")

                    this@UserProjects.emptyView?.let { updateEmptyView(it) }
                    emptyView.visibility = View.VISIBLE
                } else {
                    if (visibleToUser && !isKioskMode) {
                        // Otherwise the FAB shows under the same rules as showsFab. Its flag is
                        // true only at the root of the PDF screen.
                        if (!scheduleFlow && actionMode == null && (!isTeamMember || isAdmin()) && !isRestrictedUser && isAlive()) {
                            Event(
                                    "cmdShowFab",
                                    projects.button.add.key,
                                    flag = currentFolderId == 0L && screen == Screen.USER_PDFS
                            ).send()
                        }
                    }
                    emptyView.visibility = View.GONE
                }
            }

            val arguments = arguments
            // A pending argAddUriToVideoProject argument acts only while no video projects exist.
            // With argAsSticker a sticker project is made and opened. Otherwise the URI becomes a
            // video project, and the argument is removed once creation has started.
            if (arguments != null && arguments.containsKey("argAddUriToVideoProject")) {
                if (VideoProject.loadProjects().isEmpty()) {
                    if (!args.getBoolean("argAsSticker")) {
                        var progressShown = false
                        setProgressVisibility(View.VISIBLE)
                        val activity = activity ?: return@launchMain

                        VideoProject.create(
                                activity,
                                args.getString("argAddUriToVideoProject")!!,
                                args.getBoolean("argFromImage"),
                                args.getBoolean("argFromGif"),
                                onHeavyProcessing = { call: Call? ->
                                    progressShown = true
                                    showProgressDialog(
                                            R.string.this_may_take_a_while,
                                            if (call != null) R.string.downloading_file else R.string.processing
                                    )
                                    progressDialog?.setOnDismissListener {
                                        progressShown = false
                                        if (call != null) {
                                            call.cancel()
                                        } else {
                                            MediaConversion.cancel()
                                        }
                                    }
                                }
                        ) { project: VideoProject?, error: Throwable? ->
                            if (progressShown) {
                                // The dismiss listener is removed before dismissing, so closing
                                // the dialog here does not cancel work that has already finished.
                                progressDialog?.setOnDismissListener(null)
                                dismissProgress()
                            }
                            setProgressVisibility(View.GONE)
                            // Outcomes: a project is added at the top and opened. An IOException
                            // means the file is missing, any other error gives a generic message,
                            // and neither a project nor an error means the request was cancelled.
                            if (project != null) {
                                addOrUpdateProject(project, true)
                                openProject(project)
                            } else if (error is IOException) {
                                toast(R.string.the_selected_file_seems_to_be_missing)
                            } else if (error != null) {
                                showUnknownError(getActivity())
                            } else {
                                toast(R.string.request_cancelled)
                            }
                        }

                        args.remove("argAddUriToVideoProject")
                    } else {
                        val activity = activity ?: return@launchMain

                        val project = VideoProject.createFromSticker(activity)
                        addOrUpdateProject(project, true)
                        openProject(project)
                    }
                }
            }
        }
    }

    fun createVideoProject(media: Media, image: Boolean) {
        val reference = WeakReference(this)
        // The path is taken from the local file URL's path, else the remote URL, else the
        // thumbnail URL. Without any of them nothing happens.
        val path = media.fileUrl?.asUri()?.path ?: media.url ?: media.thumbUrl

        if (path != null) {
            reference.get()?.setProgressVisibility(View.VISIBLE)
        }

        var progressShown = false

        if (path != null) {
            val activity = reference.get()?.activity
            if (activity != null) {
                // Counts as a GIF when the confirmed extension is gif or the path ends in .gif, in
                // any case.
                val gif = media.confirmedExtension == "gif" || path.endsWith(".gif", ignoreCase = true)

                VideoProject.create(activity, path, image, gif, media.assetName, { call: Call? ->
                    progressShown = true
                    showProgressDialog(
                            R.string.this_may_take_a_while,
                            if (call != null) R.string.downloading_file else R.string.processing
                    )
                    progressDialog?.setOnDismissListener {
                        progressShown = false
                        if (call != null) {
                            call.cancel()
                        } else {
                            MediaConversion.cancel()
                        }
                    }
                }) { project: VideoProject?, error: Throwable? ->
                    reference.get()?.apply {
                        if (progressShown) {
                            progressDialog?.setOnDismissListener(null)
                            dismissProgress()
                        }
                        setProgressVisibility(View.GONE)
                        if (project != null) {
                            addOrUpdateProject(project, true)
                            showProject(project)
                        } else if (error is IOException) {
                            toast(R.string.the_selected_file_seems_to_be_missing)
                        } else if (error != null) {
                            showUnknownError(activity)
                        } else {
                            toast(R.string.request_cancelled)
                        }
                    }
                }
            }
        }
    }

    /**
     * Server designs are moved with a PATCH that sets folder to the new id, or to JSON null for
     * the root. Local PDFs and video projects are moved without any request. Either way the item
     * leaves this list and other instances get cmdUpdateProjects.
     */
    fun drop(item: ProjectFolderEntity, newParent: ProjectFolder?) {
        // A null target folder means the root, id 0.
        val newParentId: Long = newParent?.folderId ?: 0L

        val project = item as? Project
        if (project != null && !project.isPdf) {
            setProgressVisibility(View.VISIBLE)

            val key = dataKey
            // Uses the same key shapes as dataKey's folder and feed cases: a move to folder 9
            // invalidates Folder_<feed>_9, and a move to the root invalidates the feed key.
            val newKey = if (newParentId != 0L) {
                "Folder_${feedKey}_$newParentId"
            } else {
                feedKey
            }

            val body = newJsonObject()
            if (newParentId != 0L) {
                body.put("folder", newParentId)
            } else {
                body.put("folder", JSONObject.NULL)
            }

            FirestarterK(
                    Dorderio.appLifecycleScope,
                    "brand/companies/$activeCompanyId/designs/${project.encodedId}",
                    params = body.toRequestBody(),
                    env = AppConfig.apiUrl,
                    method = MethodType.PATCH
            ) { result: NetworkResult<JSONObject> ->
                setProgressVisibility(View.GONE)
                // The old and new list keys are invalidated only after the server confirms; a
                // failure leaves the item where it was and shows a network error.
                if (result.result != null) {
                    item.folderId = newParentId
                    invalidateCache(key)
                    invalidateCache(newKey)
                    remove(item)
                    toast(R.string.finished)
                    Event("cmdUpdateProjects", hashCode()).send()
                } else {
                    showNetworkError()
                }
            }
        } else {
            item.folderId = newParentId

            // A video project keeps its new folder by saving itself to preferences.
            if (item is VideoProject) {
                item.saveToPreferences(true, false)
            } else if (item is Project) {
                item.folderId = newParentId

                // A PDF is taken out of the in-memory list and moved to the front of
                // prefsKeyPdfUrls, and its folder is stored under a key built from its path.
                pdfProjects.remove(item)
                val preferences = userPrefs
                val pdfUrls = preferences.getJson("prefsKeyPdfUrls", UserProjectsStringListTypeToken()).toMutableList()
                pdfUrls.remove(item.url)
                // Put the PDF on top
                pdfUrls.add(0, item.url)
                preferences.editor()
                        .putLong("prefsKeyPdfFolderIdForPath_${item.path}", newParentId)
                        .putString("prefsKeyPdfUrls", pdfUrls.toJson())
                        .apply()
            }

            remove(item)

            toast(R.string.finished)
            Event("cmdUpdateProjects", hashCode()).send()
        }
    }

    override fun onProjectRemoved(project: ProjectFolderEntity) {
        super.onProjectRemoved(project)

        // A removed PDF also leaves the local PDF list, so it does not come back when the list is
        // rebuilt.
        if (project is Project && project.isPdf)
            pdfProjects.remove(project)

        // After a removal, the empty view is checked only on the PDF screen, or at the root
        // without a query. It appears when the list and the folders are both empty, as in
        // setItems.
        if ((screen == Screen.USER_PDFS || searchQuery.isEmpty() && currentFolderId <= 0L) && isEmpty()) {
            val foldersEmpty = if (currentFolderId != 0L) {
                Cache.projectFolders["Folder_${toKey(Screen.PROJECT_FOLDERS.name)}_${activeCompanyId}_$currentFolderId"]?.isEmpty() == true
            } else {
                Cache.projectFolders.values.all { it.isEmpty() }
            }

            if (foldersEmpty) {
                emptyView?.let {
                    updateEmptyView(it)
                    it.visibility = View.VISIBLE
                }
                if (visibleToUser) {
                    sendCommand("cmdHideFab")
                }
            }
        }
    }

    override fun addOrUpdateProject(project: ProjectFolderEntity, moveToTop: Boolean) {
        // Ignored unless the project matches the query, if any, and lives in the open folder, or
        // in root multi selection, which lists everything.
        if ((searchQuery.isEmpty() || matchesSearch(project.title)) &&
                (project.folderId == currentFolderId ||
                        currentFolderId == 0L && selectionMode == ProjectViewHolder.SelectionMode.MULTI)) {
            val predicate = { item: ProjectFolderEntity -> item == project }
            val isPdf = (project as? Project)?.isPdf == true
            val wasShown = isPdf && recyclerItems.contains(project)

            // Video projects go first, after a leading ad item if there is one. PDFs go before the
            // first non-ad project, and other designs before the first non-ad non-PDF project.
            // When none is found the item goes at the end. For example, with [ad, pdf, design], a
            // PDF goes to 1 and a design to 2.
            val insertionIndex = {
                val index = if (project is VideoProject) {
                    if (recyclerItems.firstOrNull()?.let { isAdItem(it) } == true) 1 else 0
                } else if (isPdf) {
                    recyclerItems.indexOfFirst { !isAdItem(it) && it is Project }
                } else {
                    recyclerItems.indexOfFirst { !isAdItem(it) && (it as? Project)?.isPdf == false }
                }
                if (index <= -1) recyclerItems.size else index
            }

            // True for a non-pending design that is not a PDF, or a PDF while PDFs are hidden.
            // Without moveToTop such a project is updated in place, and anything else is added at
            // the insertion index.
            val isNew = project is Project && !pendingItems().contains(project) && (!project.isPdf || !showsPdfs())

            if (!moveToTop && isNew) {
                updateItem(project, predicate)
            } else if (!moveToTop) {
                addItem(project, insertionIndex(), predicate)
            } else if (isNew) {
                // Moved to the top, or added there when not listed yet (a copy the server just made)
                val index = insertionIndex()
                updateToOrAdd(project, index, predicate)
                scrollTo(adapterPosition(index))
            } else {
                // A project that is not new is inserted at the insertion index and scrolled to.
                val index = insertionIndex()
                insertItem(project, index, predicate)
                scrollTo(adapterPosition(index))
            }

            // A PDF that was not shown before clears the local PDF list, so the next read picks it
            // up from preferences.
            if (!isNew && isPdf && !wasShown)
                pdfProjects.clear()

            emptyView?.visibility = View.GONE
        }
    }

    /**
     * Scrolls to the listed project with this URL, 16 dp from the top. When it is not listed, a
     * raw PDF that can be shown is built from the URL and added at the top. Anything else scrolls
     * to the top, refreshes when ready, and returns null.
     */
    fun scrollToProject(url: String, rawPdf: Boolean = false): Project? {
        val index = recyclerItems.indexOfFirst { (it as? Project)?.url == url }
        var project = recyclerItems.getOrNull(index) as? Project

        if (project == null) {
            project = if (rawPdf && showsPdfs()) Project.fromPdf(url) else null
        }

        if (index >= 0) {
            scrollToWithOffset(adapterPosition(index), dp(16))
        } else {
            if (project == null || !project.isPdf) {
                scrollToWithOffset(0, 0)
                if (isReady())
                    refresh()
                return null
            }

            // The PDF list is cleared unless it already holds this project, so the next read
            // reloads it from preferences.
            if (!pdfProjects.contains(project))
                pdfProjects.clear()

            add(0, project)
            scrollToWithOffset(0, 0)
        }

        return project
    }

    /**
     * Works as a chain. Each missing prerequisite (formats, sizes, user details, template data) is
     * loaded in lifecycleScope, and then fetchItems calls itself again, so each pass starts at
     * most one load. A failure invalidates the cache and ends the refresh, with a network error
     * for sizes and user details. The page request goes out only once nothing is due.
     */
    override fun fetchItems(refresh: Boolean) {
        // Nothing is fetched for the video app's projects screen, or when signed out with no
        // prerequisite due.
        if (isVideoApp && screen == Screen.USER_PROJECTS || !isSignedIn() && !needsPrerequisites()) {
            invalidateCache()
            finishRefresh()
            return
        }

        if (needsFormats()) {
            lifecycleScope.launch {
                if (formatsRepository.fetchFormats().isSuccess) {
                    formatsLoaded = true
                    fetchItems(refresh)
                } else {
                    invalidateCache()
                    finishRefresh()
                }
            }
            return
        }

        if (needsSizes()) {
            lifecycleScope.launch {
                if (sizeRepository.fetchSizes().isSuccess) {
                    sizesLoaded = true
                    fetchItems(refresh)
                } else {
                    invalidateCache()
                    finishRefresh()
                    showNetworkError()
                }
            }
            return
        }

        if (needsUserDetails()) {
            lifecycleScope.launch {
                if (usersRepository.fetchUserDetails(fetchMembership = true) is UserDetailsResponse.Success) {
                    userLoaded = true
                    fetchItems(refresh)
                } else {
                    invalidateCache()
                    finishRefresh()
                    showNetworkError()
                }
            }
            return
        }

        if (needsTemplateData()) {
            lifecycleScope.launch {
                // Template data is loaded, and the chain goes on whatever the outcome.
                loadTemplateData()

                fetchItems(refresh)
            }
            return
        }

        // The key is read before the request, so the page is stored under the key that was current
        // when it was asked for, even if the folder or query changes meanwhile.
        val key = dataKey
        val paginationData = getPaginationData(key)
        // Page size is 20 on tablets and 10 on phones; a page shorter than that marks the end.
        val limit = if (isTablet) 20 else 10

        // Uses the folder's resources (or root) while browsing, and the flat designs list when
        // searching or in root multi selection, as dataKey's search case does.
        val path = if (searchQuery.isEmpty() && (selectionMode != ProjectViewHolder.SelectionMode.MULTI || currentFolderId != 0L)) {
            "brand/companies/$activeCompanyId/designs-folders/${if (currentFolderId != 0L) currentFolderId.toString() else "root"}/resources"
        } else {
            "brand/companies/$activeCompanyId/designs"
        }

        // first is the offset: 0 on refresh, else the count already loaded. On a phone, the second
        // page after 10 items asks for ...?limit=10&first=10.
        var queryString = "$path?limit=$limit&first=${if (refresh) "0" else paginationData.itemCount.toString()}"

        if (searchQuery.isNotEmpty())
            queryString += "&q=" + URLEncoder.encode(searchQuery, "utf-8")

        FirestarterK(
                lifecycleScope,
                queryString,
                env = AppConfig.apiUrl,
                method = MethodType.GET
        ) { result: NetworkResult<JSONArray> ->
            if (!isAlive())
                // A result for a fragment that is no longer alive is dropped without calling
                // finishRefresh.
                return@FirestarterK

            val data = result.result
            // It counts as an error only when there is no data and the status is 300 or above; a
            // null result with a lower status is handled as an empty page.
            if (data == null && result.status >= 300) {
                if (isEmpty())
                    invalidateCache()

                if (visibleToUser)
                    showNetworkError()
            } else {
                logInfo("company projects: $data")
                val count = result.result?.length() ?: 0

                // A refresh resets the page counter to 1 and the item count to this page's size;
                // otherwise both grow. For example, pages of 10 then 7 items give lastPage 2,
                // itemCount 17 and morePages false, since 7 is less than 10.
                if (refresh)
                    paginationData.lastPage = 0
                paginationData.lastPage = paginationData.lastPage + 1

                if (refresh) {
                    paginationData.itemCount = count
                } else {
                    paginationData.itemCount = paginationData.itemCount + count
                }

                paginationData.morePages = count >= limit
                onProjectsLoaded(refresh, key, result.result ?: JSONArray())
            }

            finishRefresh()
        }
    }

    /**
     * The default restrictions come from templateRestrictions for a company template, and are null
     * for other projects.
     */
    fun schedule(
            project: Project,
            restrictions: JSONObject? = if (project.isCompanyTemplate) templateRestrictions[project.templateId] else null
    ) {
        // A company template whose permissions are unknown fetches templatepermissions/me, caches
        // the answer in templateRestrictions, and calls schedule again with it.
        if (project.isCompanyTemplate && restrictions == null) {
            setProgressVisibility(View.VISIBLE)

            FirestarterK(
                    lifecycleScope,
                    "brand/companies/$templatesCompanyId/templates/${project.templateId}/templatepermissions/me",
                    env = AppConfig.apiUrl,
                    method = MethodType.GET
            ) { result: NetworkResult<JSONObject> ->
                setProgressVisibility(View.GONE)

                val permissions = result.result
                if (permissions != null) {
                    templateRestrictions[project.templateId] = permissions
                    schedule(project, permissions)
                } else {
                    showNetworkError()
                }
            }
        } else if (restrictions != null && !restrictions.hasPermission("function_share_file")) {
            showSnackbar(
                    R.string.your_company_does_not_allow_you_to_share_this_project,
                    backgroundColor = colorOf(R.color.error)
            )
        } else {
            // The project waits as pendingProject. A one-page project is scheduled at page 0 at
            // once, and otherwise a page picker is shown, tagged with designId plus hashCode for
            // cmdPagesSelected.
            pendingProject = project

            if (project.pages.size == 1) {
                schedule(project, 0)
            } else {
                toolbarActivity?.let { toolbarActivity ->
                    val dialog = DialogScreen.PROJECT_PAGES_PICKER.create()
                    dialog.withArgs(
                            "argProject" to project.toJsonString(),
                            "item" to "${project.designId}${hashCode()}",
                            "argScheduleFlow" to true
                    )
                    toolbarActivity.showDialog(dialog)
                }
            }
        }
    }

    fun schedule(project: Project, page: Int) {
        // Opens SchedulePostActivity for request 6003 only after ensureSchedulerAccess succeeds,
        // passing the page as index and the current selectedDate.
        lifecycleScope.launchMain {
            if (ensureSchedulerAccess()) {
                val intent = activity?.let {
                    createIntent(
                            it,
                            SchedulePostActivity::class.java,
                            "argProject" to project.toJsonString(),
                            "index" to page,
                            "DATE" to selectedDate
                    )
                }

                if (intent != null)
                    startActivityForResult(intent, 6003)
            }
        }
    }

    /**
     * View type -2 is the folders row; every other type uses the superclass layout.
     */
    override fun getItemLayoutId(viewType: Int) =
            if (viewType == -2) R.layout.item_folders else super.getItemLayoutId(viewType)

    override fun onProjectClick(project: ProjectFolderEntity) {
        // In the schedule flow a tap on a project schedules it; folders and other items keep the
        // normal behaviour.
        if (scheduleFlow && project is Project) {
            schedule(project)
        } else {
            super.onProjectClick(project)
        }
    }

    /**
     * With folders shown, a long press drags the design: dropped on a folder (FolderDragListener), it moves there; let
     * go on its own row, it opens the design's options.
     */
    override fun onItemLongClick(v: View, position: Int) {
        // Falls back to the normal long press when dragging is off, there is no item at that
        // position, or startDrag returns something other than null.
        val item = items.getOrNull(position)
        if (dragListener == null || item == null || FolderDragListener.startDrag(this, v, item) != null)
            return super.onItemLongClick(v, position)
        // Otherwise the row listens to the drag itself. A drop on it runs the normal long press,
        // the end of the drag removes the listener, and returning true only for DRAG_STARTED lets
        // the row receive the later events of that drag.
        v.setOnDragListener { row, event ->
            if (event.action == DragEvent.ACTION_DROP)
                super.onItemLongClick(v, position)
            else if (event.action == DragEvent.ACTION_DRAG_ENDED)
                row.setOnDragListener(null)
            event.action == DragEvent.ACTION_DRAG_STARTED
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ProjectFolderEntity> = when {
        viewType == -2 -> FolderViewHolder(v)
        // Type -2 makes folder rows. In the schedule flow, ordinary item types get a
        // ProjectViewHolder whose third argument is true.
        viewType != -1 && scheduleFlow && !isSpecialViewType(viewType) -> ProjectViewHolder(this, v, true)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Returns 0 until the current key has been loaded. A loaded list with a query, in multi
     * selection, or of another company gives no_results. Otherwise this_folder_is_empty applies
     * only when the open folder's, or the root's, cached subfolder list is known and empty; in
     * every other case the result is 0.
     */
    override fun emptyTextId(): Int {
        var textId = 0

        if (Cache.projects.containsKey(dataKey)) {
            if (searchQuery.isNotEmpty() || selectionMode == ProjectViewHolder.SelectionMode.MULTI || companyId != primaryCompanyId) {
                textId = CoreR.string.no_results
            } else {
                val key = if (currentFolderId != 0L)
                    "Folder_${toKey(Screen.PROJECT_FOLDERS.name)}_${activeCompanyId}_$currentFolderId"
                else
                    "${toKey(Screen.PROJECT_FOLDERS.name)}_$activeCompanyId"

                val folders = Cache.projectFolders[key]
                if (folders != null && folders.isEmpty())
                    textId = R.string.this_folder_is_empty
            }
        }

        return textId
    }

    fun updateEmptyView(emptyView: View) {
        (emptyView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Inside a folder the empty view is pushed down 62 dp; at the root the top margin is
            // 0.
            it.topMargin = if (currentFolderId != 0L) dp(62) else 0
        }

        val tvEmptyTitle = emptyView.findViewById<View>(R.id.tvEmptyTitle) as? TextView
        val tvEmptyText = emptyView.findViewById<View>(R.id.tvEmptyDescription) as? TextView

        // The title is hidden inside a folder and shown at the root, but this is managed only on
        // the PDF screen or without simplified UI.
        if ((screen == Screen.USER_PDFS || !isSimplifiedUi) && tvEmptyTitle != null)
            tvEmptyTitle.visibility = if (currentFolderId != 0L) View.GONE else View.VISIBLE

        val emptyTextId = emptyTextId()
        // The folder's own message (empty or no results) is used only inside a folder. Otherwise
        // the text depends on the screen and app: videos, logos, starter app, designs, or PDF
        // import.
        val folderEmptyText = currentFolderId != 0L &&
                (emptyTextId == R.string.this_folder_is_empty || emptyTextId == CoreR.string.no_results)

        val textId = if (folderEmptyText) {
            emptyTextId
        } else if (screen == Screen.USER_VIDEOS) {
            R.string.start_by_creating_your_first_video
        } else if (isLogoApp) {
            R.string.get_started_with_logos
        } else if (screen != Screen.USER_PDFS && isStarterApp) {
            R.string.lets_start_creating
        } else if (screen != Screen.USER_PDFS) {
            R.string.start_by_creating_your_first_design
        } else {
            R.string.start_by_importing_your_first_pdf
        }

        // The PDF screen sets the description and relabels the Create button, with add file inside
        // a folder whose own message is used, else import-or-create. Other screens set the title
        // instead.
        if (screen == Screen.USER_PDFS) {
            tvEmptyText?.setText(textId)

            val bCreate = emptyView.findViewById<View>(R.id.bCreate) as? TextView
            bCreate?.setText(if (folderEmptyText) R.string.add_file else R.string.import_or_create)
        } else {
            tvEmptyTitle?.setText(textId)
            // The description is hidden inside a folder with simplified UI, and at the root on the
            // videos screen or without simplified UI.
            tvEmptyText?.visibility = if (currentFolderId != 0L && isSimplifiedUi ||
                    currentFolderId == 0L && (screen == Screen.USER_VIDEOS || !isSimplifiedUi)) View.GONE else View.VISIBLE
        }
    }

    /**
     * Folder row that opens PROJECT_FOLDERS fragments. Each opened fragment gets the open folder
     * id and that folder's name as title, with no title at the root.
     */
    inner class FolderViewHolder(v: View) : FoldersViewHolder<ProjectFolderEntity>(this@UserProjects, v) {
        override val screen: Screen = Screen.PROJECT_FOLDERS

        override fun prepareFragment(fragment: ScreenFragment): ScreenFragment {
            with(fragment) {
                withArgs("argFolderId" to this@UserProjects.currentFolderId)
                withTitle(if (folderStack.empty()) null else folderStack.peek().folderName)
            }
            return fragment
        }
    }
}
