/*
 * Shows an abstract, vertically scrolling home list of HomeSection rows: template-section
 * carousels plus fixed get-started, collections, automated, tools and apps rows. buildSections
 * turns the FormatSections from formatsRepository, or from cached industries for a foreign
 * workspace, into that ordered list. It inserts the fixed rows, the sections of linked workspaces
 * and business-workspace rows at a configured interval, and queues rows that do not fit in
 * deferredItems. onCreateView shows the cached list at once, then refreshFromNetwork refreshes
 * config, an outdated project and the sections before refreshItems. fetchItems appends the next
 * linked workspace's sections together with the queued rows. Event commands update the live
 * TemplateSections kept in sectionViewHolders, which the view holders fill on attach and bind and
 * empty on recycle.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.sendCommand
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.fragments.template.GetStarted
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.Project
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.notifyProjectUpdated
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.CurrentApp
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.autoPlayPreviewsEnabled
import com.dorderio.app.utilities.businessWorkspacesActive
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.hasBackgroundRemovalTool
import com.dorderio.app.utilities.hasConvertTool
import com.dorderio.app.utilities.hasDigitalCardTool
import com.dorderio.app.utilities.hasPdfEditorTool
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.hasVideoEditorTool
import com.dorderio.app.utilities.isCampaignMode
import com.dorderio.app.utilities.isCompactHome
import com.dorderio.app.utilities.isCompanySource
import com.dorderio.app.utilities.isFluerFlavor
import com.dorderio.app.utilities.isRefreshBlocked
import com.dorderio.app.utilities.isSubscriptionLimited
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.openAppForTool
import com.dorderio.app.utilities.ownCompany
import com.dorderio.app.utilities.readProject
import com.dorderio.app.utilities.registerForEvents
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.core.util.showToast
import com.dorderio.app.utilities.showsDorderioTemplates
import com.dorderio.app.utilities.skipCompanyPrefix
import com.dorderio.app.utilities.skipsCompanyPrefix
import com.dorderio.app.utilities.sortsSections
import com.dorderio.app.utilities.teamCompany
import com.dorderio.app.utilities.unregisterFromEvents
import com.dorderio.app.utilities.useRenamedSections
import com.dorderio.app.utilities.workspaceId
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.postOnUi
import com.dorderio.core.base.resString
import com.dorderio.core.base.screenSizeDp
import com.dorderio.core.base.setOnApplyNavigationBarInset
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.analyticsKey
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.inflateChild
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.okButton
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.setTargetFragmentCompat
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.targetFragmentCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.tryWithContext
import com.dorderio.businesscards.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.getMicroApp
import com.dorderio.app.utilities.isPdfEditorApp
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.startActivityForResult

/**
 * Subclasses choose which rows appear by overriding automatedInline and the two isDisplayed
 * extensions; every other rule is shared here.
 */
