/*
 * Shows a project's pages in a pager, or a PDF, and also acts as a PDF editing entry point.
 * onCreate builds the project from the intent extras: a full project, a restricted template or a
 * template. It prices premium templates in credits and then runs both supertypes' onCreate;
 * initViews and initToolbar wire the toolbar and subscribe to the view model. UI changes go out as
 * dispatched actions, and applyState renders each resulting state while the activity is started.
 * Event-bus commands replace the project, reload it when it is partial and rebuild the pages. The
 * edit button then routes to the editor, the upgrade screen, credit purchase or the caller.
 */
package com.dorderio.app.activity.main

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Template
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.Format
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.afterExport
import com.dorderio.app.utilities.awaitPdfLibrary
import com.dorderio.app.utilities.canBuyCredits
import com.dorderio.app.utilities.closePdf
import com.dorderio.app.utilities.creditBalance
import com.dorderio.app.utilities.editPdf
import com.dorderio.app.utilities.ensurePdfSaved
import com.dorderio.app.utilities.hasFreeTemplates
import com.dorderio.app.utilities.hasUnlimitedCredits
import com.dorderio.app.utilities.hidePdfHints
import com.dorderio.app.utilities.hidePdfPageControls
import com.dorderio.app.utilities.hidePdfThumbnails
import com.dorderio.app.utilities.isPremiumMember
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.lc
import com.dorderio.app.utilities.loadPdf
import com.dorderio.app.utilities.loggedInUserId
import com.dorderio.app.utilities.openPdfEditor
import com.dorderio.app.utilities.openPdfMoreOptions
import com.dorderio.app.utilities.openPdfSearch
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.pdfEditButtonTitle
import com.dorderio.app.utilities.prefersFluer
import com.dorderio.app.utilities.projectExtra
import com.dorderio.app.utilities.promotesFluer
import com.dorderio.app.utilities.promotesOtherApps
import com.dorderio.app.utilities.restorePdfState
import com.dorderio.app.utilities.scrollPdfToPage
import com.dorderio.app.utilities.sharingRestricted
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showPdfLoading
import com.dorderio.app.utilities.showPdfThumbnails
import com.dorderio.app.utilities.showSignUpPrompt
import com.dorderio.app.utilities.showsUseButton
import com.dorderio.app.utilities.test.viewer
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesPdfEditor
import com.dorderio.app.widget.Action
import com.dorderio.businesscards.R
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor as Page
import com.dorderio.core.base.animateAlpha
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getFlag
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.runLater
import com.dorderio.core.base.setAlwaysLifted
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.string
import com.dorderio.core.base.toContext
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.filterInput
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.hideSystemUi
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.keyboard
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.onDoneAction
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.parsePageNumber
import com.dorderio.core.util.setHorizontalMargins
import com.dorderio.core.util.setPagePosition
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.setTooltipText
import com.dorderio.core.util.showShowcase
import com.dorderio.core.util.showSystemUi
import com.dorderio.core.util.showcaseFor
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toObjectOrNull
import com.dorderio.core.util.trimmedNullIfEmpty
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import presentation.ViewerHost
import presentation.ViewerHost.Action.SelectPage
import presentation.ViewerHost.Action.SetFullscreen
import presentation.ViewerHost.Action.SetOverviewShown
import presentation.ViewerHost.Action.SetPageInputFocused
import presentation.ViewerHost.Action.SetProject
import com.getkeepsafe.taptargetview.TapTarget as Showcase
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.dorderio.app.model.DesignTemplate
import presentation.ViewerHost as Viewer
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.internal.Lambda

class ViewerActivity : PagerActivity(), ViewerHost, PdfEditingEntryPoint {
    override val screenName = "viewer_screen"