abstract class TemplatesOverview : PaginatedRecyclerScreenFragment<HomeSection>(), SearchableTemplates,
    AnimatedPreview<HomeSection> {
    /**
     * The view type ids are distinct values returned by getItemViewType and mapped back to a
     * layout in getLayoutResId and to a holder in createViewHolder.
     */
    companion object {
        const val VIEW_TYPE_CUSTOM_FORMAT_SECTION = 776
        const val VIEW_TYPE_TEMPLATE_SECTION = 777
        const val VIEW_TYPE_COLLECTIONS = 778
        const val VIEW_TYPE_GET_STARTED = 779
        const val VIEW_TYPE_AUTOMATED = 780
        const val VIEW_TYPE_TOOLS = 781
        const val VIEW_TYPE_APPS = 782

        /**
         * ToolsViewHolder compares this with screenSizeDp.x, so a width above 500 dp gives the
         * tools grid three columns and anything else gives two.
         */
        const val WIDE_SCREEN_WIDTH = 500

        /**
         * updateTitle wraps the status text as DELIMITER+status+DELIMITER so that the two regexes
         * below can find where the status starts and ends inside the formatted title.
         */
        const val DELIMITER = "@@@"

        /**
         * Matches the delimiter together with the one character after it and captures that
         * character, so the replacement can put it back after the opening font tag.
         */
        val PREFIX_REGEX: Regex by lazy { Regex("$DELIMITER(.)") }

        /**
         * Captures the one character before a delimiter, so the closing tags go after the status
         * text and the delimiter itself disappears.
         */
        val SUFFIX_REGEX: Regex by lazy { Regex("(.)$DELIMITER") }
    }

    /**
     * Gives rank 0 to sections that have a sub format and are neither automated nor a special
     * folder, and rank 1 to every other section. Example: o1 qualifies and o2 is automated, so the
     * result is compareValues(0, 1) = -1 and o1 sorts first. Equal ranks compare as 0, so a stable
     * sort keeps their relative order.
     */
    class EligibilityComparator : Comparator<FormatSection> {
        override fun compare(o1: FormatSection, o2: FormatSection): Int {
            val firstIndex = if (o1.hasAnySubFormat && !o1.automated && !o1.isSpecialFolder) 0 else 1
            val secondIndex = if (o2.hasAnySubFormat && !o2.automated && !o2.isSpecialFolder) 0 else 1

            return compareValues(firstIndex, secondIndex)
        }
    }

    /**
     * Loads the standard sizes before opening the order screen. Request code 6001 is the one
     * onActivityResult turns into cmdNotifyFormatsChanged when the result is OK; a failed fetch
     * only shows an error.
     */
    private suspend fun onCustomFormatClick() {
        val sizes = sizeRepository.fetchStandardSizes()
        setMainProgressVisibility(8)
        if (sizes.success) {
            startActivityForResult<FormatOrderActivity>(6001)
        } else {
            showError()
        }
    }

    /**
     * Read from argShowAll in onCreate. Together with showsDorderioTemplates() it switches
     * sourceId to the library source.
     */
    override var showAll = false
    override var suggestionsExpanded = false
    /**
     * When false, the AUTOMATED row goes with the leading rows. When true, buildSections also
     * inserts an AUTOMATED row about a third of the way down the list.
     */
    open val automatedInline = false
    /**
     * Null when no company argument was passed. onCreate maps a stored 0 to null.
     */
    protected var companyId: Long? = null

    /** The company this overview shows, or the user's own. */
    internal val companyIdOrDefault: String
        get() = companyId?.toString() ?: userCompanyId()
    /**
     * Forwarded to child screens by putExtras, and used to pick the matching industry in
     * foreign-workspace mode.
     */
    protected var companyDomain: String? = null
    /**
     * Resolved on the first See all click of the AUTOMATED row and reused on later clicks.
     */
    private var collectionId: Long? = null
    private var collectionTitle: String? = null
    /**
     * When set, it is passed to child screens as an encoded argument, and refreshFromNetwork
     * replaces it with a newly fetched copy once it is outdated.
     */
    internal var project: Project? = null

    /**
     * Decides whether updateTitle may add a status suffix. It is re-read from the current company
     * on cmdNotifyFormatsChanged.
     */
    private var businessCompany = false

    /** Set for team members: the first refresh the screen does by itself is skipped. */
    private var skipInitialRefresh = false
    /**
     * Next list index at which a business-workspace row is inserted. buildSections and fetchItems
     * share it, so the spacing continues across pages.
     */
    private var businessWorkspacesPosition = 0
    /**
     * A value of 0 means not configured yet, which makes
     * getBusinessWorkspacesInterspersionInterval reload it from config by default.
     */
    private var businessWorkspacesInterval = 0

    /**
     * Shared repositories; the same instances are used by every overview.
     */
    val formatsRepository = Dorderio.formatsRepository
    val sizeRepository = Dorderio.sizeRepository
    val designRepository = Dorderio.designRepository

    /**
     * Current search text, handled through the SearchableTemplates contract.
     */
    override var searchQuery = ""
    var searchHint = ""

    /**
     * A thread-safe set backed by ConcurrentHashMap. It is exposed as playingItems for
     * AnimatedPreview and checked by containsItem.
     */
    private val pinnedItems: MutableSet<HomeSection> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * One pool shared by every template carousel, so item views can be reused between sections.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    /**
     * Maps each live TemplateSection to the holder showing it. onAttached and bind add entries,
     * onRecycled removes them and onDestroyView clears them after unregistering.
     * cmdAutomationProgress looks up sections here by campaignId.
     */
    private val sectionViewHolders = ConcurrentHashMap<TemplateSection, TemplateSectionViewHolder>()

    /**
     * The stored int is an ordinal into TemplateCollection.values(). A missing key gives null, and
     * an ordinal out of range throws.
     */
    val templateCollection: TemplateCollection? by lazy {
        val arguments = ensureArguments()
        if (arguments.containsKey("argTemplatesCollection"))
            TemplateCollection.values()[arguments.getInt("argTemplatesCollection")]
        else
            null
    }

    /**
     * Business-workspace rows that were past the end of the list in buildSections. The queue is
     * replaced on every build and drained in order by fetchItems.
     */
    private var deferredItems: Queue<HomeSection> = LinkedList()

    /**
     * The theme accent colour as a hex string, or null without an activity. It is placed inside
     * the font tag in updateTitle.
     */
    private val highlightColor: String? by lazy { activity?.let { colorToHex(accentColor(it)) } }

    /**
     * && binds tighter than ||, so this is true when showAll and showsDorderioTemplates() are both
     * true, or when the personal business view is active; either case makes sourceId the library
     * source.
     */
    private val isPersonalOrShowAll get() = showAll && showsDorderioTemplates() || isPersonalBusinessView

    /**
     * Personal business view means no company was passed while the business collection is enabled.
     */
    internal val isPersonalBusinessView get() = companyId == null && isBusinessCollectionEnabled

    /**
     * True only for the BUSINESS collection while business workspaces are active.
     */
    private val isBusinessCollectionEnabled get() = templateCollection == TemplateCollection.BUSINESS && businessWorkspacesActive

    /**
     * By default every FormatSection passes the display filter.
     */
    open fun FormatSection.isDisplayed(): Boolean = true

    /**
     * By default only TEMPLATES rows are displayed; subclasses widen this set.
     */
    open fun HomeSectionType.isDisplayed(): Boolean = this == HomeSectionType.TEMPLATES

    override val fragment: ScreenFragment
        get() = this

    /**
     * Search input waits 200 ms before it is applied.
     */
    override fun getSearchDelay(): Long = 200L

    /**
     * runBlocking blocks the calling thread until the list is built. For team members the current
     * company's details are fetched first, so buildSections reads the updated company.
     */
    override val cachedItems: List<HomeSection>
        get() = runBlocking {
            if (isTeamMember()) currentCompany()?.fetchDetails()
            buildSections()
        }

    override val playingItems: MutableSet<HomeSection>
        get() = pinnedItems

    override fun getIsIconified(): Boolean = false

    override fun isDisabled(position: Int): Boolean = false

    fun hasItemsLoaded(): Boolean = true

    override val isEmptyStateVisible: Boolean get() = true

    override val keepsScrollPosition: Boolean get() = true

    fun isSearchSupported(): Boolean = true

    /**
     * Autoplay follows the user setting returned by autoPlayPreviewsEnabled().
     */
    override fun isAutoPlayEnabled(): Boolean = autoPlayPreviewsEnabled()

    /**
     * VIEW_TYPE_TEMPLATE_SECTION has no branch of its own and uses the else layout.
     */
    override fun getLayoutResId(viewType: Int) = when (viewType) {
        VIEW_TYPE_CUSTOM_FORMAT_SECTION -> R.layout.item_templates_section_custom
        VIEW_TYPE_COLLECTIONS -> R.layout.item_collections_section
        VIEW_TYPE_GET_STARTED -> R.layout.item_get_started_actions
        VIEW_TYPE_AUTOMATED -> R.layout.item_automated_section
        VIEW_TYPE_TOOLS -> R.layout.item_tools
        VIEW_TYPE_APPS -> R.layout.item_other_apps
        else -> R.layout.item_templates_section
    }

    /**
     * After a non-null list is shown, template automation is restored silently. The coroutine does
     * nothing if the fragment has no activity by then.
     */
    override fun setItems(items: Collection<HomeSection>?) {
        super<PaginatedRecyclerScreenFragment>.setItems(items)

        if (items != null) {
            lifecycleScope.launch {
                TemplateAutomation.restore(activity ?: return@launch, silent = true)
            }
        }
    }

    /**
     * Assumes the base class created a LinearLayoutManager; any other layout manager makes the
     * cast throw.
     */
    fun setupRecyclerView() {
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
    }

    /**
     * Sets up the list, then fills it from cache synchronously or, if the cache is empty, from a
     * coroutine, and starts a section refresh where the conditions below allow it.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupRecyclerView()

        trackDetachedPreviews()

        // Adds the bottom navigation height to the existing padding so the last row can scroll
        // clear of the bar. The inset listener then adds the system bottom inset.
        recyclerView.setBottomPadding(dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        recyclerView.setOnApplyNavigationBarInset { insets ->
            recyclerView.setBottomPadding(insets.systemWindowInsetBottom + recyclerView.paddingBottom)
        }

        // Team members skip the first refresh that is not voluntary; see refreshFromNetwork.
        if (isTeamMember()) {
            skipInitialRefresh = true
        }

        // Built from repository caches only, with no network call, so the first frame can show
        // rows.
        val cache = buildSections()

        if (cache.isNotEmpty()) {
            setItems(cache)

            // A cached company-source list is refreshed unless the business collection is enabled,
            // and only when there is no environment suffix or the library sections are not loaded
            // yet.
            if (!isBusinessCollectionEnabled && isCompanySource(sourceId) && (Cache.environmentSuffix == null || !formatsRepository.hasLibrarySections()))
                refreshFormats(true)
        } else {
            // With nothing cached, the company-source check runs on the IO dispatcher. The list is
            // then rebuilt and set, even if it is empty, before any refresh.
            lifecycleScope.launchUiNow {
                val source = sourceId
                val refresh = withContext(ioDispatcher()) { isCompanySource(source) }

                setItems(buildSections())
                if (refresh)
                    refreshFormats(true)
            }
        }
    }

    /**
     * Membership test against the playing previews set.
     */
    fun containsItem(item: HomeSection) = playingItems.contains(item)

    /**
     * Reads this screen's state from its arguments before any view exists, because onCreateView
     * and buildSections rely on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showAll = ensureArguments().getBoolean("argShowAll")
        businessCompany = currentCompany()?.business == true
        project = arguments?.readProject()
        // Bundle.getLong returns 0 for a missing key, so 0 is treated as "no company" and stored
        // as null.
        companyId = arguments?.getLong("argCompanyId")?.takeIf { it != 0L }
        companyDomain = arguments?.getString("argCompanyDomain")
    }

    /**
     * Detaches each section from its holder and unregisters it from events, so no TemplateSection
     * stays registered after the views are gone.
     */
    override fun onDestroyView() {
        super<PaginatedRecyclerScreenFragment>.onDestroyView()

        for ((key, value) in sectionViewHolders) {
            value.section = null

            key.unregisterFromEvents()

            logDebug("Removed EventBus leak for template section ${key.title}, hash code ${key.hashCode()}, view holder ${value.hashCode()}")
        }

        sectionViewHolders.clear()
    }

    /**
     * When loadMore is false and the source is a company, this loads the next linked workspace's
     * sections and appends them. In every other case it runs a network refresh with the swipe
     * indicator showing.
     */
    override fun fetchItems(loadMore: Boolean) {
        val source = sourceId

        if (!loadMore && isCompanySource(source)) {
            lifecycleScope.launchUiNow {
                // Finds the next linked workspace and, if its sections are already cached, those
                // sections too. A thrown error or a null result becomes a pair of nulls.
                val pair: Pair<FormatSection?, List<FormatSection>?> = tryWithContext(networkDispatcher()) {
                    nextForeignWorkspaceCollection()?.let { collection ->
                        collection to collection.companyId?.toString()
                            ?.takeIf { formatsRepository.hasSections(it) }
                            ?.let { formatsRepository.getSections(it) }
                    }
                } ?: Pair(null, null)
                val (foreignWorkspaceCollection, cachedSections) = pair

                // Cached sections are used directly and no workspace means nothing to add.
                // Otherwise the workspace's sections are fetched and read back only when the fetch
                // reports an update.
                val formats = when {
                    foreignWorkspaceCollection != null && cachedSections != null -> cachedSections
                    foreignWorkspaceCollection == null -> null
                    formatsRepository.fetchSections(
                        foreignWorkspaceCollection.companyId!!.toString(),
                        companyDomain = foreignWorkspaceCollection.getDomain(),
                        workspaceName = foreignWorkspaceCollection.workspaceName
                    ).updated -> formatsRepository.getSections(foreignWorkspaceCollection.companyId!!.toString())
                    else -> null
                }

                // Every fetched section becomes a row. For sections whose companyId equals 184479L
                // the workspace name is prefixed unless skipsCompanyPrefix() is true, and only
                // rows from other companies are prominent.
                if (formats != null && formats.isNotEmpty()) {
                    addItems(
                        formats.map {
                            HomeSection(
                                HomeSectionType.TEMPLATES,
                                if (it.companyId != 184479L || skipsCompanyPrefix())
                                    it.name
                                else
                                    "${foreignWorkspaceCollection!!.name} - ${it.name}",
                                foreignWorkspaceCollection!!.getDomain(),
                                it.companyId,
                                it.getShowcasedId(),
                                it.key,
                                it.id,
                                prominent = it.companyId != 184479L
                            )
                        }
                    )

                    // Once the last linked workspace has loaded in the isFluerFlavor() branch, the
                    // automated sections are appended and a TOOLS row goes a quarter of the way
                    // down. Example: with 20 rows it is inserted at index 4 after the append.
                    if (isFluerFlavor() && nextForeignWorkspaceCollection() == null) {
                        addItems(
                            getFormatSections().filter { it.isDisplayed() && it.automated }.map {
                                HomeSection(
                                    HomeSectionType.TEMPLATES,
                                    it.name,
                                    it.getDomain(),
                                    it.companyId,
                                    it.getShowcasedId(),
                                    it.key,
                                    it.id
                                )
                            }
                        )

                        add(items.size / 4, HomeSection(HomeSectionType.TOOLS))
                    }

                    // Business workspaces that did not fit before are spread over the newly loaded sections
                    if (deferredItems.isNotEmpty()) {
                        // Example: interval 2, position 4 and 10 rows gives inserts at 4, 7, 10
                        // and 13, each growing the list by one, until the position passes the size
                        // or the queue is empty.
                        val businessWorkspacesInterval = getBusinessWorkspacesInterspersionInterval()

                        while (businessWorkspacesPosition <= items.size) {
                            val homeSection = deferredItems.poll() ?: break
                            add(businessWorkspacesPosition, homeSection)
                            businessWorkspacesPosition += businessWorkspacesInterval + 1
                        }
                    }

                    // The refresh indicator stops whether or not rows were added.
                    finishRefresh()
                } else {
                    finishRefresh()

                    // A missing or empty result is reported with a toast and leaves the list
                    // unchanged.
                    showToast(R.string.could_not_fetch_templates)
                }
            }
        } else {
            // A voluntary refresh happens only when needsRefresh() is false.
            refreshFromNetwork(!needsRefresh(), true)
        }
    }

    /** Fetches the sections from the network; [voluntary] as a refresh the user asked for. */
    private fun refreshFormats(voluntary: Boolean) = refreshFromNetwork(voluntary, false)

    /**
     * Runs the steps in order: skip check, blocked check, remote config, playback, project update,
     * cached shortcut, section fetch, then prefetch of linked workspaces.
     */
    override fun refreshFromNetwork(voluntaryRefresh: Boolean, showingSwipeRefreshIndicator: Boolean) {
        // The skip flag is cleared here, so only the first refresh that is not voluntary is
        // skipped.
        if (skipInitialRefresh && !voluntaryRefresh) {
            skipInitialRefresh = false
            if (showingSwipeRefreshIndicator)
                finishRefresh()
            return
        }

        lifecycleScope.launchUiNow {
            // When refreshing is blocked, the coroutine stops after ending a visible swipe
            // indicator.
            if (isRefreshBlocked(activity)) {
                if (showingSwipeRefreshIndicator)
                    finishRefresh()
                return@launchUiNow
            }

            // Remote config is refreshed before the autoplay, project and section steps below.
            Dorderio.configRepository().refreshRemoteConfig()

            if (isAutoPlayEnabled()) {
                preparePlayback()
            }

            // An outdated project is fetched again by its encoded id. A null result ends the
            // refresh with a connection error; otherwise the copy replaces project and other
            // screens are notified.
            if (project?.isOutdated() == true) {
                val updatedProject = designRepository.api.fetchProject(project!!.encodedId())

                if (updatedProject == null) {
                    finishRefresh()
                    showConnectionError()
                    return@launchUiNow
                }

                project = updatedProject
                notifyProjectUpdated(activity, updatedProject, false)
            }

            // For a refresh that is not voluntary on an empty screen, sections are built from
            // cache on the IO dispatcher. If that gives rows and no refresh is needed, they are
            // shown, and only non-company sources outside a pager start a background refresh keyed
            // by source and formatsKeySuffix.
            if (!voluntaryRefresh && hasNoFormats()) {
                val cache = withContext(ioDispatcher()) { buildSections() }

                if (cache.isNotEmpty() && !needsRefresh()) {
                    refreshItems()

                    finishRefresh()

                    if (!isCompanySource(sourceId) && parentPager == null)
                        formatsRepository.refreshInBackground(
                            lifecycleScope,
                            "${if (!isPersonalOrShowAll) sourceId else "dorderio"}${Cache.formatsKeySuffix}",
                            companyDomain
                        )
                    return@launchUiNow
                }
            }

            // Fetches from the library source or sourceId. The lifecycle scope is passed only for
            // non-company sources outside a pager, the same condition used for the background
            // refresh above.
            val result = formatsRepository.fetchSections(
                if (!isPersonalOrShowAll) sourceId else "dorderio",
                voluntaryRefresh,
                if (!isCompanySource(sourceId) && parentPager == null) lifecycleScope else null,
                companyDomain = companyDomain
            )

            // A failed voluntary fetch on an empty screen shows the campaign message in campaign
            // mode and the support dialog otherwise. Every other outcome refreshes the rows.
            if (voluntaryRefresh && !result.successful) {
                if (hasNoFormats()) {
                    if (isCampaignMode()) {
                        showNoFormatsMessage()
                    } else {
                        activity?.showSupportDialog("no_format_categories")
                    }
                }
            } else {
                refreshItems()

                // After an update, showNoFormatsMessage is posted, and it only acts if the list is
                // still empty.
                if (result.updated) {
                    postOnUi {
                        showNoFormatsMessage()
                    }
                }
            }

            finishRefresh()

            // In the isFluerFlavor() branch, the sections of every linked workspace (id 0 with a
            // companyId) that are not cached yet are fetched on the IO dispatcher, one after
            // another.
            if (isFluerFlavor()) {
                withContext(ioDispatcher()) {
                    for (section in getFormatSections()) {
                        val linkedCompanyId = section.companyId
                        if (section.id == 0L && linkedCompanyId != null && !formatsRepository.hasSections(linkedCompanyId.toString()))
                            formatsRepository.fetchSections(
                                linkedCompanyId.toString(),
                                companyDomain = section.getDomain(),
                                workspaceName = section.workspaceName
                            )
                    }
                }
            }
        }
    }

    /**
     * Shows nothing unless there are no formats. It then shows the empty view plus either the
     * campaign alert or the support dialog.
     */
    private fun showNoFormatsMessage() {
        if (hasNoFormats()) {
            emptyView?.visibility = View.VISIBLE

            if (isCampaignMode()) {
                // Users with campaigns_manage who are not team members get the message about
                // creating their own; everyone else gets the waiting message naming the team or
                // own company.
                alertCompat(
                    if (hasPermission("campaigns_manage") && !isTeamMember())
                        resString(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
                    else
                        formattedString(
                            R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                            (if (isTeamMember()) teamCompany() else ownCompany()).name
                        )
                ) {
                    okButton { }
                }.showSafely()
            } else {
                activity?.showSupportDialog("no_format_categories")
            }
        }
    }

    /**
     * Dispatches on event.command, and commands not listed are ignored. Events that carry a
     * payload are checked with a safe cast, so a payload of the wrong type ends the handling.
     */
    @Throws(JSONException::class)
    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOpenTemplateCollectionGroup" -> {
                // A non-negative number is a TemplateCollection ordinal. Otherwise the id, if it
                // is a Long, becomes the company of a new CREATE screen.
                if (event.number > -1) {
                    openTemplateCollection(event.number)
                } else if (event.id != null) {
                    toolbarActivity?.let { a ->
                        val f = Screen.CREATE.create()

                        f.putExtras(event.id as? Long, event.secondaryText)

                        a.replaceFragment(f, R.id.container, addToBackStack = true)
                    }
                }
            }
            "cmdNotifyProUnlocked" -> {
                // Campaign mode is not refreshed when pro is unlocked.
                if (!isCampaignMode())
                    refresh()
            }
            "cmdNotifyFormatsChanged" -> {
                // An event without an id means the format list itself changed: the business flag
                // is re-read, and an empty screen reloads while a filled one only refreshes its
                // rows. An event with an id and a true flag only shows the snackbar.
                if (event.id == null) {
                    businessCompany = currentCompany()?.business == true

                    if (hasNoFormats()) {
                        reload()
                    } else {
                        refreshItems()
                    }
                } else if (event.flag == true) {
                    showSnackbar(
                        R.string.all_materials_have_been_created,
                        -2,
                        colorOf(R.color.green),
                        R.string.got_it
                    )
                }
            }
            "cmdAutomationSuccess" -> {
                // The matching row is replaced by a copy marked created rather than changed in
                // place, so set() hands the adapter a new item. A false flag also reloads the
                // list.
                val message = event.payload as? DesignStatusMessage ?: return

                if (message.companyId != null && message.campaignId != null) {
                    items.firstOrNull { it.campaignId == message.campaignId }?.let { i ->
                        val index = items.indexOf(i)
                        set(index, i.copy().apply { created = true })
                    }

                    if (event.flag == false)
                        reload()
                }
            }
            "cmdAutomationProgress" -> {
                val message = event.payload as? DesignStatusMessage ?: return

                // Only progress for this screen's company, or the current company when none is
                // set, is handled. The value is stored on the cached FormatSection unless this is
                // a foreign workspace, and on every live section with that campaignId, whose title
                // is then redrawn.
                if (message.companyId == (companyId ?: currentCompanyId()) && message.campaignId != null) {
                    if (!isForeignWorkspace()) getFormatSections().firstOrNull { it.id == message.campaignId }?.automationProgress = event.number

                    sectionViewHolders.filterKeys { it.item.campaignId == message.campaignId }.forEach { (section, viewHolder) ->
                        val formatSection = section.formatSection
                        formatSection?.automationProgress = event.number

                        viewHolder.updateTitle(section.item, formatSection)
                    }
                } else {
                    return
                }
            }
            "cmdOpenCollection" -> {
                // Opens a FORMATS screen for event.item with a title, carrying this screen's
                // extras and the event's company.
                toolbarActivity?.let { a ->
                    val f = Screen.FORMATS.create()

                    f.addArguments("item" to event.item, "argShowTitle" to true)
                    f.putExtras(event.id as? Long, event.secondaryText)

                    a.replaceFragment(f, R.id.container, addToBackStack = true, fromPager = parentPager != null)
                }
            }
        }
    }

    /**
     * Both supertypes define onStart, so Kotlin requires each super call to be qualified, and both
     * are called.
     */
    override fun onStart() {
        super<PaginatedRecyclerScreenFragment>.onStart()
        super<SearchableTemplates>.onStart()
    }

    /**
     * Visibility also reaches every live TemplateSection, so their previews follow the screen.
     */
    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super<PaginatedRecyclerScreenFragment>.onUserVisibilityChanged(isVisibleToUser)
        super<AnimatedPreview>.onUserVisibilityChanged(isVisibleToUser)

        sectionViewHolders.keys.forEach { section -> section.onUserVisibilityChanged(isVisibleToUser) }
    }

    override fun onScreenHidden() {
        super<PaginatedRecyclerScreenFragment>.onScreenHidden()
        super<AnimatedPreview>.onScreenHidden()
    }

    /**
     * Each lifecycle callback defined by more than one supertype is forwarded to each of them
     * explicitly.
     */
    override fun onResume() {
        super<PaginatedRecyclerScreenFragment>.onResume()
        super<SearchableTemplates>.onResume()
        super<AnimatedPreview>.onResume()
    }

    /**
     * Previews are paused before the supertypes handle the pause.
     */
    override fun onPause() {
        pausePreviews()
        super<PaginatedRecyclerScreenFragment>.onPause()
        super<AnimatedPreview>.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful return from the format order screen is broadcast as
        // cmdNotifyFormatsChanged, which refreshes this and any other listening overview.
        if (requestCode == 6001) {
            if (resultCode == Activity.RESULT_OK) {
                sendCommand("cmdNotifyFormatsChanged")
            }
        }
    }

    /**
     * Back stack changes reach both the paging base and the search behaviour.
     */
    override fun onBackStackChanged() {
        super<PaginatedRecyclerScreenFragment>.onBackStackChanged()
        super<SearchableTemplates>.onBackStackChanged()
    }

    /**
     * Returns its receiver so a new screen can be created, filled and passed on in one expression.
     */
    fun ScreenFragment.putExtras(
        companyId: Long? = null,
        companyDomain: String? = null,
        templateCollectionOrdinal: Int? = templateCollection?.ordinal
    ): ScreenFragment {
        putExtras(this, companyId, companyDomain, templateCollectionOrdinal)
        return this
    }

    /**
     * Copies this screen's context into a child screen's arguments: showAll, the pick flow, the
     * collection, restrictions, the project and the company.
     */
    fun putExtras(
        fragment: ScreenFragment,
        companyId: Long? = null,
        companyDomain: String? = null,
        templateCollectionOrdinal: Int? = templateCollection?.ordinal
    ) {
        fragment.ensureArguments().putBoolean("argShowAll", showAll)

        (arguments?.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
            fragment.ensureArguments().putSerializable("argPickTemplateFlowType", it)
        }

        // A foreign workspace does not pass its collection on to the child.
        if (!isForeignWorkspace() && templateCollectionOrdinal != null)
            fragment.ensureArguments().putInt("argTemplatesCollection", templateCollectionOrdinal)

        arguments?.getString("argRestrictedTemplate")?.let {
            fragment.ensureArguments().putString("argRestrictedTemplate", it)
        }

        arguments?.getString("argRestrictions")?.let {
            fragment.ensureArguments().putString("argRestrictions", it)
        }

        // With a project, the child also gets the same target fragment and editor page, so its
        // result goes to the same place.
        project?.let {
            fragment.ensureArguments().putString("argProject", it.encode())
            fragment.setTargetFragmentCompat(targetFragmentCompat())
            fragment.ensureArguments().putInt("argEditorCurrentPage", ensureArguments().getInt("argEditorCurrentPage"))
        }

        // The explicit company wins over this screen's own, and the domain follows the same rule.
        // Example: a null argument with this.companyId 42 forwards 42 and this.companyDomain.
        if (companyId != null || this.companyId != null) {
            fragment.ensureArguments().putLong("argCompanyId", companyId ?: this.companyId!!)
            fragment.ensureArguments().putString("argCompanyDomain", companyDomain ?: this.companyDomain)
        }
    }

    /**
     * Returns null when no toolbar activity is attached, in which case nothing opens.
     */
    private fun openTemplateCollection(
        templatesCollection: Int?,
        companyId: Long? = null,
        companyDomain: String? = null
    ): Unit? = toolbarActivity?.let { a ->
        a.replaceFragment(
            Screen.CREATE.create().putExtras(companyId, companyDomain, templatesCollection),
            R.id.container,
            addToBackStack = true
        )
    }

    /**
     * TOOLS opens the tools screen; every other collection opens a CREATE screen for its ordinal.
     */
    fun openCollection(templateCollection: TemplateCollection) {
        when (templateCollection) {
            TemplateCollection.TOOLS -> {
                toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
            }
            else -> {
                openTemplateCollection(templateCollection.ordinal)
            }
        }
    }

    /**
     * Pauses only rows currently shown by a template-section holder.
     */
    fun HomeSection.pausePreview() {
        (baseViewHolder as? TemplateSectionViewHolder)?.section?.pausePreviews()
    }

    /**
     * Rows have no preview URL of their own; previews belong to each TemplateSection.
     */
    override val HomeSection.previewUrl: String? get() = null

    /**
     * Paging is only used for company sources outside the personal business view.
     */
    override fun isPaginationEnabled() = !isPersonalBusinessView && isCompanySource(sourceId) && canPaginate()

    /**
     * More pages exist only while a company source is cached and a linked workspace is still
     * waiting to load.
     */
    override fun hasMorePages(): Boolean {
        if (!isPersonalBusinessView) {
            val source = sourceId
            if (isCompanySource(source) && formatsRepository.hasSections(source) && nextForeignWorkspaceCollection() != null)
                return true
        }
        return false
    }

    /**
     * A refresh is needed when there are no formats or the project is outdated.
     */
    override fun needsRefresh(): Boolean = hasNoFormats() || project?.isOutdated() == true

    /**
     * True when a refresh is needed, when autoplay is on, or, outside the business collection,
     * when any section is automating.
     */
    override val isPro: Boolean get() =
        needsRefresh() || isAutoPlayEnabled() || !isBusinessCollectionEnabled && getFormatSections().any { it.automating }

    /**
     * In a foreign workspace this is true when no industry matches companyDomain, when there are
     * no industries, or when the matching industry has no sub-industries.
     */
    private fun hasNoFormats(): Boolean = if (isForeignWorkspace()) {
        Cache.industries?.firstOrNull { it.subDomain == companyDomain }?.subIndustries == null
    } else {
        getFormatSections().isEmpty()
    }

    /**
     * The library source when isPersonalOrShowAll is true, otherwise the company id, otherwise the
     * workspace id.
     */
    val sourceId: String
        get() = if (isPersonalOrShowAll) "dorderio" else companyId?.toString() ?: workspaceId()

    /**
     * All four must hold: a company is set, the business collection is enabled, paging has passed
     * the first page, and the cached industries contain that company.
     */
    fun isForeignWorkspace(): Boolean =
        companyId != null && isBusinessCollectionEnabled && getRecyclerPaginationData().lastPage > 0 &&
            Cache.industries?.any { it.id == companyId } == true

    /**
     * A foreign workspace turns each sub-industry of the matching industry into a FormatSection; a
     * null subDomain or id makes the !! throw. Otherwise an uncached source gives an empty list
     * and compact home without full access keeps only featured sections.
     */
    fun getFormatSections(): List<FormatSection> = if (isForeignWorkspace()) {
        Cache.industries?.firstOrNull { it.subDomain == companyDomain }?.subIndustries?.map { industry ->
            FormatSection().apply {
                key = industry.subDomain!!
                setFormatId(industry.id!!)
                setName(industry.defaultName ?: "")
            }
        }?.toList() ?: emptyList()
    } else if (if (isPersonalOrShowAll) !formatsRepository.hasLibrarySections() else !formatsRepository.hasSections(sourceId)) {
        emptyList()
    } else if (isCompactHome() && !showAll && (!hasSubscription() || isSubscriptionLimited())) {
        formatsRepository.getSections(sourceId).filter { it.featured }
    } else if (isPersonalOrShowAll) {
        formatsRepository.getLibrarySections()
    } else {
        formatsRepository.getSections(sourceId)
    }

    /**
     * Reloads from the templates config when reset is true, which by default means the interval is
     * still 0. Missing config gives interval 2, and the first offset defaults to the interval, so
     * the first row goes at index 2 plus the leading rows counted later.
     */
    fun getBusinessWorkspacesInterspersionInterval(reset: Boolean = businessWorkspacesInterval == 0): Int {
        if (reset) {
            val config = Dorderio.config?.optJSONObject("templates")
            val interval = config?.optInt("business_workspaces_interval", 2) ?: 2
            businessWorkspacesInterval = interval
            businessWorkspacesPosition = config?.optInt("business_workspaces_first_offset", interval) ?: interval
        }
        return businessWorkspacesInterval
    }

    /**
     * Finds the linked workspace (id 0 with a companyId) to load next.
     */
    private fun nextForeignWorkspaceCollection(): FormatSection? {
        val sections = formatsRepository.getSections(sourceId)

        // With showAll, the next workspace is simply the first whose sections are not cached.
        if (showAll) {
            return sections.firstOrNull { section ->
                val linkedCompanyId = section.companyId
                section.id == 0L && linkedCompanyId != null && !formatsRepository.hasSections(linkedCompanyId.toString())
            }
        }

        // Ids of this source's own campaigns; rows with other campaign ids for a company must have
        // come from that company's workspace.
        val campaignIds = sections.asSequence().filterNot { it.id == 0L }.mapNotNull { it.id }.toSet()

        // A workspace link is next when none of its sections are loaded yet
        return sections.firstOrNull { section ->
            section.id == 0L && section.companyId != null && items.none { item ->
                item.companyId == section.companyId && item.campaignId != null && item.campaignId !in campaignIds
            }
        }
    }

    /**
     * Builds the whole row list from cached data, resetting the deferred queue and possibly the
     * interspersion position on the way.
     */
    private fun buildSections(): List<HomeSection> {
        deferredItems = LinkedList()
        val sections = getFormatSections().toMutableList()
        // Sorting by a Boolean puts false first, so CUSTOM_FORMATS sections move to the end and
        // the rest keep their order.
        sections.sortBy { it.key == "CUSTOM_FORMATS" }
        val homeSections = ArrayList<HomeSection>()

        if (sections.isNotEmpty()) {
            val fluer = isFluerFlavor()
            val companySource = isCompanySource(sourceId)
            val personalBusinessView = isPersonalBusinessView
            val foreignWorkspace = isForeignWorkspace()
            // Interval and position are reset only for a plain company source. Each leading row
            // then moves the position one step, so the offset counts from after those rows.
            val interval = getBusinessWorkspacesInterspersionInterval(companySource && !personalBusinessView && !foreignWorkspace)

            if (HomeSectionType.GET_STARTED.isDisplayed()) {
                homeSections.add(HomeSection(HomeSectionType.GET_STARTED))
                businessWorkspacesPosition++
            }

            if (HomeSectionType.COLLECTIONS.isDisplayed()) {
                homeSections.add(HomeSection(HomeSectionType.COLLECTIONS))
                businessWorkspacesPosition++
            }

            if (companySource || !automatedInline) {
                if (HomeSectionType.AUTOMATED.isDisplayed()) {
                    homeSections.add(HomeSection(HomeSectionType.AUTOMATED))
                    businessWorkspacesPosition++
                }
            }

            if (HomeSectionType.TEMPLATES.isDisplayed()) {
                // Counts displayed linked-workspace sections while the sequence is consumed; a
                // count of one labels that section as all templates.
                var workspaceCount = 0
                val sequence = sections.asSequence()
                // Sorted by name only when sortsSections() is true; the sequence is filtered and
                // mapped lazily.
                val templateSections = (if (sortsSections()) sequence.sortedBy { it.name } else sequence)
                    .filter { section ->
                        val displayed = section.isDisplayed() && if (!companySource && !foreignWorkspace)
                            section.formats.isNotEmpty() || section.locked || section.automating
                        else
                            !section.automated

                        // Only displayed sections with id 0 and a companyId count as linked
                        // workspaces.
                        if (displayed && section.id == 0L && section.companyId != null)
                            workspaceCount++

                        displayed
                    }
                    .map { section ->
                        HomeSection(
                            HomeSectionType.TEMPLATES,
                            (if (personalBusinessView)
                                Cache.workspaceLabels?.find { it.companyId == section.companyId }?.let { label ->
                                    label.titleRes?.let { resString(it) } ?: label.title
                                }
                            else null)
                                ?: if (workspaceCount == 1 && section.id == 0L)
                                    resString(R.string.all_templates)
                                else
                                    section.name,
                            section.getDomain(),
                            section.companyId ?: companyId,
                            section.getShowcasedId(),
                            if (section.id != 0L) section.key else null,
                            section.id.takeUnless { it == 0L && section.key != "CUSTOM_FORMATS" },
                            prominent = screen == Screen.HOME,
                            business = personalBusinessView
                        )
                    }

                // Compact home with fewer than 8 template sections expands them. Automated
                // sections give one row each, and other sections give one row per enabled format
                // available for them, titled section name plus format label.
                if (!showAll && isCompactHome() && !showsDorderioTemplates() && templateSections.count() < 8) {
                    for (section in sections) {
                        homeSections.addAll(
                            when {
                                !section.isDisplayed() -> emptyList()
                                section.automated -> listOf(
                                    HomeSection(
                                        HomeSectionType.TEMPLATES,
                                        section.name,
                                        campaignIdString = section.key,
                                        campaignId = section.id
                                    )
                                )
                                else -> section.formats.mapNotNull { format ->
                                    if (format.enabled && format.isAvailableFor(section))
                                        HomeSection(
                                            HomeSectionType.TEMPLATES,
                                            "${section.name} - ${format.label}",
                                            campaignIdString = section.key,
                                            campaignId = section.id,
                                            formatId = format.formatId
                                        )
                                    else
                                        null
                                }
                            }
                        )
                    }
                } else {
                    // In all other cases the template section rows are added as they are.
                    homeSections.addAll(templateSections)
                }
            }

            // Example: with 9 rows the inline AUTOMATED row goes at 9 / 3 + 1 = 4. Its reload flag
            // is set for company sources.
            if (automatedInline) {
                if (HomeSectionType.AUTOMATED.isDisplayed()) {
                    homeSections.add(homeSections.size / 3 + 1, HomeSection(HomeSectionType.AUTOMATED, reload = companySource))
                }
            }

            // Example: 10 rows give min((3 + 1) * 2, 10) = 8, while 2 rows give min(2, 2) = 2, an
            // append. No TOOLS row is added here in the isFluerFlavor() branch.
            if (HomeSectionType.TOOLS.isDisplayed() && !fluer) {
                homeSections.add(
                    min((homeSections.size / 3 + 1) * 2, homeSections.size),
                    HomeSection(HomeSectionType.TOOLS)
                )
            }

            // APPS is appended after the rows so far; workspace and business rows added later
            // still follow it.
            if (HomeSectionType.APPS.isDisplayed()) {
                homeSections.add(HomeSection(HomeSectionType.APPS))
            }

            // For a plain company source, every linked workspace whose sections are cached adds
            // its rows. Names are prefixed for companyId 184479L unless skipCompanyPrefix is set.
            if (HomeSectionType.TEMPLATES.isDisplayed() && companySource && !personalBusinessView && !foreignWorkspace) {
                for (section in sections) {
                    val linkedCompanyId = section.companyId
                    homeSections.addAll(
                        if (section.id == 0L && linkedCompanyId != null && formatsRepository.hasSections(linkedCompanyId.toString())) {
                            formatsRepository.getSections(linkedCompanyId.toString()).map {
                                HomeSection(
                                    HomeSectionType.TEMPLATES,
                                    if (it.companyId != 184479L || skipCompanyPrefix) it.name else "${section.name} - ${it.name}",
                                    section.getDomain(),
                                    it.companyId,
                                    it.getShowcasedId(),
                                    it.key,
                                    it.id,
                                    prominent = it.companyId != 184479L
                                )
                            }
                        } else {
                            emptyList()
                        }
                    )
                }

                if (fluer) run {
                    // Automated sections only follow once every linked workspace has its sections loaded
                    for (section in sections.asSequence().filter { it.id == 0L && it.companyId != null }) {
                        // return@run leaves only this block, skipping the automated rows and the
                        // TOOLS row while interspersion below still runs.
                        val source = section.companyId!!.toString()
                        if (!formatsRepository.hasSections(source) || formatsRepository.getSections(source).isEmpty())
                            return@run
                    }

                    for (section in sections.asSequence().filter { it.isDisplayed() && it.automated }) {
                        homeSections.add(
                            HomeSection(
                                HomeSectionType.TEMPLATES,
                                section.name,
                                section.getDomain(),
                                section.companyId,
                                section.getShowcasedId(),
                                section.key,
                                section.id
                            )
                        )
                    }

                    // TOOLS goes a quarter of the way down, for example at index 3 in a 12-row
                    // list.
                    homeSections.add(homeSections.size / 4, HomeSection(HomeSectionType.TOOLS))
                }

                // Business workspaces are interspersed at a fixed interval, the rest is kept for later pages
                if (interval > -1) {
                    var deferred = false

                    // Each library section becomes a business row titled with the BUSINESS
                    // collection title and a label taken from the workspace label's resource, its
                    // title, or the section name.
                    for (section in formatsRepository.getLibrarySections()) {
                        // Once the position passes the end, deferred stays true, so every
                        // remaining section is queued in order. Example: interval 2, position 3
                        // and 5 rows inserts at 3 and 6, then defers the rest.
                        if (businessWorkspacesPosition > homeSections.size)
                            deferred = true

                        val collectionTitle = resString(TemplateCollection.BUSINESS.titleRes)
                        val label = Cache.workspaceLabels?.find { it.companyId == section.companyId }?.let { workspaceLabel ->
                            workspaceLabel.titleRes?.let { resString(it) } ?: workspaceLabel.title ?: section.name
                        } ?: section.name

                        val homeSection = HomeSection(
                            HomeSectionType.TEMPLATES,
                            "$collectionTitle - $label",
                            section.getDomain(),
                            section.companyId,
                            business = true
                        )

                        if (deferred) {
                            deferredItems.offer(homeSection)
                            continue
                        }

                        homeSections.add(businessWorkspacesPosition, homeSection)
                        businessWorkspacesPosition += interval + 1
                    }
                }
            }
        }

        return homeSections
    }

    /**
     * The removal is reported through onItemRemoved before the item leaves the list.
     */
    override fun remove(position: Int): HomeSection? {
        onItemRemoved(position)
        return super<AnimatedPreview>.remove(position)
    }

    fun getItemKey(item: HomeSection): String? = null

    /**
     * Maps each row type to a view type; TEMPLATES rows keyed CUSTOM_FORMATS get their own layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            HomeSectionType.COLLECTIONS -> VIEW_TYPE_COLLECTIONS
            HomeSectionType.GET_STARTED -> VIEW_TYPE_GET_STARTED
            HomeSectionType.AUTOMATED -> VIEW_TYPE_AUTOMATED
            HomeSectionType.TOOLS -> VIEW_TYPE_TOOLS
            HomeSectionType.APPS -> VIEW_TYPE_APPS
            HomeSectionType.TEMPLATES -> {
                if (items[position].key == "CUSTOM_FORMATS")
                    VIEW_TYPE_CUSTOM_FORMAT_SECTION
                else
                    VIEW_TYPE_TEMPLATE_SECTION
            }
        }
    }

    /**
     * Any view type not listed falls back to a plain template-section holder.
     */
    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = when (viewType) {
        VIEW_TYPE_CUSTOM_FORMAT_SECTION -> CustomFormatTemplateSectionViewHolder(v)
        VIEW_TYPE_COLLECTIONS -> CollectionsViewHolder(v)
        VIEW_TYPE_GET_STARTED -> GetStartedViewHolder(v)
        VIEW_TYPE_AUTOMATED -> AutomationViewHolder(v)
        VIEW_TYPE_TOOLS -> ToolsViewHolder(v)
        VIEW_TYPE_APPS -> AppsViewHolder(v)
        else -> TemplateSectionViewHolder(v)
    }

    /**
     * Base for rows whose content is built once in init, so binding does nothing.
     */
    abstract inner class SectionViewHolder(v: View) : BaseItemHolder(v) {
        override fun bind(position: Int, item: HomeSection) {
        }
    }

    /**
     * One card is inflated per listed collection when the holder is created; each click is tracked
     * before openCollection runs.
     */
    inner class CollectionsViewHolder(v: View) : SectionViewHolder(v) {
        init {
            val flexbox = v.findViewById<ViewGroup>(R.id.llCollections)

            TemplateCollection.listed().forEachIndexed { _, templateCollection ->
                val collectionView = flexbox.inflateChild(R.layout.item_template_collection)

                collectionView.findViewById<TextView>(R.id.tvLabel).setText(templateCollection.titleRes)

                collectionView.findViewById<ImageView>(R.id.ivIcon).setImageResource(templateCollection.iconRes)

                collectionView.findViewById<View>(R.id.cardView).setOnClickListener {
                    Analytics.track("Collection click", mapOf("item" to templateCollection.analyticsKey()))

                    openCollection(templateCollection)
                }

                flexbox.addView(collectionView)
            }
        }
    }

    /**
     * Opens the format order screen only when size groups and sizes are loaded. Otherwise it shows
     * progress and fetches sizes, and the user has to tap again.
     */
    inner class CustomFormatTemplateSectionViewHolder(itemView: View) : TemplateSectionViewHolder(itemView) {
        init {
            itemView.findViewById<View>(R.id.bSettings).setOnClickListener {
                if (sizeRepository.sizeGroups.isNotEmpty() && sizeRepository.sizes.isNotEmpty()) {
                    intentFor<FormatOrderActivity>()?.let {
                        startActivityForResult(it, 6001)
                    }
                } else {
                    setProgressVisibility(0)
                    lifecycleScope.launchUiNow {
                        sizeRepository.fetchSizes()
                        setProgressVisibility(View.GONE)
                    }
                }
            }
        }
    }

    /**
     * Hosts one TemplateSection carousel and keeps it across rebinds; events reach the section
     * only while it is registered.
     */
    open inner class TemplateSectionViewHolder(itemView: View) : BaseItemHolder(itemView) {
        var section: TemplateSection? = null
        /**
         * These lazy views are created without synchronization on first access.
         */
        val carousel: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<RecyclerView>(R.id.rvTemplateCarousel) }
        /**
         * Pending job that clears the created status; recycling cancels it.
         */
        private var job: Job? = null
        private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvSectionTitle) }
        private val lockedIcon: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivLocked) }

        init {
            carousel.setRecycledViewPool(recycledViewPool)

            // The See all handler receives the adapter position and acts only for rows with a key
            // or a company.
            onItemClick(itemView.findViewById(R.id.bSeeAll)) { position: Int ->
                val item = items[position]

                if (item.key != null || item.companyId != null) {
                    section?.let { section ->
                        Analytics.track(
                            "See all click",
                            mapOf("item" to HomeSectionType.TEMPLATES.analyticsKey(), "section" to section.analyticsName)
                        )

                        toolbarActivity?.let { a ->
                            val layoutFormat = section.layoutFormat
                            // A layout format opens the TEMPLATES screen. A company without a
                            // campaign opens CREATE, and anything else opens FORMATS for the
                            // campaign key with the row label.
                            val fragment = if (layoutFormat != null) {
                                Screen.TEMPLATES.create().apply {
                                    addArguments("argLayoutFormat" to layoutFormat.toJsonString(), "argShowTitle" to true)
                                }
                            } else if (item.campaignId == null && item.companyId != null) {
                                Screen.CREATE.create()
                            } else {
                                Screen.FORMATS.create().apply {
                                    addArguments(
                                        "item" to item.campaignIdString,
                                        "argShowTitle" to true,
                                        "argHomeSectionLabel" to item.label
                                    )
                                }
                            }

                            // Uses this screen's collection, falls back to BUSINESS for business
                            // rows, and otherwise passes none.
                            val templateCollectionOrdinal = templateCollection?.ordinal
                                ?: if (item.business) TemplateCollection.BUSINESS.ordinal else null

                            a.replaceFragment(
                                fragment.putExtras(item.companyId, item.companyDomain, templateCollectionOrdinal),
                                R.id.container,
                                addToBackStack = true,
                                fromPager = parentPager != null
                            )
                        }
                    }
                }
            }
        }

        /**
         * Registration on attach pairs with unregistration in onRecycled and onDestroyView.
         */
        override fun onAttached() {
            section?.let { section ->
                section.registerForEvents()
                sectionViewHolders[section] = this
            }
        }

        /**
         * Stops event delivery, drops the mapping, pauses previews and cancels the pending title
         * job.
         */
        override fun onRecycled(position: Int) {
            section?.let { section ->
                section.unregisterFromEvents()
                sectionViewHolders.remove(section)
                section.pausePreviews()
            }

            job?.cancel()
        }

        /**
         * Sets the lock icon and title, then creates or updates the section for the new item.
         */
        override fun bind(position: Int, item: HomeSection) {
            val formatSection = item.campaign

            lockedIcon.isVisible = formatSection != null && formatSection.locked

            (titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // The start margin is twice the end margin without the lock icon and equal to it
                // with the icon. Example: an end margin of 8 px gives 16 px or 8 px.
                it.marginStart = it.marginEnd * if (!lockedIcon.isVisible) 2 else 1
            }

            updateTitle(item, formatSection)

            val currentSection = section

            // A reused holder updates its existing section with the new item rather than creating
            // another one.
            if (currentSection != null) {
                currentSection.update(item)
            } else {
                section = TemplateSection(
                    this@TemplatesOverview,
                    carousel,
                    this,
                    item,
                    project,
                    formatSection
                )
            }

            // The mapping is written again on every bind, since update may follow a recycle that
            // removed it.
            sectionViewHolders[section!!] = this
        }

        /**
         * A locked row, or a row that is not for a business company and is neither processing nor
         * created, shows the plain label. Otherwise a highlighted status is added in brackets.
         */
        fun updateTitle(item: HomeSection, campaign: FormatSection? = item.campaign) {
            val isProcessing = campaign != null && campaign.automating

            titleView.text =
                if (!businessCompany && !isProcessing && !item.created || lockedIcon.isVisible) {
                    item.label
                } else {
                    val base = item.label ?: ""
                    // Created wins over the rest. A row that is not processing shows the
                    // getting-ready text, and a processing row shows its percentage or, without
                    // one, the generic creating text.
                    val status = when {
                        item.created -> resString(R.string.successfully_created)
                        !isProcessing -> resString(R.string.getting_ready)
                        else -> campaign?.automationProgress?.let { formattedString(R.string.creating_d_percent, it) }
                            ?: resString(R.string.creating_new_content)
                    }

                    // The delimiters become HTML. For example the status part turns into a font
                    // tag with highlightColor, a small tag, the status text, then both closing
                    // tags, and fromHtml renders the result.
                    val s1 = formattedString(R.string.s1_s2_in_brackets, base, "$DELIMITER$status$DELIMITER")
                    val s2 = PREFIX_REGEX.replace(s1, "<font color=\"$highlightColor\"><small>\$1")
                    val s3 = SUFFIX_REGEX.replace(s2, "\$1</small></font>")

                    s3.fromHtml()
                }

            // The position is captured so the delayed reset redraws only if this holder still
            // shows the same row after 2 s.
            val position = currentPosition()

            if (item.created) {
                job = lifecycleScope.launch {
                    delay(2000L)
                    item.created = false

                    if (currentPosition() == position)
                        updateTitle(item)
                }
            }
        }
    }

    /**
     * Shows automated sections in a horizontal list with a See all link to their collection.
     */
    inner class AutomationViewHolder(itemView: View) : SectionViewHolder(itemView) {
        val recyclerView: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<RecyclerView>(R.id.rvAutomatedTemplates) }
        /**
         * Position for which the list was last scrolled to the start; -1 means never.
         */
        var scrollPosition = -1
        val adapter: AutomatedCollectionsAdapter
        /**
         * A snapshot of the automated sections taken when the holder is created.
         */
        val items: List<FormatSection>

        init {
            if (useRenamedSections()) itemView.findViewById<TextView>(R.id.tvSectionTitle).setText(R.string.one_click_sets)

            itemView.findViewById<View>(R.id.bSeeAll).setOnClickListener {
                Analytics.track("See all click", mapOf("item" to HomeSectionType.AUTOMATED.analyticsKey()))

                // For a company source, the first automated section with a company in the
                // workspace's sections supplies the collection id and domain, the first time only.
                if (isCompanySource(sourceId) && collectionId == null) {
                    Dorderio.formatsRepository.getSections(workspaceId())
                        .firstOrNull { it.companyId != null && it.automated }
                        .let {
                            collectionId = it?.companyId
                            collectionTitle = it?.getDomain()
                        }
                }

                // With no company found this opens the AUTOMATED collection; otherwise it opens a
                // CREATE screen for that company.
                openTemplateCollection(
                    if (collectionId == null) TemplateCollection.AUTOMATED.ordinal else null,
                    collectionId,
                    collectionTitle
                )
            }

            adapter = AutomatedCollectionsAdapter(this@TemplatesOverview)

            recyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

            recyclerView.adapter = adapter

            items = getFormatSections().filter { it.automated }

            // The list is filled at creation only while business workspaces are inactive.
            if (!businessWorkspacesActive)
                adapter.submitList(items)
        }

        override fun bind(position: Int, item: HomeSection) {
            super.bind(position, item)

            if (useRenamedSections()) {
                // A reload row submits a new copy of the list rather than the same instance. After
                // the commit, the list scrolls back to the start once for each new position.
                adapter.submitList(if (item.reload) items.toList() else items) {
                    if (position != scrollPosition)
                        recyclerView.post {
                            recyclerView.scrollToPosition(0)
                            scrollPosition = position
                        }
                }
            }
        }
    }

    /**
     * The get-started carousel is created once, in init, for this holder.
     */
    inner class GetStartedViewHolder(itemView: View) : SectionViewHolder(itemView) {
        init {
            if (useRenamedSections()) itemView.findViewById<TextView>(R.id.tvSectionTitle).setText(R.string.browse_by_category)

            val rv = itemView.findViewById<RecyclerView>(R.id.rvGetStartedCarousel)

            GetStarted(this@TemplatesOverview, rv, this)
        }
    }

    /**
     * Each tool card gets a click action when its tool is available and is hidden otherwise. In
     * the isFluerFlavor() branch the PDF, card and video cards open App.FLUER instead of sending a
     * command.
     */
    inner class ToolsViewHolder(itemView: View) : SectionViewHolder(itemView) {
        init {
            val isFluer = isFluerFlavor()

            itemView.findViewById<TextView>(R.id.tvSectionTitle).setText(
                formattedString(R.string.s_tools, if (isFluer) App.FLUER.displayName else CurrentApp.appName())
            )

            val bSeeAll = itemView.findViewById<View>(R.id.bSeeAll)
            val cvEditPdf = itemView.findViewById<View>(R.id.cvEditPdf)
            val cvDigitalCard = itemView.findViewById<View>(R.id.cvDigitalCard)
            val cvRemoveBackground = itemView.findViewById<View>(R.id.cvRemoveBackground)
            val cvVideoEditor = itemView.findViewById<View>(R.id.cvVideoEditor)

            val cvConvertFiles = itemView.findViewById<View>(R.id.cvConvertFiles)
            val cvSplitPdf = itemView.findViewById<View>(R.id.cvSplitPdf)
            val cvMergePdf = itemView.findViewById<View>(R.id.cvMergePdf)

            val glTools = itemView.findViewById<GridLayout>(R.id.glTools)

            // Example: a width of 600 dp gives three columns and 400 dp gives two.
            glTools.columnCount = if (screenSizeDp.x > WIDE_SCREEN_WIDTH) 3 else 2

            // See all shows only when the APPS row is displayed and at least one tool is
            // available.
            if (HomeSectionType.APPS.isDisplayed() && (hasDigitalCardTool() || hasPdfEditorTool() || hasBackgroundRemovalTool() || hasVideoEditorTool() || hasConvertTool())) {
                bSeeAll.setOnClickListener {
                    Analytics.track("See all click", mapOf("item" to HomeSectionType.TOOLS.analyticsKey()))

                    toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
                }
            } else {
                bSeeAll.visibility = View.GONE
            }

            if (isFluer || hasPdfEditorTool()) {
                cvEditPdf.setOnClickListener {
                    if (isFluer) {
                        context?.openAppForTool(App.FLUER, source = "pdf tool")
                    } else {
                        Analytics.track("Tool click", mapOf("item" to "pdf_editor"))
                        sendCommand("cmdStartPdfEdit")
                    }
                }
            } else {
                cvEditPdf.visibility = View.GONE
            }

            if (hasDigitalCardTool()) {
                cvDigitalCard.setOnClickListener {
                    if (isFluer) {
                        context?.openAppForTool(App.FLUER, source = "digital card tool")
                    } else {
                        Analytics.track("Tool click", mapOf("item" to "digital_card"))
                        sendCommand("cmdTryDigitalCard")
                    }
                }
            } else {
                cvDigitalCard.visibility = View.GONE
            }

            if (hasBackgroundRemovalTool()) {
                cvRemoveBackground.setOnClickListener {
                    Analytics.track("Tool click", mapOf("item" to "remove_background"))
                    sendCommand("cmdStartBackgroundRemoval")
                }
            } else {
                cvRemoveBackground.visibility = View.GONE
            }


            if (isFluer || hasVideoEditorTool()) {
                cvVideoEditor.setOnClickListener {
                    if (isFluer) {
                        context?.openAppForTool(App.FLUER, source = "video tool")
                    } else {
                        Analytics.track("Tool click", mapOf("item" to "video_editor"))
                        sendCommand("cmdStartVideoEdit")
                    }
                }
            } else {
                cvVideoEditor.visibility = View.GONE
            }


            // The convert, split and merge cards share one availability check.
            if (hasConvertTool()) {
                cvConvertFiles.setOnClickListener {
                    Analytics.track("Tool click", mapOf("item" to "convert_file"))
                    sendCommand("cmdShowConvertScreen")
                }

                cvSplitPdf.setOnClickListener {
                    Analytics.track("Tool click", mapOf("item" to "split_pdf"))
                    sendCommand("cmdSplitPdf")
                }

                cvMergePdf.setOnClickListener {
                    Analytics.track("Tool click", mapOf("item" to "merge_pdf"))
                    sendCommand("cmdMergePdf")
                }
            } else {
                cvConvertFiles.visibility = View.GONE
                cvSplitPdf.visibility = View.GONE
                cvMergePdf.visibility = View.GONE
            }

        }
    }

    /**
     * Each app button is hidden for the app already running and otherwise opens or offers that
     * app.
     */
    inner class AppsViewHolder(itemView: View) : SectionViewHolder(itemView) {
        init {
            val bSeeAll = itemView.findViewById<View>(R.id.bAppsSeeAll)
            val bGetPdfEditor = itemView.findViewById<Button>(R.id.bGetPdfEditor)
            val bGetCommunicatorAi = itemView.findViewById<Button>(R.id.bGetCommunicatorAi)
            val bGetBookCover = itemView.findViewById<Button>(R.id.bGetBookCover)

            bSeeAll.setOnClickListener {
                Analytics.track("See all click", mapOf("item" to HomeSectionType.APPS.analyticsKey()))

                toolbarActivity?.replaceScreen(Screen.HOME_TOOLS, R.id.container, addToBackStack = true)
            }

            // setAppAction is a suspend function, so the buttons are set up in a coroutine; all
            // three are set up for App.FLUER and hidden when isFluerFlavor() is true.
            lifecycleScope.launchUiNow {
                bGetPdfEditor.setAppAction(App.FLUER, isFluerFlavor())
                bGetCommunicatorAi.setAppAction(App.FLUER, isFluerFlavor())
                bGetBookCover.setAppAction(App.FLUER, isFluerFlavor())
            }
        }

        /**
         * Sets each button to its own app, hiding it when that app is the one running.
         */
        suspend fun setAppActions(bGetPdfEditor: Button, bGetCommunicatorAi: Button, bGetBookCover: Button) {
            bGetPdfEditor.setAppAction(App.PDF_EDITOR, isPdfEditorApp())
            bGetCommunicatorAi.setAppAction(App.COMMUNICATOR_AI, false)
            bGetBookCover.setAppAction(App.WATT, getMicroApp() == MicroApp.WATT)
        }

        /**
         * The button reads "open" when the target package is installed and "get" otherwise; a
         * click is tracked and then opens the app with the home screen as source.
         */
        private suspend fun TextView.setAppAction(app: App, sameApp: Boolean) {
            if (sameApp) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    Analytics.track("App click", mapOf("item" to app.analyticsKey()))

                    activity?.openApp(app, source = "home screen")
                }

                setTextRes(if (App.isInstalled(app.packageName, context)) R.string.open else R.string.get)
            }
        }
    }
}