    override var pendingPdfReload = false
    /**
     * The user at creation, or the one restored from saved state; onResume compares it with the
     * current login to spot a user switch.
     */
    private lateinit var userId: String
    /**
     * Time in ms of the last accepted system UI change. showOverlay ignores scroll triggers within
     * 1000 ms of it, and onVisibilityChanged ignores changes within 100 ms. It is reset to 0 on
     * save.
     */
    private var lastToggleTime = 0L
    override var editingEnabled = false
    override var toolbarLocked = false
    /**
     * Set in onCreate before either supertype's onCreate, because layoutId, innerLayoutId and many
     * overrides read it. It is replaced whenever an update or a load delivers a newer project.
     */
    lateinit var project: Project
    /**
     * Credits needed to use this template. It is nonzero only for an unpurchased premium template
     * whose format is not free, and is cleared to 0 on cmdNotifyOwnedTemplatesChanged or
     * cmdNotifyProUnlocked.
     */
    var requiredCredits = 0
    /**
     * From argAction; "auto_create" animates the edit button and makes edit return to the caller.
     */
    var action: String? = null
    /**
     * Edit-button animations, cancelled in onDestroy.
     */
    private val animators = mutableListOf<Animator>()
    /**
     * Keeps the edit button hidden when applyState would otherwise show it.
     */
    private var hideImport = false
    /**
     * Set when edit opened the upgrade screen, so cmdNotifyProUnlocked can click edit again and
     * carry on.
     */
    private var premiumPromptShown = false
    /**
     * Makes the next editor PDF load in createPages reload the document; createPages resets it
     * after use.
     */
    private var reloadPdf = false
    /**
     * These views are looked up on first access without synchronization, so read them only after
     * the layout is set and on the main thread.
     */
    val pageInput by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etSelectedPage) }
    val closeButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bClose) }
    val doneButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bDone) }
    val shareButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bShare) }
    val gridButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bGrid) }
    val searchButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bSearch) }
    val fullscreenButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bFullscreen) }
    val moreButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bMore) }
    val editButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<ExtendedFloatingActionButton>(R.id.bEdit) }
    val rootContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<FrameLayout>(R.id.flRootContainer) }
    val pagesOfLabel by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPagesOf) }
    val totalPagesLabel by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTotalPages) }
    val pagesLabel by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPagesLabel) }
    val buttonsContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<ViewGroup>(R.id.llButtonsContainer) }
    override val viewModel: ViewerHost.ViewerViewModel by viewModels()
    /**
     * True for projects with isTemplate set, which includes every project built here from template
     * extras; such projects are never written back into the intent.
     */
    val isOwnedProject: Boolean
        get() = project.isTemplate
    override var pdfFormat: ConvertToPdfService.Format? = null
    override val activity: ViewerActivity get() = this
    override var pageIndex: Int? = null
    override var pdfFragment: ScreenFragment? = null
    override val folderId: Long? get() = null
    override val fragment: ScreenFragment? get() = pdfFragment
    /**
     * Reads and writes go straight through to pdfFormat, so both names share one value.
     */
    override var format: ConvertToPdfService.Format?
        get() = pdfFormat
        set(value) {
            pdfFormat = value
        }
    override var requestingPdfForEditing = false
    override var awaitingPermissionResult = false
    override var pendingViewId: Int? = null
    override val isPdfOnly: Boolean get() = project.isPdf
    override val via: String get() = screenName
    private var allSupportedFormats = false

    override fun setAllSupportedFormats(value: Boolean) {
        allSupportedFormats = value
    }

    /** Whether the saved state holds the pager state the pages are restored from. */
    private fun canRestore(savedInstanceState: Bundle) = savedInstanceState.containsKey(Pager.SELECTED_PAGE)

    /**
     * Whether the pager reports restored pages; initViews uses it to decide whether to close.
     */
    private val pagesRestored: Boolean get() = isRestored

    private fun refreshPages(resetSelectedPage: Boolean = false) = reloadPages(resetSelectedPage)

    /**
     * Passes a visibility to hideToolbar: true gives VISIBLE and false gives GONE.
     */
    private fun showToolbar(show: Boolean) = hideToolbar(if (show) View.VISIBLE else View.GONE)

    /**
     * Starts the intent through startActivityThen with a follow-up; every caller in this class
     * passes finish.
     */
    private fun openActivity(intent: Intent, then: () -> Unit) = startActivityThen(intent, then)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before anything else, so onResume can later compare the creating user with whoever
        // is logged in now.
        userId = savedInstanceState?.getString("argUserId") ?: loggedInUserId

        // An explicit layout format from the intent overrides the template's own format in both
        // template branches.
        val layoutFormat = intent.extras?.getStringOrNull<LayoutFormat>("argLayoutFormat")
        // Sources are tried in order: a full project extra, then a restricted template, then a
        // template, then an empty Project. The empty Project is closed by the id check below
        // unless it is owned.
        project = intent.projectExtra
            ?: intent.extras?.getStringOrNull<RestrictedTemplate>("argRestrictedTemplate")?.let {
                val format = layoutFormat ?: it.format
                Project().apply {
                    id = it.key
                    templateId = it.id
                    collectionId = it.collectionId
                    this.format = format
                    formatKey = format?.key ?: it.formatId.toString()
                    // Title comes from the format name with spaces turned into underscores (a name
                    // such as "Business Card" becomes "Business_Card"), else the template name,
                    // else the untitled string; blank names count as missing.
                    title = format?.name?.trimmedNullIfEmpty()?.replace(' ', '_') ?: it.name?.trimmedNullIfEmpty() ?: string(R.string.untitled)

                    // One page per template page, each tied to the template key and sized from the
                    // chosen format.
                    for (page in it.pages) {
                        pages.add(ProjectPage().apply {
                            projectId = it.key
                            pageId = page.designId
                            // The version query that ends each built thumbnail URL is dropped, so
                            // the page image is cached under one URL.
                            thumbnailUrl = page.buildUrlForProject(it, format, null).removeSuffix("?${page.lastModified}")
                            // Without a format the page size is 0.0 by 0.0 in px.
                            width = format?.width?.toDouble() ?: 0.0
                            height = format?.height?.toDouble() ?: 0.0
                            unit = format?.unit ?: "px"
                        })
                    }

                    // Marks the built project as owned, which isOwnedProject and many branches
                    // below depend on.
                    isTemplate = true

                    // A premium template costs credits only when free templates are off, it has
                    // not been bought and the format is not free. Premium, unbought with a paid
                    // format gives creditCost(format); bought gives 0; non-premium gives 0.
                    requiredCredits = if (it.isPremium && !hasFreeTemplates())
                        if (!Cache.purchasedTemplateIds.contains(it.id) && format?.isFree != true) it.creditCost(format) else 0
                    else
                        0
                }
            }
                ?: intent.extras?.getStringOrNull<Template>("argTemplate")?.let {
                    // template here holds the chosen format, not the template.
                    val template = layoutFormat ?: it.format

                    Project().apply {
                        id = it.id.toString()
                        templateId = it.id

                        format = template

                        formatKey = template?.key ?: it.formatId.toString()
                        title = template?.name?.trimmedNullIfEmpty()?.replace(' ', '_') ?: it.name?.trimmedNullIfEmpty() ?: string(R.string.untitled)

                        // A plain template yields a single page whose id is the template id and
                        // whose thumbnail is the template image.
                        pages.add(ProjectPage().apply {
                            projectId = it.id.toString()
                            pageId = it.id
                            thumbnailUrl = it.imageUrl
                            width = template?.width?.toDouble() ?: 0.0
                            height = template?.height?.toDouble() ?: 0.0
                            unit = template?.unit ?: "px"
                        })

                        isTemplate = true

                        requiredCredits = if (it.isPremium && !hasFreeTemplates())
                            if (!Cache.purchasedTemplateIds.contains(it.id) && template?.isFree != true) it.creditCost(template) else 0
                        else
                            0
                    }
                }
                ?: Project()

        action = intent.getStringExtra("argAction")
        // For PDFs the intent decides. For owned non-PDF projects the edit button hides when no
        // format key exists, and for all others it shows.
        hideImport = if (project.isPdf) intent.getBooleanExtra("argHideImport", false) else {
            if (isOwnedProject)
                project.formatKey == null
            else
                false
        }

        if (savedInstanceState != null)
            // PDF state is restored before the supertypes' onCreate runs.
            restorePdfState()

        // FLAG_SECURE blocks screenshots and screen recording; it is applied to protected project
        // types that are neither owned nor PDFs.
        if (!isOwnedProject && !project.isPdf && Format.isProtected(project.type)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // Both supertypes get onCreate explicitly, PdfEditingEntryPoint first; project must
        // already be set because layoutId and innerLayoutId read it.
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)

        super<PagerActivity>.onCreate(savedInstanceState)

        // A project without an id that is not owned cannot be shown, so the viewer closes and
        // skips the rest of setup.
        if (project.id.isEmpty() && !isOwnedProject) {
            finish()
            return
        }

        appBar?.let { it.setAlwaysLifted(true) }
        // The top inset is written into the current state object in place rather than dispatched,
        // and the first app bar child gets a minimum height of minus that inset.
        appBar?.getChildAt(0)?.setOnApplyWindowInsets {
            viewModel.state.value.topInset = it.systemWindowInsetTop
            minimumHeight = -it.systemWindowInsetTop
        }

        // Without window focus the change is deferred until a global layout sees focus again, and
        // the decor view's systemUiVisibility is read at that point.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (hasWindowFocus())
                onVisibilityChanged(visibility)
            else
                window?.decorView?.onGlobalLayout({ hasWindowFocus() }) { onVisibilityChanged(systemUiVisibility) }
        }

        if (savedInstanceState == null)
            Analytics.track("Viewer Opened")

        // Fullscreen comes from saved state on recreation and from the intent otherwise. Entering
        // it enables immersive scrolling first; when not fullscreen, hideImport hides the edit
        // button right away.
        if (if (savedInstanceState != null) savedInstanceState.getBoolean("argFullscreen") else intent.getBooleanExtra("argFullscreen", false)) {
            setImmersiveSupported(true)
            showOverlay()
        } else {
            if (hideImport)
                editButton.hide()
        }

        hidePdfHints()

        // Pinch-to-zoom hint target: none for owned projects, the whole screen for PDFs, and the
        // pager for everything else.
        val ctx = when {
            isOwnedProject -> {
                null
            }
            project.isPdf -> {
                val point = screenSize
                Showcase.forBounds(Rect(0, 0, point.x, point.y), string(R.string.pinch_to_zoom))
            }
            else ->
                showcaseFor(pager, R.string.pinch_to_zoom)
        }
        ctx?.let { showShowcase(it, R.string.prefsShowcaseViewer, dismissible = true, autoRemove = true) }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // Closes an owned project when the pager reports restored pages but the saved state lacks
        // the selected-page key that canRestore looks for.
        if (pagesRestored && savedInstanceState != null && !canRestore(savedInstanceState) && isOwnedProject)
            finish()

        viewer.button.edit.set(editButton)
        viewer.button.share.set(shareButton)
        viewer.button.search.set(searchButton)
        viewer.button.grid.set(gridButton)
        viewer.button.fullscreen.set(fullscreenButton)
        viewer.button.close.set(closeButton)

        // Landscape shows the container as a side panel instead of a top panel
        if (isLandscape())
            findViewById<View>(R.id.container)?.layoutParams?.let {
                // The width takes the old height, so the panel keeps the size it had as a top
                // panel while spanning the full height.
                it.width = it.height
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

        if (isOwnedProject) {
            // Owned projects relabel edit: "use" when showsUseButton is set, else the current text
            // followed by the lowercased pro-only string whenever credits are required.
            when {
                showsUseButton -> editButton.setTextResource(R.string.use)
                requiredCredits > 0 -> editButton.text = formatString(R.string.s1_s2_in_brackets, editButton.textValue, string(R.string.pro_plus_only).lc())
                else -> {}
            }
            animators += editButton.animateAlpha()
        } else {
            if (action == "auto_create")
                animators += editButton.animateAlpha()
        }

        // Dispatched before initToolbar subscribes to state, so the first applyState already sees
        // the project.
        viewModel.dispatch(SetProject(project))

        initToolbar(savedInstanceState)
    }

    private fun initToolbar(savedInstanceState: Bundle?) {
        initButtons(savedInstanceState)

        // The page count is captured once here, so the input filter keeps this bound even after
        // later project updates.
        val layoutFormatPages = project.pageCount
        // With fewer than 10 pages whitespace is trimmed before parsing. Text that parses to a
        // page within the count is reformatted as that number; anything else, or any input when
        // the count is 0, returns null.
        pageInput.filterInput {
            if (layoutFormatPages > 0)
                (if (layoutFormatPages < 10) it.trim().toString() else it).parsePageNumber(layoutFormatPages)?.let { page -> formatNumber(page) }
            else
                null
        }
        // After the first layout the input's width becomes its minimum, so shorter text never
        // shrinks it.
        pageInput.onLaidOut { minimumWidth = width }

        pageInput.setOnFocusChangeListener { v, newFocus ->
            if (newFocus) {
                showKeyboard(v as EditText)
                // Moving the cursor to the end is posted so it runs after the focus change has
                // finished.
                pageInput.post {
                    pageInput.setSelection(pageInput.length())
                }
            }

            viewModel.dispatch(SetPageInputFocused(newFocus))
        }

        pageInput.onDoneAction { doneButton.callOnClick() }

        // The PDF editor starts with the page overview closed.
        if (project.isPdf && usesPdfEditor)
            viewModel.dispatch(SetOverviewShown(false))

        // applyState runs only while the activity is at least STARTED; collection stops below that
        // and resumes on return with the latest state.
        viewModel.state.onEach {
            applyState(it)
        }.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).launchIn(lifecycleScope)
    }

    override fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) {
        // Every page fragment receives the whole project as JSON plus the launch action.
        pageFragment.addArguments("argProject" to project.toJson(), "argAction" to action)
    }

    fun initButtons(savedInstanceState: Bundle?) {
        closeButton.setOnClickListener { onSupportNavigateUp() }

        doneButton.setOnClickListener {
            // Only text that parses to a page within the count selects a page; invalid text still
            // clears focus and hides the keyboard.
            pageInput.textValue.parsePageNumber(project.pageCount)?.let { page ->
                viewModel.dispatch(SelectPage(page, project))
            }
            pageInput.clearFocus()
            pageInput.hideKeyboard()
        }

        gridButton.isSelected = false
        gridButton.setOnClickListener {
            val overviewShown = viewModel.state.value.overviewShown
            // The overview can always be closed, but it opens only for projects that are not
            // partial.
            if (overviewShown || !project.isPartial)
                viewModel.dispatch(SetOverviewShown(!overviewShown))
        }
        gridButton.setTooltip(R.string.all_pages)

        shareButtonOrHide()

        // The PDF editor labels share as export and adds search and more options. Other projects
        // get a share-and-download tooltip, and non-PDFs also get a fullscreen button.
        if (project.isPdf && usesPdfEditor) {
            shareButton.setTooltipText(Action.EXPORT.title!!)
            searchButton.visibility = View.VISIBLE
            searchButton.setOnClickListener { openPdfSearch() }
            searchButton.setTooltip(android.R.string.search_go)
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener { openPdfMoreOptions() }
            moreButton.setTooltip(R.string.more_options)
        } else {
            shareButton.setTooltipText(string(R.string.share) + formatString(R.string.syntax_enumeration, string(R.string.download)))
            if (!project.isPdf) {
                fullscreenButton.visibility = View.VISIBLE
                fullscreenButton.setOnClickListener {
                    setImmersiveSupported(true)
                    showOverlay()
                }
                fullscreenButton.setTooltip(R.string.fullscreen)
            }
        }

        // Uses the selection mode at setup time: edit becomes an accept button that just finishes,
        // and share and search are hidden.
        if (viewModel.state.value.selectionMode) {
            shareButton.visibility = View.GONE
            searchButton.visibility = View.GONE
            editButton.setTextResource(R.string.action_accept)
            editButton.setIconResource(R.drawable.ic_done_outline_24dp)
            editButton.setOnClickListener(::onAcceptClick)
        } else {
            editButton.setOnClickListener(::edit)
            if (project.isPdf && !usesPdfEditor)
                editButton.setTextResource(pdfEditButtonTitle)
        }
    }

    private fun shareButtonOrHide() {
        // Share is hidden only for owned projects when sharing is restricted; otherwise it
        // exports.
        if (sharingRestricted && isOwnedProject) {
            shareButton.visibility = View.GONE
        } else {
            shareButton.setOnClickListener {
                onExportClicked()
            }
        }
    }

    private fun onAcceptClick(v: View) {
        finish()
    }

    fun edit(it: View) {
        // When opened with argEditing, edit simply closes the viewer.
        if (intent.getBooleanExtra("argEditing", false)) {
            finish()
        } else if (project.isPdf && usesPdfEditor) {
            // The PDF library must be ready before editing starts, so this waits in a
            // lifecycle-bound coroutine.
            lifecycleScope.launchSafely {
                awaitPdfLibrary()
                editPdf(project, it, "viewer_screen")
            }
        } else if (project.isPdf) {
            openPdfEditor(project, "viewer_screen")
        } else {
            // Non-PDFs need sign-in, except owned projects requiring at least one credit; everyone
            // else sees the sign-up prompt.
            if (isSignedIn() || (isOwnedProject && requiredCredits >= 1)) {
                if (intent.getBooleanExtra("argCreateFlow", false) || intent.getBooleanExtra("argPdfFlow", false) || intent.getStringExtra("argAction") == "auto_create") {
                    // Create, PDF and auto-create flows return the 1-based current page to the
                    // caller, so pager position 2 comes back as 3.
                    setResult(Activity.RESULT_OK, Intent().putExtra("argEditorCurrentPage", currentPosition + 1))
                    finish()
                } else if (isOwnedProject) {
                    // Fluer is offered only when it is promoted, argShowAll is set, and either it
                    // is preferred or the format is not supported.
                    val flyer = (promotesFluer && intent.getBooleanExtra("argShowAll", false)) && (prefersFluer || project.format?.isSupported != true)

                    if (!promotesOtherApps && !flyer) {
                        // Checked in order: too few credits without unlimited credits or premium
                        // opens upgrade; required credits that can be bought open the credit
                        // screen, then close; required credits that cannot be bought open upgrade;
                        // otherwise the template is used.
                        when {
                            !hasUnlimitedCredits && creditBalance < requiredCredits && !isPremiumMember -> {
                                premiumPromptShown = true

                                Analytics.track("Insufficient credits for template", mapOf("format" to project.formatKey!!, "template" to project.id))
                                toContext().openUpgradeScreen("Pick premium template")
                            }

                            requiredCredits > 0 && canBuyCredits && !isPremiumMember -> {
                                openActivity(
                                    intentFor<AvailableCreditActivity>(
                                        "argRequiredCredit" to requiredCredits,
                                        "argTemplate" to (intent.getStringExtra("argRestrictedTemplate") ?: intent.getStringExtra("argTemplate")),
                                        "argLayoutFormat" to project.format?.toJsonString(),
                                        "item" to intent.getIntExtra("item", 0),
                                        "index" to currentPosition
                                    )
                                ) { finish() }
                            }

                            requiredCredits > 0 && !isPremiumMember -> {
                                premiumPromptShown = true

                                toContext().openUpgradeScreen("Pick premium template")
                            }

                            else -> {
                                // Closes first, then broadcasts cmdUseCreditOnTemplate with the
                                // item position and current page. The restricted template extra is
                                // included when it looks like a JSON object, parsed as
                                // RestrictedTemplate first and then as Template.
                                finish()

                                val i2 = intent.getIntExtra("item", 0)
                                val t = intent.getStringExtra("argRestrictedTemplate")?.takeIf { it.startsWith('{') && it.endsWith('}') }

                                Event(
                                    "cmdUseCreditOnTemplate",
                                    position = i2,
                                    item = t?.let { json -> json.toObjectOrNull<RestrictedTemplate>() ?: json.toObjectOrNull<Template>() },
                                    data = currentPosition
                                ).send()
                            }
                        }
                    } else {
                        openActivity(intentFor<MoreAppsActivity>("index" to App.FLUER.ordinal)) { finish() }
                    }
                } else {
                    // Non-owned projects: the existing editor is told to close, then a new editor
                    // opens with this project and the viewer finishes.
                    sendCommand("cmdDestroyEditor")

                    openActivity(intentFor<DesignEditorActivity>("argProject" to project.toJson())) { finish() }
                }
            } else {
                showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away)
            }
        }
    }

    private fun onShareClicked() {
        val flow = ExportFlow.SHARE
        // The origin is set on the SHARE enum constant itself, so it stays in effect for every
        // later user of that constant until it is set again.
        flow.setOrigin("viewer_screen")

        if (project.isPdf)
            hidePdfHints()

        if (isSignedIn()) {
            val i = intentFor<ExportActivity>(
                "argExportFlow" to flow.ordinal,
                "argProject" to project.toJson(),
                "text" to "viewer_screen"
            )

            if (intent.hasExtra("argRestrictions"))
                i.putExtra("argRestrictions", intent.getStringExtra("argRestrictions"))

            // Request 9001 makes onActivityResult call afterExport when the export returns
            // RESULT_OK.
            startActivityForResult(i, 9001)
        } else {
            showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away)
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSetImmersiveModeSupported" -> setImmersiveSupported(event.value != false)

            "cmdRequestOpenedPdf" -> {
                // Replies only for this project and only while its PDF is open.
                if (event.project == project) {
                    val openedPdf = project.openedPdf
                    if (openedPdf != null && !openedPdf.isClosed())
                        Event("cmdGotOpenedPdf", index = event.index, project = project).send()
                }
            }

            "cmdNotifyOwnedTemplatesChanged" -> {
                // Once the purchase cache holds this template, it is free to use.
                if (requiredCredits > 0 && Cache.purchasedTemplateIds.contains(project.templateId)) {
                    requiredCredits = 0
                }
            }

            "cmdNotifyProUnlocked" -> {
                requiredCredits = 0

                // If edit had sent the user to the upgrade screen, the click is replayed now that
                // pro is unlocked.
                if (premiumPromptShown)
                    editButton.callOnClick()
            }

            "cmdPageSelected" -> {
                // data carries the sender's hashCode, so selections broadcast by this activity are
                // ignored here rather than echoed back.
                if (event.data != hashCode())
                    setCurrentPage(event.index)
            }
            "cmdClickedViewerPage" -> {
                if (isOwnedProject)
                    // A tap on a page edits an owned project; otherwise it leaves fullscreen.
                    editButton.callOnClick()
                else
                    hideOverlay()
            }
            "cmdUpdateProject" -> if (event.project == project) {
                // An update with no pages keeps the pages already held.
                if (event.project!!.pages.isEmpty())
                    event.project!!.pages = project.pages

                project = event.project!!
                // The intent is kept current for non-owned projects, so anything reading the extra
                // later gets the update.
                if (!isOwnedProject)
                    intent?.putExtra("argProject", project.toJson())

                // data == true requests a full reload, which reopens the PDF and closes the
                // overview.
                val reload = event.data == true
                reloadPdf = reload

                if (!viewModel.state.value.selectionMode) {
                    // Complete projects render directly, except editor PDFs, which also need
                    // non-empty, loaded pages. Otherwise the project is reloaded first; for
                    // example, an editor PDF with no pages takes the load path.
                    if (!project.isPartial && (!(project.isPdf && usesPdfEditor) || (project.pages.isNotEmpty() && project.pagesLoaded))) {
                        viewModel.dispatch(SetProject(project))
                        viewModel.dispatch(SelectPage(currentPosition))

                        if (reload)
                            viewModel.dispatch(SetOverviewShown(false))

                        // An editor PDF without a reload keeps its current pages; every other case
                        // rebuilds them.
                        if (reload || !project.isPdf || !usesPdfEditor) {
                            refreshPages()
                        }
                    } else {
                        setProgressVisibility(View.VISIBLE)

                        // An editor PDF with no pages shows the PDF loading state while its pages
                        // are fetched.
                        val retrievePages = project.isPdf && project.pages.isEmpty() && usesPdfEditor
                        if (retrievePages)
                            showPdfLoading()

                        // If the load returns null, only the progress indicator is hidden.
                        project.load(this, true) {
                            if (it != null) {
                                project = it
                                if (!isOwnedProject)
                                    intent?.putExtra("argProject", it.toJson())

                                // Marked pending here and cleared by applyState once the state is
                                // rendered.
                                it.refreshPending = true
                                viewModel.dispatch(SetProject(it))
                                viewModel.dispatch(SelectPage(currentPosition))

                                if (!it.isPdf || reload || retrievePages) {
                                    if (reload)
                                        viewModel.dispatch(SetOverviewShown(false))
                                    refreshPages(true)
                                }
                            }
                            setProgressVisibility(View.GONE)
                        }
                    }
                }
            }

            else -> super<PdfEditingEntryPoint>.onEventMainThread(event)
        }
    }

    override fun drawsBehindStatusBar() = true

    override fun handleBackPressed(): Boolean {
        // Back first leaves the page input, then closes the overview, and only then hides PDF
        // thumbnails and falls through to the default handling.
        return when {
            viewModel.state.value.pageInputFocused -> {
                viewModel.dispatch(SetPageInputFocused(false))
                true
            }
            viewModel.state.value.overviewShown -> {
                viewModel.dispatch(SetOverviewShown(false))
                true
            }
            else -> {
                hidePdfThumbnails()

                super.handleBackPressed()
            }
        }
    }

    override fun createPages() {
        // Partial or empty projects are loaded first and the method returns; a successful load
        // rebuilds the pages through refreshPages(true), and a failure shows an error and closes.
        if (!viewModel.state.value.selectionMode && (project.isPartial || project.pages.isEmpty())) {
            setProgressVisibility(View.VISIBLE)
            project.load(this, true) {
                if (it != null) {
                    project = it
                    if (it.isPdf)
                        // A loaded PDF forces the next editor load to reload the document.
                        reloadPdf = true
                    else if (!isOwnedProject)
                        intent.putExtra("argProject", it.toJson())

                    viewModel.dispatch(SetProject(project))
                    viewModel.dispatch(SelectPage(currentPosition))
                    refreshPages(true)
                    setProgressVisibility(View.GONE)
                } else {
                    showError()
                    finish()
                }
            }
            return
        }

        if (project.isPdf && usesPdfEditor) {
            // Editor PDFs load into the editor's containers; reloadPdf is consumed here.
            loadPdf(
                project, reloadPdf, R.id.pdfContainer, R.id.pdfToolbarCoordinator, R.id.pdfInspectorCoordinator,
                R.id.pdfFormEditing, R.id.pdfSearch, R.id.pdfOutline, R.id.pdfPages, R.id.pdfAudio
            )
            reloadPdf = false
        } else if (project.isPdf) {
            // Without the editor, only the plain PDF view id is used and the other container ids
            // are 0.
            loadPdf(project, false, R.id.pdfView, 0, 0, 0, 0, 0, 0, 0)
        } else {
            // One viewer page per project page; page fragments are matched to project pages by
            // position.
            for (page in project.pages)
                addPage(Screen.VIEWER_PAGE)
        }
    }

    fun onContentScrolled(dY: Int) {
        // Scrolling content up (positive dY) enters fullscreen; scrolling down leaves it.
        if (dY > 0)
            showOverlay(fromScroll = true)
        else
            hideOverlay()
    }

    fun showOverlay(fromScroll: Boolean = false) {
        if (!viewModel.state.value.fullscreen) {
            // A scroll trigger is ignored within one second of the last system UI toggle. With a
            // toggle at 5000 ms, a scroll at 5600 is ignored and one at 6100 is accepted, because
            // 5000 < 5100.
            if (!fromScroll || lastToggleTime < System.currentTimeMillis() - 1000) {
                viewModel.dispatch(SetFullscreen(true))
                hideSystemUi(false)
            }
        }
    }

    override fun select(page: Int, smoothScroll: Boolean) {
        super.select(page, smoothScroll)
        // PDFs also scroll their document view to match the pager.
        if (project.isPdf)
            scrollPdfToPage(page)
    }

    override fun showsTabs(): Boolean = false

    fun onExportClicked() {
        ensurePdfSaved {
            onShareClicked()
        }
    }

    override val offscreenPageLimit: Int get() = 4

    fun hideOverlay() {
        // Does nothing unless currently fullscreen.
        if (viewModel.state.value.fullscreen) {
            viewModel.dispatch(SetFullscreen(false))
            showSystemUi()
        }
    }

    override fun onPageSelected(position: Int) {
        // Hidden pages are skipped in the direction of travel: moving back from 5 onto a hidden 4
        // selects 3, and moving forward onto a hidden 6 selects 7.
        if (project.isPageHidden(position)) {
            if (position < currentPosition) {
                setCurrentPage(position - 1)
            } else {
                setCurrentPage(position + 1)
            }
        } else {
            if (position != currentPosition)
                // Broadcast with this activity's hashCode so other viewers follow and this one
                // ignores its own event.
                Event("cmdPageSelected", count = position, data = hashCode()).send()

            super.onPageSelected(position)

            viewModel.dispatch(SelectPage(position))
        }
    }

    private fun applyState(newState: ViewerHost.State) {
        // Clears the pending flag set before SetProject, marking the project as rendered.
        newState.project.refreshPending = false
        // Page-input focus swaps the close button and buttons row for the done button and pages
        // label.
        closeButton.visibility = if (!newState.pageInputFocused) View.VISIBLE else View.GONE
        doneButton.visibility = if (newState.pageInputFocused) View.VISIBLE else View.GONE
        pagesLabel.visibility = if (newState.pageInputFocused) View.VISIBLE else View.GONE
        buttonsContainer.visibility = if (!newState.pageInputFocused) View.VISIBLE else View.GONE

        // The grid button's selected state records the last rendered overview, so overview work
        // runs only when the state differs from it.
        val toggleImmersiveMode = newState.overviewShown != gridButton.isSelected
        val page = newState.page
        gridButton.isSelected = newState.overviewShown
        if (toggleImmersiveMode) {
            // Editor PDFs show thumbnails once the root is laid out. Others replace any overview
            // fragment with a fresh one at the current page, sliding in from the left in landscape
            // and from the top otherwise.
            if (newState.overviewShown && newState.project.isPdf && usesPdfEditor) {
                rootContainer.onLaidOut {
                    showPdfThumbnails()
                }
            } else if (!newState.overviewShown && newState.project.isPdf && usesPdfEditor) {
                hidePdfThumbnails()
            } else if (newState.overviewShown) {
                val screen = Screen.VIEWER_OVERVIEW
                removeScreen(screen)
                val fragment = screen.create()
                fragment.addArguments("argProject" to newState.project.toJson())
                fragment.setPagePosition(page)
                showFragment(fragment, R.id.container, if (isLandscape()) Transition.LEFT else Transition.TOP)
            } else {
                removeScreen(Screen.VIEWER_OVERVIEW)
            }
        }
        // The page input anchors after the pages label while focused and after the close button
        // otherwise.
        pageInput.updateLayoutParams<RelativeLayout.LayoutParams> {
            removeRule(RelativeLayout.END_OF)
            addRule(RelativeLayout.END_OF, if (newState.pageInputFocused) R.id.tvPagesLabel else R.id.bClose)
        }

        val pages = newState.project.pageCount
        val moreThanOnePage = pages > 1
        pageInput.visibility = if (moreThanOnePage) View.VISIBLE else View.GONE
        pagesOfLabel.visibility = if (moreThanOnePage) View.VISIBLE else View.GONE
        totalPagesLabel.visibility = if (moreThanOnePage) View.VISIBLE else View.GONE
        if (moreThanOnePage)
            // With a single page the grid is hidden, and a non-selection-mode PDF also hides its
            // page controls.
            gridButton.visibility = View.VISIBLE
        else {
            gridButton.visibility = View.GONE
            if (pages > 0 && newState.project.isPdf && !viewModel.state.value.selectionMode)
                hidePdfPageControls()
        }
        pageInput.setText(formatNumber(newState.pageNumber))
        totalPagesLabel.setText(formatNumber(pages))

        // If the state's page differs from the pager's, the pager moves; otherwise onPageSelected
        // runs directly so selection handling still happens.
        val pageChanged = page != currentPosition
        if (pageChanged)
            setCurrentPage(page)
        else
            onPageSelected(page)

        showToolbar(!newState.fullscreen)

        // Fullscreen or an edit-hidden state hides the edit button. Otherwise it shows unless
        // hideImport is set, and non-PDFs turn immersive scrolling off.
        if (newState.fullscreen || newState.editButtonHidden) {
            editButton.hide()
        } else {
            if (!hideImport)
                editButton.show()

            if (!newState.project.isPdf)
                setImmersiveSupported(false)
        }
    }

    fun setImmersiveSupported(supported: Boolean) {
        (appBar?.getChildAt(0)?.layoutParams as? AppBarLayout.LayoutParams)?.let {
            // Supported lets the toolbar scroll off and collapse fully; unsupported pins it.
            val newScrollFlags = if (supported) AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED else AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            // Reapplies only when the flags change or the root's fitsSystemWindows still equals
            // supported (it must end up as !supported). For example, supported true with
            // fitsSystemWindows true reapplies.
            if (it.scrollFlags != newScrollFlags || rootContainer.fitsSystemWindows == supported) {
                it.scrollFlags = newScrollFlags

                rootContainer.apply {
                    fitsSystemWindows = !supported
                    setPadding(0, 0, 0, 0)
                }

                // The second coordinator child extends under the side system bars through negative
                // margins equal to those insets. When turned off, its listener returns insets
                // unchanged and its margins go back to 0.
                coordinatorLayout?.getChildAt(1)?.let { content ->
                    if (supported) {
                        content.setOnApplyWindowInsets { insets ->
                            updateLayoutParams<ViewGroup.MarginLayoutParams> {
                                leftMargin = -insets.systemWindowInsetLeft
                                rightMargin = -insets.systemWindowInsetRight
                            }
                        }
                        content.requestApplyInsets()
                    } else {
                        ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets -> insets }
                        content.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                            setHorizontalMargins(0)
                        }
                    }
                }

                // Clears app bar padding and asks for insets again so the new settings take
                // effect.
                appBar?.apply {
                    setPadding(0, 0, 0, 0)
                    requestApplyInsets()
                }
            }
        }
    }

    fun onVisibilityChanged(visibility: Int) {
        val now = System.currentTimeMillis()
        // Ignore bursts of system UI changes that arrive right after the previous one
        if (lastToggleTime < now - 100) {
            lastToggleTime = now
            // The fullscreen flag is read from the SYSTEM_UI_FLAG_FULLSCREEN bit. With changes at
            // 1000 ms and 1050 ms, the second is dropped.
            viewModel.dispatch(SetFullscreen((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0))
        }
    }

    fun hasNavigationDrawer() = false

    /**
     * PDFs use the PDF viewer layout with the regular viewer layout as its inner layout; other
     * projects use the viewer layout with no inner layout.
     */
    override fun layoutId(): Int =
        if (project.isPdf)
            R.layout.activity_pdf_viewer
        else
            R.layout.activity_viewer

    override fun innerLayoutId(): Int =
        if (project.isPdf)
            R.layout.activity_viewer
        else
            0

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves pager state, then PDF state, then the creating user. Resetting lastToggleTime lets
        // the first visibility change after this be accepted.
        super<PagerActivity>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
        outState.putString("argUserId", userId)
        lastToggleTime = 0
    }

    override fun onDestroy() {
        // The PDF is closed before super.onDestroy, then the edit-button animations are cancelled.
        if (project.isPdf)
            closePdf(true)

        super.onDestroy()
        animators.forEach(Animator::cancel)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Compares against lastOffset as it stands before super. Collapsing to at least the
        // toolbar height from less (offset -56 from -20 with a 56 height) enters fullscreen;
        // returning to 0 from a negative offset leaves it.
        val manuallyHidden = -verticalOffset >= ToolbarActivity.toolbarHeight && -lastOffset < ToolbarActivity.toolbarHeight
        val manuallyShown = !manuallyHidden && verticalOffset == 0 && lastOffset < 0

        super.onOffsetChanged(appBarLayout, verticalOffset)

        if (manuallyHidden)
            showOverlay(fromScroll = true)
        else if (manuallyShown)
            hideOverlay()
    }

    override fun onResume() {
        super<PagerActivity>.onResume()

        // After a user switch the viewer closes, except when signed out on a PDF whose owner key
        // equals the session key. The PDF entry point resumes only in that case or when the user
        // is unchanged.
        if (userId != loggedInUserId) {
            if (!isSignedIn() && project.isPdf && project.ownerKey == project.sessionKey)
                super<PdfEditingEntryPoint>.onResume()
            else
                finish()
        } else
            super<PdfEditingEntryPoint>.onResume()

        if (!viewModel.state.value.selectionMode && project.isPdf && usesPdfEditor) {
            // Editor PDFs keep the screen on only while the preference is set; onPause always
            // clears it.
            if (userPrefs.getFlag("prefsKeyPdfViewerKeepAwake"))
                window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        if (!viewModel.state.value.selectionMode && project.isPdf && usesPdfEditor)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Enables the page input's keyboard 100 ms after the window regains focus.
            runLater(100L) {
                pageInput.keyboard = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // && binds tighter than ||: a successful 9001 result or any result for 9000 runs
        // afterExport.
        if (requestCode == 9001 && resultCode == Activity.RESULT_OK || requestCode == 9000) {
            afterExport()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Both supertypes receive the permission result, the pager first.
        super<PagerActivity>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    private fun updateToolbar(state: Viewer.State) {
    }

    /**
     * Gson TypeToken subclasses capture their generic type argument so it is available at runtime.
     */
    class RestrictedTemplateToken : TypeToken<RestrictedTemplate>()

    class AnyTypeToken1 : TypeToken<Any>()
    class AnyTypeToken2 : TypeToken<Any>()
    class AnyTypeToken3 : TypeToken<Any>()

    class LayoutFormatToken : TypeToken<LayoutFormat>()
    class RestrictedTemplateToken2 : TypeToken<RestrictedTemplate>()
    class AnyTypeToken4 : TypeToken<Any>()
    class DesignTemplateToken : TypeToken<DesignTemplate>()
    class AnyTypeToken5 : TypeToken<Any>()

    /**
     * Looks the view up by id on every call; nothing is cached.
     */
    class ActivityViewProvider1(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider2(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider3(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider4(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider5(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider6(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider7(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider8(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider9(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class DefaultViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {
        /**
         * Returns the activity's default ViewModel factory at call time.
         */
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : Lambda<ViewModelStore>(0), () -> ViewModelStore {
        /**
         * Returns the activity's ViewModel store at call time.
         */
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity
    ) : Lambda<CreationExtras>(0), () -> CreationExtras {
        /**
         * Uses extrasProducer's result when one is given, else the activity's default creation
         * extras.
         */
        override fun invoke(): CreationExtras {
            return extrasProducer?.invoke()
                ?: activity.defaultViewModelCreationExtras
        }
    }

    /**
     * receiver must be a ViewerActivity; any other receiver makes the cast throw
     * ClassCastException.
     */
    internal class UpdateToolbarFunction(private val receiver: Any?) :
        suspend (Viewer.State) -> Unit {
            override suspend fun invoke(state: Viewer.State) =
                (receiver as ViewerActivity).updateToolbar(state)
            }

    /**
     * Looks the view up by id on every call; nothing is cached.
     */
    class ActivityViewProvider10(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider11(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider12(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider13(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }

    class ActivityViewProvider14(
        val activity: Activity,
        val id: Int
    ) : () -> View {
        override fun invoke(): View = activity.findViewById(id)
    }
}
