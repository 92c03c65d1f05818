/*
 * Builds the tabbed template-creation screen: a pager whose pages are format sections chosen by
 * company, domain, collection, role and search, with an optional leading settings tab, a
 * personalized tab and a trailing "add your own format" tab. rebuildPages checks the cached state
 * and then either loads formats locally through loadFormats, resolves a company id from a domain,
 * or calls refreshFromNetwork, whose result goes through onRefreshed and back into
 * notifyDataSetChanged. loadFormats fills formatList, and filterPager turns it into visibleFormats
 * and pager pages. headerCount is the offset between a pager position and a visibleFormats index.
 * onPageFragmentBound hands section data to each page, and onEventMainThread reacts to bus events
 * for automation, format changes and video actions.
 */
package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.model.OurAd
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.util.addArgument
import com.dorderio.core.util.isReady
import com.dorderio.core.util.startActivityForResult
import com.dorderio.core.util.toolbarActivity
import com.google.gson.reflect.TypeToken
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.util.forEach
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.core.util.w as logWarn
import com.dorderio.app.model.DesignStatusMessage as AutomationStatus
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.utilities.editorIntent
import com.dorderio.core.util.openActivity
import com.dorderio.core.util.withRequestId
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.FormatRestrictions
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.activeCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.customFormats
import com.dorderio.app.utilities.customFormatsCollection
import com.dorderio.app.utilities.autoCreateEnabled
import com.dorderio.app.utilities.canAutomateCollections
import com.dorderio.app.utilities.canCustomizeFormats
import com.dorderio.app.utilities.currentMicroApp
import com.dorderio.app.utilities.fetchCompanyData
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasActiveCompany
import com.dorderio.app.utilities.hasPermission
import com.dorderio.app.utilities.hasPersonalizedTemplates
import com.dorderio.app.utilities.hidesAllFormatsTab
import com.dorderio.app.utilities.inspirationEnabled
import com.dorderio.app.utilities.inspirationUnlocked
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.isGuestAccount
import com.dorderio.app.utilities.isLimitedUser
import com.dorderio.app.utilities.isOffline
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.isViewOnlyUser
import com.dorderio.app.utilities.isWhiteLabel
import com.dorderio.app.utilities.onlyIfOnline
import com.dorderio.app.utilities.offlineMode
import com.dorderio.app.utilities.openCompany
import com.dorderio.app.utilities.openSupport
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.showOpenError
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.showsDesktopFab
import com.dorderio.app.utilities.supportsPrint
import com.dorderio.app.utilities.test.create
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userCompany
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.userCompanyIdValue
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesCampaigns
import com.dorderio.businesscards.R
import com.dorderio.core.base.DrawerItemType as NavigationItem
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenDescriptor as ScreenPage
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.color
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString
import com.dorderio.core.base.gson
import com.dorderio.core.base.postUi
import com.dorderio.core.base.put
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.runAfter
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.string
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.Search
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.dispatcherIO
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isOnTop
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logException
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.okButton
import com.dorderio.core.util.pageIndex
import com.dorderio.core.util.putJson
import com.dorderio.core.util.runInContext
import com.dorderio.core.util.setKey
import com.dorderio.core.util.setPageIndex
import com.dorderio.core.util.showSafe
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toLower
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArguments
import com.dorderio.core.view.LimitedViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import dagger.hilt.android.AndroidEntryPoint
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dorderio.app.fragments.create.Suggestions.NamedItem

/**
 * Loads formats for the "dorderio" key when useMoreFormatSections is true, otherwise for
 * companyIdOrDefault, and returns what loadFormats returns.
 */
suspend fun Create.fillPagerIsEmptyCache(
    useMoreFormatSections: Boolean
) = if (useMoreFormatSections) formatsRepository.loadFormats("dorderio") else formatsRepository.loadFormats(companyIdOrDefault)

private suspend fun Create.onCreateViewRefresh() {
    refreshFromNetwork(false, false)
}

/**
 * Fetches the standard sizes first and hides the main progress; a failed fetch only shows an error
 * toast. On success addOwnFormat chooses between the add-format dialog, given the collection
 * ordinal when there is one, and FormatOrderActivity started with request code 6001, which
 * onActivityResult matches; -1 is passed when there is no collection.
 */
private suspend fun Create.onTabSelectedAction(addOwnFormat: Boolean) {
    val result = sizeRepository.fetchStandardSizes()

    setMainProgressVisibility(View.GONE)

    if (!result.success)
        showErrorToast()
    else {
        if (addOwnFormat) {
            toolbarActivity?.showDialog(DialogScreen.ADD_FORMAT.create().apply {
                if (templateCollection != null) addArgument("argTemplatesCollection" to templateCollection!!.ordinal)
            })
        } else {
            startActivityForResult<FormatOrderActivity>(6001,
                "argCreateFlow" to true,
                "argTemplatesCollection" to (templateCollection?.ordinal ?: -1)
            )
        }
    }
}

/**
 * Flattens the grouped print sizes into one string per size, width, "x", height and the group key,
 * e.g. a group keyed "A" holding width 210 and height 297 gives "210x297A".
 */
private suspend fun Create.getPrintSizesStructure() = sizeRepository.loadPrintSizes().toMap().entries.flatMap { group ->
    group.value.map {
        "${it.widthValue}x${it.heightValue}${group.key}"
    }
}

/**
 * Forwards to onRefreshed with the given voluntary flag, the response's changed flag and success
 * set to true.
 */
private suspend fun Create.refreshFromNetworkAds(sortedNewResponse: List<OurAd>, voluntaryRefresh: Boolean, response: LegacySuccessChangedCallback) {
    onRefreshed(voluntaryRefresh, response.changed, true)
}

class RestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()

class AnyTypeToken : TypeToken<Any>()


@AndroidEntryPoint
class Create : HiltCreateBaseFragment(), SearchableTemplates {
    override val screen: Screen = Screen.CREATE

    @Inject
    lateinit var designRepository: DesignRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var repository: Repository

    @Inject
    @Named("ApplicationScope")
    lateinit var appScope: CoroutineScope

    /**
     * companyId and companyDomain start from the arguments and can be filled in later by
     * updateCompanyId or findSelectedCollectionFormat; both being null means the user's own
     * company.
     */
    private var companyId: Long? = null
    private var companyDomain: String? = null
    /**
     * A partial project is replaced with its locally stored copy in refreshFromNetwork before
     * formats are fetched.
     */
    private var project: Project? = null
    var restrictions: JSONObject? = null
    var formatToOpen: String? = null
    override var showAll = false
    /**
     * Set after a successful network fetch, so the next needsRefresh call returns false once and
     * clears it.
     */
    private var skipRefresh = false
    /**
     * Set after a successful fetch, when TemplateAutomation.refresh runs; once true,
     * onQueryTextSubmit no longer reloads pages before searching.
     */
    private var automationRun = false
    var pickerMode = false
    /**
     * Set from the ordinal in the arguments; null means no collection, which shouldShowAllOption
     * and findSelectedCollectionFormat treat like ALL.
     */
    internal var templateCollection: TemplateCollection? = null
    /**
     * Dorderio's own formats are used for admins showing all, and for the all-companies business
     * view.
     */
    private val isDorderioFormats: Boolean
        get() = showAll && isCompanyAdmin() || isAllCompanies
    /**
     * True only for the business collection with neither a company id nor a domain, the level
     * where loadFormats lists one section per cached category.
     */
    private val isAllCompanies: Boolean
        get() = companyId == null && companyDomain == null && isBusinessCollection
    private val isBusinessCollection: Boolean
        get() = templateCollection == TemplateCollection.BUSINESS && inspirationEnabled()
    /**
     * The All tab first needs showAll or a micro app with an all tab; a null micro app passes
     * because null != false. The collection then decides: most show it unless hidesAllFormatsTab,
     * AUTOMATED only while inspiration is enabled but still locked, TOOLS never.
     */
    private val shouldShowAllOption: Boolean
        get() {
            if (showAll || currentMicroApp()?.hasAllTab() != false) {
                return when (templateCollection) {
                    null, TemplateCollection.ALL, TemplateCollection.PRINTABLES, TemplateCollection.SOCIAL_MEDIA,
                    TemplateCollection.BUSINESS, TemplateCollection.MARKETING, TemplateCollection.EDUCATION ->
                        !hidesAllFormatsTab()
                    TemplateCollection.AUTOMATED -> inspirationEnabled() && !inspirationUnlocked()
                    TemplateCollection.TOOLS -> false
                }
            }
            return false
        }
    /**
     * Nullable, so every use goes through ?.; its text and visibility are set in
     * updateAutomationAction and it is hidden in onPause.
     */
    val automationActionView: TextView? by FragmentLazyView(this, R.id.bAutomationAction, true)
    private val refreshView: View by FragmentLazyView(this, R.id.bRefresh)
    override val pager: LimitedViewPager by FragmentLazyView(this, R.id.vp)
    /**
     * An index into visibleFormats, not a pager position; pageToSelect adds headerCount to turn it
     * into one.
     */
    var currentPage: Int = firstPage

    // Settings tab and personalized tab are shown before the format tabs
    val headerCount: Int
        get() = (
                if (!isWhiteLabel && (!isViewOnlyUser() && !isTeamMember() || !showAll && canCustomizeFormats() && !isLimitedUser()))
                    1 else 0
                ) + (if (hasPersonalizedTemplates() && !showAll) 1 else 0)
    /**
     * Fixed tab mode only applies to team members with no header tabs, and only when the base
     * class also allows it.
     */
    override val isFixedTabMode: Boolean
        get() = isTeamMember() && headerCount == 0 && super.isFixedTabMode
    /**
     * formatList holds every section loadFormats kept, plus a leading ALL section when allowed.
     * visibleFormats holds the sections filterPager added as pages, indexed by pager position
     * minus headerCount.
     */
    private val formatList = ArrayList<FormatSection>()
    val visibleFormats = ArrayList<FormatSection>()
    var pickTemplateFlow = PickTemplateFlow.CREATE
    /**
     * The section index that should receive formatToOpen when its page fragment is bound; -1 means
     * nothing is pending.
     */
    var pendingOpenIndex = -1
    var lastSearchQuery = ""
    override var searchQuery = ""
    override var suggestionsExpanded = false
    /**
     * The explicit company id as text, or the user's company id when none was given; this is the
     * key most formatsRepository lookups use.
     */
    internal val companyIdOrDefault: String
        get() = companyId?.toString() ?: userCompanyId()

    /**
     * Tabs are hidden only for a team member who has a single section and no header tabs.
     */
    override fun hideTabs() = isTeamMember() && formatList.size == 1 && headerCount == 0

    fun hasPagerTabs() = true

    override val fragment: ScreenFragment get() = this

    /** How often the pages were fetched from the network. */
    private var refreshAttemptCount = 0

    private fun refreshAttempts() = refreshAttemptCount

    /**
     * Counts the attempt and shows progress at once. On the UI coroutine it then checks the
     * offline state, resolves a partial project and a bare domain, fetches the formats and hands
     * the result to onRefreshed. Every early exit hides the progress, and most also show the
     * refresh button.
     */
    override fun refreshFromNetwork(voluntaryRefresh: Boolean, showingSwipeRefreshIndicator: Boolean) {
        refreshAttemptCount++
        setProgressVisibility(View.VISIBLE)

        lifecycleScope.launchUiNow {
            refreshView.visibility = View.GONE

            // Offline: the refresh button appears only for an automatic refresh with nothing
            // loaded, so a voluntary refresh keeps the current pages without it.
            if (isOffline(activity)) {
                if (!voluntaryRefresh && formatList.isEmpty())
                    refreshView.visibility = View.VISIBLE
                setProgressVisibility(View.GONE)
                return@launchUiNow
            }

            // A partial project is swapped for the local copy found by its remote id and cached in
            // the activity; if no copy is found, the open error is shown and the refresh stops.
            if (project?.isPartial() == true) {
                val project = designRepository.local.find(this@Create.project!!.remoteId())

                if (project == null) {
                    setProgressVisibility(View.GONE)
                    refreshView.visibility = View.VISIBLE
                    showOpenError()
                    return@launchUiNow
                }

                this@Create.project = project
                activity.cacheProject(project)
            }

            // A domain without an id has to be resolved first. Business or path domains need the
            // dorderio formats, the others need the user's own formats.
            if (companyDomain != null && companyId == null) {
                val result = if (templateCollection != TemplateCollection.BUSINESS && companyDomain?.contains('/') != true)
                    formatsRepository.fetchFormats()
                else
                    formatsRepository.fetchFormats("dorderio")

                // updateCompanyId reads the sections just fetched; if it still finds no id, the
                // format cannot be opened and the refresh ends with a toast.
                if (result.success)
                    updateCompanyId()

                if (companyId == null) {
                    setProgressVisibility(View.GONE)
                    refreshView.visibility = View.VISIBLE
                    toast(R.string.could_not_open_format)
                    return@launchUiNow
                }
            }

            // The key is "dorderio" for Dorderio's own formats, else the company or user id;
            // differentDomain passes the company domain along with it.
            val response = formatsRepository.fetchFormats(
                if (isDorderioFormats) "dorderio" else companyIdOrDefault,
                voluntaryRefresh,
                lifecycleScope,
                differentDomain = companyDomain
            )

            // After a successful fetch, the next needsRefresh is skipped once and automation is
            // refreshed with force. If the activity is gone, the coroutine stops here, before
            // onRefreshed.
            if (response.success) {
                skipRefresh = true
                automationRun = true
                val activity = activity ?: return@launchUiNow
                TemplateAutomation.refresh(activity, force = true)
            }

            // Without cached company data, onRefreshed waits for the fetchCompanyData callback and
            // then runs in a new lifecycleScope coroutine.
            if (response.success && Cache.companyData == null) {
                activity?.fetchCompanyData {
                    lifecycleScope.launch { onRefreshed(voluntaryRefresh, response.changed, response.success) }
                }
                return@launchUiNow
            }

            onRefreshed(voluntaryRefresh, response.changed, response.success)
        }
    }

    /**
     * Request 6001 is the format order screen opened from the tab listener and
     * onTabSelectedAction; on OK it broadcasts cmdNotifyFormatsChanged, which onEventMainThread
     * also handles here. Results for request 1122 with OK are passed on to every page fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6001) {
            if (resultCode == Activity.RESULT_OK) {
                Event("cmdNotifyFormatsChanged").send()
                return
            }
        }

        if (requestCode == 1122) {
            if (resultCode == Activity.RESULT_OK) {
                pageFragments.forEach { _, fragment ->
                    fragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    /**
     * Reads every argument before the view exists. The restrictions string must be valid JSON and
     * the collection argument a valid TemplateCollection ordinal, or these lines throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = args()

        (bundle.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let { pickTemplateFlow = it }

        if (bundle.containsKey("argRestrictions"))
            restrictions = JSONObject(bundle.getString("argRestrictions")!!)

        // Bundle.getLong returns 0 for a missing key, so 0 is turned into null, meaning no
        // explicit company.
        companyId = bundle.getLong("argCompanyId").takeIf { it != 0L }
        companyDomain = bundle.getString("argCompanyDomain")
        project = projectFrom(bundle)
        formatToOpen = bundle.getString("argFormatToOpen")
        showAll = bundle.getBoolean("argShowAll")

        if (bundle.containsKey("argTemplatesCollection"))
            templateCollection = TemplateCollection.values()[bundle.getInt("argTemplatesCollection")]

        bundle.restoreState(savedInstanceState)
    }

    /**
     * Colors the tab indicator and the selected tab text with the accent color, builds the pages,
     * then wires the refresh button, the action-tab listener and the automation button.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        tabLayout!!.setSelectedTabIndicatorColor(accentColor(activity))
        tabLayout!!.setTabTextColors(tabLayout!!.tabTextColors!!.defaultColor, accentColor(activity))

        reloadPages(false)

        // Refresh
        refreshView.setOnClickListener {
            // refresh runs reloadPages, and only while online.
            onlyIfOnline { refresh() }
        }

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The BLANK tabs are action tabs, not real pages: position 0 is settings and a
                // later one is "add your own format". Selecting one starts the action, unless the
                // tabs are being set up (setupPager selects the pager's page) or rebuilt, or the
                // screen is not shown.
                if (!isUpdating && isPagesReady && tab != null && pages[tab.position] == Screen.BLANK && isResumed && isVisible) {
                    // Position 0 is the settings icon; any later BLANK tab is the trailing
                    // add-own-format tab. The choice is used both for analytics and to pick the
                    // action.
                    val fromOwnFormatText = tab.position > 0
                    Analytics.track(
                        "Customize formats",
                        mapOf("from" to if (fromOwnFormatText) "add own format text" else "settings icon")
                    )

                    // With incomplete sizes only the fetch runs; neither the dialog nor the
                    // activity opens on this selection.
                    if (sizeRepository.isIncomplete()) {
                        setProgressVisibility(View.VISIBLE)

                        lifecycleScope.launch {
                            sizeRepository.fetchSizes()
                            setProgressVisibility(View.GONE)
                        }
                    } else if (fromOwnFormatText) {
                        toolbarActivity()?.let { activity ->
                            val fragment = DialogScreen.ADD_FORMAT.create()
                            templateCollection?.let { fragment.withArguments("argTemplatesCollection" to it.ordinal) }
                            activity.showDialog(fragment)
                        }
                    } else {
                        // intentFor can return null, and then nothing starts; the result comes
                        // back to onActivityResult under 6001.
                        intentFor<FormatOrderActivity>(
                            "argCreateFlow" to true,
                            "argTemplatesCollection" to (templateCollection?.ordinal ?: -1)
                        )?.let { startActivityForResult(it, 6001) }
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        automationActionView?.let { view ->
            view.setOnApplyWindowInsets {
                // Places the button above the system inset, the bottom navigation height and 8dp,
                // recomputed on every inset change.
                val params = layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = it.systemWindowInsetBottom +
                        (dimen(R.dimen.bottom_navigation_height) + dp(8).toInt())
                requestLayout()
            }
            view.setOnClickListener {
                // A header tab gives a negative index, which getOrNull turns into null, so the
                // click is ignored there.
                val section = visibleFormats.getOrNull(selectedPage - headerCount) ?: return@setOnClickListener

                // The intro is shown until the preference records it. Both events carry the
                // section key and flag true, which cmdStartTemplateAutomationActivity requires.
                if (!defaultPrefs().getBoolean("prefsKeyAutoCreateIntroShown", false))
                    Event("cmdShowTemplateAutomationIntro", section.key, flag = true).send()
                else
                    Event("cmdStartTemplateAutomationActivity", section.key, flag = true).send()
            }
        }
    }

    override fun onResume() {
        // Both supertypes define onResume, so Kotlin needs each one called explicitly; onStart and
        // onBackStackChanged below do the same.
        super<HiltCreateBaseFragment>.onResume()
        super<SearchableTemplates>.onResume()
        updateAutomationAction()

        if (visibleToUser)
            updateTitle()
    }

    override fun onStart() {
        super<HiltCreateBaseFragment>.onStart()
        super<SearchableTemplates>.onStart()
    }

    override fun onPause() {
        // Hidden before pausing; updateAutomationAction in onResume decides again whether to show
        // it.
        automationActionView?.visibility = View.GONE
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * Picks the activity title in order of precedence. For the business collection: the category
     * title for the domain, else Select industry. Otherwise: the name of the company's id-0
     * section in the user's formats, then the industry default name for the domain, then the
     * collection title, then Select a template.
     */
    fun updateTitle() {
        if (isBusinessCollection) {
            val category = companyDomain?.let { domain -> Cache.categories?.find { it.alias == domain } }
            val titled = if (category != null) {
                val name = category.title

                if (name != null)
                    activity?.let { it.title = name; true } ?: false
                else false
            } else false

            if (!titled)
                activity?.setTitle(R.string.select_industry)
        } else {
            val companyFormat =
                if (templateCollection == null && companyId != null && formatsRepository.hasFormats(userCompanyId()))
                    formatsRepository.formatsFor(userCompanyId()).find {
                        it.id == 0L && it.companyId == companyId
                    }
                else
                    null

            if (companyFormat != null)
                activity?.title = companyFormat.name
            else {
                val industry = if (templateCollection == null && companyDomain != null)
                    Cache.industries?.find { it.subDomain == companyDomain }
                else null
                val defaultName = industry?.defaultName
                val titled = defaultName != null && activity?.let { it.title = defaultName; true } ?: false

                if (!titled) {
                    val collection = templateCollection
                    val collectionTitled = collection != null && activity?.let { it.setTitle(collection.titleRes); true } ?: false

                    if (!collectionTitled)
                        activity?.setTitle(R.string.select_a_template)
                }
            }
        }

        // The FAB event is posted to the UI queue and the conditions are checked again there, so
        // it fires only if the screen is still visible and on top.
        if (showsDesktopFab())
            postUi {
                if (visibleToUser && isOnTop())
                    Event("cmdShowFab", projects.button.add.key).send()
            }
    }

    /**
     * Shows the auto-create button only when auto create is enabled, a format page rather than a
     * header tab is selected, the screen is visible and that section is automated; every other
     * case hides it.
     */
    fun updateAutomationAction() {
        var updated = false

        if (autoCreateEnabled()) {
            val section = visibleFormats.getOrNull(selectedPage - headerCount)

            if (section != null) {
                automationActionView?.let {
                    it.text = formatString(R.string.auto_create_s, section.name)
                    it.visibility = if (visibleToUser && section.automated) View.VISIBLE else View.GONE
                    updated = true
                }
            }
        }

        if (!updated)
            automationActionView?.visibility = View.GONE
    }

    /**
     * A pending skipRefresh is used up and returns false once. Otherwise a refresh is needed for a
     * partial project, for missing sizes where print applies, for no formats under the chosen key
     * or an unresolved domain, for a white-label collection section, or for the business view
     * before industries are cached. findSelectedCollectionFormat also sets companyId and
     * companyDomain when it finds a section.
     */
    override fun needsRefresh(): Boolean {
        if (skipRefresh) {
            skipRefresh = false
            return false
        }

        return project?.isPartial() == true ||
                sizeRepository.sizes.isEmpty() && supportsPrint() && (showAll || !isTeamMember()) ||
                (if (isDorderioFormats) formatsRepository.dorderioFormats().isEmpty()
                else companyDomain != null && companyId == null || formatsRepository.formatsFor(companyIdOrDefault).isEmpty()) ||
                findSelectedCollectionFormat() != null ||
                isBusinessCollection && Cache.industries == null
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser) updateTitle()
    }

    fun tabSwitchDelay() = 200L

    override fun refresh() {
        reloadPages()
    }

    /**
     * The extra search-in-current-format suggestion submits the query as typed; every other
     * suggestion uses the base action.
     */
    override fun getSuggestionAction(suggestion: Any): Search.Submit {
        return if ((suggestion as? NamedItem)?.id == SEARCH_CURRENT_FORMAT) {
            Search.Submit.QUERY
        } else
            super.getSuggestionAction(suggestion)
    }

    /**
     * Returns 1 only for a team member who is not limited and has neither showAll nor an All tab,
     * otherwise 0.
     */
    override fun tabMode() = if (!showAll && !shouldShowAllOption && isTeamMember() && !isLimitedUser()) 1 else 0

    /**
     * Turns currentPage into a pager position; e.g. with both the settings and personalized tabs,
     * headerCount is 2, so format index 0 is page 2.
     */
    fun pageToSelect() = headerCount + currentPage

    fun searchExpanded() = false

    fun searchable() = true

    /**
     * The same rule onSearchSubmit uses before it opens a search over all templates.
     */
    fun canSearchAll() = showAll || !isTeamMember() || isCompanyAdmin()

    /**
     * For a non-empty query, puts one suggestion first that searches within the selected Formats
     * page. Its label uses the collection name for an all-formats key, otherwise the format name,
     * or the display size if the name is empty. It is then merged with the suggestions built from
     * formatList.
     */
    override fun getSuggestions(query: String): List<Any> {
        val extraSuggestions: List<NamedItem> = if (query.isNotEmpty()) {
            // pageFragments is indexed by pager position, so a header tab or a page that is not
            // Formats gives no extra suggestion.
            val fragmentFormats = pageFragments[selectedPage] as? Formats
            val (selectedCollection: FormatSection?, selectedFormat: LayoutFormat?) = if (fragmentFormats != null) {
                fragmentFormats.selectedCollection to fragmentFormats.pageFormats.getOrNull(fragmentFormats.selectedPage)
            } else {
                null to null
            }

            if (selectedCollection == null)
                mutableListOf()
            else {
                if (selectedFormat == null) {
                    logWarning("No selected format detected")
                }

                // e.g. the query cards appears as 'cards' in the label.
                val searchStr = "'$query'"

                val titleParam = when {
                    selectedFormat?.key?.endsWith("_ALL_FORMATS") == true -> selectedCollection.name
                    selectedFormat != null && !selectedFormat.name.isNullOrEmpty() -> selectedFormat.name
                    selectedFormat != null -> selectedFormat.displaySize
                    else -> selectedCollection.name
                }

                val searchLabel = formatString(R.string.search_s1_in_s2_templates, searchStr, titleParam)

                listOf(NamedItem(SEARCH_CURRENT_FORMAT, searchLabel))
            }
        } else
            mutableListOf()

        return getSuggestionsList(query, formatList, extraSuggestions.toMutableList(), showAll)
    }

    /**
     * Checks each visible section's suggestion first, then its formats outside printables, and
     * switches to the first match. For a format match, a step run 100 ms later finds the Formats
     * fragment at that position and selects the sub-tab whose suggestion matches; indexOfFirst
     * gives -1 if none does.
     */
    override fun onSuggestionSelected(suggestion: String) {
        visibleFormats.forEachIndexed { index, section ->
            val position = headerCount + index

            if (sectionSuggestion(section) == suggestion) {
                setCurrentPage(position)
                return
            }

            if (matchesSection(section, suggestion) && section.key != "PRINTABLE_FORMATS") {
                for (format in section.formats.asSequence()) {
                    if (formatSuggestion(format, section) == suggestion) {
                        setCurrentPage(position)

                        runAfter(100L) {
                            (pageFragments[position] as? Formats)?.let { formats ->
                                val subtab = formats.pageFormats.indexOfFirst {
                                    formatSuggestion(it, section) == suggestion
                                }

                                formats.setCurrentPage(subtab)
                            }
                        }
                        return
                    }
                }
            }
        }
    }

    override fun updateTabsVisibility() {
        super.updateTabsVisibility()

        tabLayout?.visibility = if (hideTabs()) View.GONE else View.VISIBLE
    }

    override fun notifyDataSetChanged(ignoreSavedState: Boolean, resetSelectedPage: Boolean) {
        if (resetSelectedPage)
            currentPage = pageToSelect() - headerCount

        super.notifyDataSetChanged(ignoreSavedState, resetSelectedPage)

        // Swipe limits are set only when pages exist and the settings tab can be there; the lower
        // limit of 1 keeps page 0, the settings icon, out of swipe range.
        if (!isViewOnlyUser() && !isWhiteLabel && count > 0 &&
            (!isTeamMember() || !showAll && canCustomizeFormats() && !isLimitedUser())) {
            pager?.let {
                // Keep the settings tab and the trailing "add your own format" tab out of swipe range
                val lastPage = if (!usesCampaigns() && !isCompanyAdmin()) {
                    // e.g. 6 pages ending in the add-format tab give lastPage 4. Campaign users
                    // and admins get no upper limit, matching filterPager, which adds that tab
                    // only for others.
                    if (pages[count - 1] == Screen.BLANK) count - 2 else count - 1
                } else Int.MAX_VALUE
                it.setLimits(1, lastPage)
            }
        }
    }

    /**
     * Chooses how to fill the pages from the cached state. Each branch loads locally, defers to a
     * coroutine, or calls refreshFromNetwork, and then returns.
     */
    override fun rebuildPages() {
        val companyFormat = findSelectedCollectionFormat()
        // This local shadows the formatToOpen field; the argument is removed so only this rebuild
        // sees it.
        val formatToOpen = arguments?.getString("argFormatToOpen")

        if (formatToOpen != null)
            arguments?.remove("argFormatToOpen")

        // In the create flow, any format to open other than the printables goes through a network
        // refresh.
        if (pickTemplateFlow == PickTemplateFlow.CREATE &&
            formatToOpen != null && formatToOpen != "PRINTABLE_FORMATS") {
            refreshFromNetwork(false, false)
            return
        }

        val domain = companyDomain

        // A domain without an id: a path domain with '/' is refreshed from the network. A plain
        // domain is first looked up in the cached sections, and only if that fails refreshed.
        if (domain != null && companyId == null) {
            if (domain.contains('/'))
                refreshFromNetwork(false, false)
            else {
                lifecycleScope.launchUiNow {
                    updateCompanyId()

                    if (companyId != null) {
                        arguments?.putLong("argCompanyId", companyId!!)
                        // resetSelectedPage is true only when no pages exist yet.
                        notifyDataSetChanged(true, count == 0)
                    } else
                        refreshFromNetwork(false, false)
                }
            }
            return
        }

        val useMoreFormatSections = isDorderioFormats

        // No cached formats for the key: first make sure the versioned endpoint for the domain's
        // campaigns path is known, then read the formats on the IO dispatcher. An empty result
        // means a network refresh; otherwise the pages are rebuilt.
        if (if (useMoreFormatSections) !formatsRepository.hasDorderioFormats() else !formatsRepository.hasFormats(companyIdOrDefault)) {
            lifecycleScope.launchUiNow {
                companyDomain?.let { domain ->
                    if (!Dorderio.versionedEndpointsRepository.hasEndpoint(String.format("brand/companies/%s/campaigns?consume", domain)))
                        Dorderio.versionedEndpointsRepository.update(companyIdOrDefault)
                }

                val cachedFormats = withContext(dispatcherIO()) {
                    if (useMoreFormatSections) formatsRepository.dorderioFormats()
                    else formatsRepository.formatsFor(companyIdOrDefault)
                }

                if (cachedFormats.isEmpty())
                    refreshFromNetwork(false, false)
                else
                    notifyDataSetChanged(true, count == 0)
            }
            return
        }

        if ((if (useMoreFormatSections) formatsRepository.dorderioFormats()
            else formatsRepository.formatsFor(companyIdOrDefault)).isNotEmpty()) {
            // With a collection section, cached pages are skipped when formats for its company are
            // cached; without one, they are skipped when an explicit company id has nothing
            // cached.
            val skipCachedPages = if (companyFormat != null)
                formatsRepository.hasFormats(companyFormat.companyId?.toString() ?: companyIdOrDefault)
            else
                companyId?.let { !formatsRepository.hasFormats(it.toString()) } == true

            // Cached path: the pages are built now. A network refresh still follows when
            // needsRefresh says so, when the cache has expired, when a signed-in user's paper unit
            // is unknown, or when any cached format is outdated; those later refreshes are
            // voluntary, so the loaded pages stay.
            if (!skipCachedPages) {
                val wasEmpty = pages.isEmpty()
                loadFormats()
                val companyKey = if (useMoreFormatSections) "dorderio" else companyIdOrDefault

                if (needsRefresh())
                    refreshFromNetwork(false, false)
                else if ((useMoreFormatSections || !formatsRepository.isExpired(companyKey)) &&
                    (!isSignedIn() || userPrefs().contains("paper_measure_unit") || Cache.paperUnit != null)) {
                    if (formatsRepository.formatsFor(companyKey).none { it.outdated }) {
                        // A fresh cache but no company data: fetch it, then refresh the items of
                        // ready page fragments, including Recycler pages nested one Pager deep.
                        if (Cache.companyData == null && !offlineMode()) {
                            activity?.fetchCompanyData { list ->
                                if (!list.isNullOrEmpty()) {
                                    (0 until count).map { pageFragments[it] }
                                        .filter { it != null && it.isReady() && it.isAlive() }
                                        .forEach { fragment ->
                                            val recycler = fragment as? Recycler<*>

                                            if (recycler != null) {
                                                recycler.refreshItems()
                                                return@forEach
                                            }

                                            val nestedPager = fragment as? Pager

                                            if (nestedPager != null) {
                                                (0 until nestedPager.count).map { nestedPager.fragments[it] }
                                                    .filter { it != null && it.isReady() && it.isAlive() }
                                                    .forEach { (it as? Recycler<*>)?.refreshItems() }
                                            }
                                        }
                                }

                                // A first build from the cache, with no pages before, also starts
                                // a background refresh keyed by the company key plus the cache
                                // suffix.
                                if (wasEmpty)
                                    formatsRepository.refreshInBackground(
                                        lifecycleScope,
                                        companyKey + Cache.keySuffix(),
                                        companyDomain
                                    )
                            }
                        } else if (wasEmpty) {
                            formatsRepository.refreshInBackground(
                                lifecycleScope,
                                companyKey + Cache.keySuffix(),
                                companyDomain
                            )
                        }
                    } else
                        refreshFromNetwork(true, false)
                } else
                    refreshFromNetwork(true, false)

                // Runs after every branch of the cached path, so a result with no pages is handled
                // here.
                checkEmptyPager()

                // When no format settings are cached for a signed-in, non-guest, non-white-label
                // user, campaigns are fetched in the background.
                if (isSignedIn() && !isGuestAccount() && Cache.formatSettings.isEmpty() && !isWhiteLabel) {
                    lifecycleScope.launch {
                        formatsRepository.fetchCampaigns(companyIdOrDefault)
                    }
                }
                return
            }
        }

        // Fallback when the cached formats are empty: load locally only if no refresh is needed,
        // and in that case make the network refresh voluntary so the loaded pages stay.
        val needsRefresh = needsRefresh()

        if (!needsRefresh)
            loadFormats()

        refreshFromNetwork(!needsRefresh, false)
    }

    /**
     * Returns the white-label section whose collection matches templateCollection's name, ignoring
     * case, and takes over its company id and domain. Returns null outside white label and for no
     * collection, ALL or the business view.
     */
    fun findSelectedCollectionFormat(): FormatSection? {
        if (templateCollection == null || templateCollection == TemplateCollection.ALL ||
            isBusinessCollection || !isWhiteLabel)
            return null

        return formatsRepository.formatsFor(companyIdOrDefault).find {
            it.collection?.equals(templateCollection!!.name, ignoreCase = true) == true
        }?.also {
            companyId = it.companyId
            companyDomain = it.getDomain()
        }
    }

    /**
     * Rebuilds formatList from one of four sources, filters it by collection, role and micro app,
     * and puts an All section first when allowed. filterPager then makes the pages. A formatToOpen
     * that no page claimed is then handed to another screen.
     */
    fun loadFormats() {
        setProgressVisibility(View.GONE)
        refreshView.visibility = View.GONE
        visibleFormats.clear()
        formatList.clear()
        val collection = templateCollection

        var formats: Collection<FormatSection> = when {
            // All-companies view: one placeholder section per cached category, carrying only the
            // alias as domain and the title as name.
            isAllCompanies -> Cache.categories?.map { category ->
                FormatSection().apply {
                    companyDomain = category.alias
                    name = category.title ?: ""
                }
            } ?: emptyList()
            // Business view: the sub-industries of the industry whose subdomain is companyDomain;
            // the !! operators require every sub-industry to have a subdomain and an id.
            isBusinessCollection -> Cache.industries?.find { it.subDomain == companyDomain }?.subIndustries?.map { industry ->
                FormatSection().apply {
                    companyDomain = industry.subDomain!!
                    companyId = industry.id!!
                    name = industry.defaultName ?: ""
                }
            }?.toList() ?: emptyList()
            isDorderioFormats -> formatsRepository.dorderioFormats()
            // The user's own formats are kept apart from the stored sections (FormatsRepository drops their section
            // on reading), so their section is made from customFormats() where the sections lack it.
            else -> formatsRepository.formatsFor(companyIdOrDefault).let { sections ->
                val custom = customFormats()
                // e.g. two custom formats and no CUSTOM_FORMATS_KEY section put the custom section
                // first, then the stored ones; a stored custom section is used as it is.
                if (custom.isEmpty() || sections.any { it.key == FormatSection.CUSTOM_FORMATS_KEY }) sections
                else listOf(customFormatsCollection(custom)) + sections
            }
        }

        val formatKeys = collection?.formatKeys

        // A collection with fixed format keys keeps the sections that have one of those keys or
        // contain a format with one. Otherwise the printable, social or automated flags filter,
        // but only when inspiration is off or already unlocked.
        if (formatKeys != null) {
            formats = formats.asSequence().filter { section ->
                formatKeys.contains(section.key) || section.formats.asSequence().any { formatKeys.contains(it.key) }
            }.toList()
        } else if (collection == null || !inspirationEnabled() || inspirationUnlocked()) {
            if (collection != null) {
                when (collection) {
                    TemplateCollection.PRINTABLES -> formats = formats.filter { it.printable }
                    TemplateCollection.SOCIAL_MEDIA -> formats = formats.filter { it.socialMedia }
                    TemplateCollection.AUTOMATED -> formats = formats.filter { it.automated }
                    else -> {}
                }
            } else if (!showAll && isLimitedUser()) {
                // Without a collection, limited users without showAll lose automated sections
                // unless they are business formats.
                formats = formats.filter { !it.automated || it.businessFormat }
            }
        }

        val sortedFormats = formats.toMutableList()

        // e.g. [A, B*, C, D*], with * marking automated, becomes [B*, D*, A, C]; both groups keep
        // their relative order.
        if (!showAll && currentMicroApp() == MicroApp.COLL) {
            // Automated collections come first
            val automated = sortedFormats.filter { it.automated }
            sortedFormats.removeAll(automated)
            sortedFormats.addAll(0, automated)
        }

        var list: List<FormatSection> = sortedFormats

        // Team members who cannot customize, or who are limited, see only business formats; other
        // limited users lose only the collage collection.
        if (isTeamMember() && !showAll && (!canCustomizeFormats() || isLimitedUser()))
            list = list.filter { it.businessFormat }
        else if (isLimitedUser())
            list = list.filter { it.key != "COLLAGE_COLLECTION" }

        formatList.addAll(list)

        if (shouldShowAllOption) {
            // The All section goes to index 0 of formatList, so it becomes the first format page
            // after the header tabs.
            formatList.add(0, FormatSection().apply {
                key = "ALL"
                name = string(
                    if (isAllCompanies) R.string.all_types
                    else if (isBusinessCollection) R.string.generic
                    else R.string.all
                )
            })
        }

        // With the tabs hidden, a flat toolbar has its shadow turned on.
        if (hideTabs()) {
            if (toolbarActivity()?.isToolbarFlat() == true)
                toolbarActivity()?.setToolbarShadow(true)
        }

        filterPager()

        // In the create flow, a format no page claimed is sent on. Team members without showAll go
        // to the MORE drawer item, with the format and template id in the activity intent.
        // Non-members using campaigns open the current company with it. Anyone else gets an error
        // toast. In every case the format is then cleared.
        if (formatToOpen != null && pendingOpenIndex < 0) {
            if (pickTemplateFlow == PickTemplateFlow.CREATE) {
                if (isTeamMember() && !showAll) {
                    activity?.intent?.putExtra("argFormatToOpen", formatToOpen!!)

                    if (arguments?.containsKey("argTemplateId") == true)
                        activity?.intent?.putExtra("argTemplateId", requireArguments().getLong("argTemplateId"))

                    EventBus.getDefault().post(DrawerItem.MORE)
                } else if (!isTeamMember() && usesCampaigns()) {
                    activity?.let {
                        it.openCompany(
                            currentCompanyId(),
                            "argFormatToOpen" to formatToOpen!!,
                            "argTemplateId" to arguments?.getLong("argTemplateId")
                        )
                    }
                } else
                    toast(R.string.could_not_open_format)
            }

            formatToOpen = null
        }
    }

    /**
     * Turns formatList into pages and visibleFormats. It chooses the sections to show, picks the
     * page to select from formatToOpen, a query match, the saved last tab or a default, adds the
     * header and trailing tabs, and may open a picker for a restricted template.
     */
    fun filterPager(query: String = searchQuery) {
        // formatToOpen can be a numeric id or a key; anything that does not parse as a number is
        // matched by key.
        val formatIdToOpen = try {
            formatToOpen?.toLong()
        } catch (e: NumberFormatException) {
            null
        }
        var layoutFormatToOpen: LayoutFormat? = null

        // An exact, case-insensitive name match; the ALL section never matches.
        fun matchesName(section: FormatSection, query: String): Boolean =
            section.key != "ALL" && section.name.equals(query, ignoreCase = true)

        // A match that is a LayoutFormat is also kept in layoutFormatToOpen, which is later passed
        // to the restricted template picker.
        fun isFormatToOpen(section: FormatSection): Boolean {
            if (if (formatIdToOpen != null) section.id == formatIdToOpen else section.key == formatToOpen) {
                if (section is LayoutFormat)
                    layoutFormatToOpen = section
                return true
            }
            return false
        }

        // With a company id, a section matches by key or by a slug of its name: lowercased, spaces
        // to hyphens, then & to "and", e.g. "Food & Drink" becomes "food-&-drink" and then
        // "food-and-drink".
        fun containsFormatToOpen(section: FormatSection): Boolean {
            if (companyId != null)
                return section.key == formatToOpen ||
                        section.name?.toLower()?.replace(' ', '-')?.replace("&", "and") == formatToOpen

            if (formatToOpen == "PRINTABLE_FORMATS")
                return section.key == "PRINTABLE_FORMATS"

            if (formatToOpen == null)
                return false

            return section is LayoutFormat && isFormatToOpen(section) || section.formats.any { isFormatToOpen(it) }
        }

        // Sections whose name exactly matches the query come first. When none does, every enabled
        // section with an eligible format is shown instead, with the ALL section only for an empty
        // query.
        var categories: List<FormatSection> = formatList.asSequence().filter { section ->
            matchesName(section, query) || section.formats.asSequence().any { matchesName(it, query) }
        }.toList()

        if (categories.isEmpty()) {
            val enabledCategories = formatList.filter { section ->
                if (section.key == "ALL")
                    query.isEmpty()
                else if (!section.enabled)
                    false
                else if (section.formats.isEmpty())
                    // An enabled section with no formats counts as shown.
                    true
                else {
                    // Outside printables, the user's own formats (which start blank designs) and
                    // campaign mode, a format also needs a template category to be shown.
                    val isEnabled: (LayoutFormat) -> Boolean =
                        if (section.key != "PRINTABLE_FORMATS" && section.key != FormatSection.CUSTOM_FORMATS_KEY && !usesCampaigns()) { format ->
                            format.enabled && format.templateCategory != null
                        } else { format ->
                            format.enabled
                        }
                    section.formats.asSequence().any(isEnabled)
                }
            }
            categories = enabledCategories
        }

        // A query naming a format outside printables becomes formatToOpen, so its section is
        // selected below; the printables label itself is left out.
        if (query.isNotEmpty() && query != string(R.string.printables) && formatToOpen == null) {
            for (section in categories) {
                if (section.key != "PRINTABLE_FORMATS") {
                    val match = section.formats.asSequence().firstOrNull { matchesName(it, query) }

                    if (match != null) {
                        formatToOpen = match.key
                        break
                    }
                }
            }
        }

        // If no filtered section holds the format to open, all of formatList is shown so it can
        // still be found.
        val sectionsToShow = if (formatToOpen != null && !categories.any { containsFormatToOpen(it) })
            formatList
        else
            categories

        val businessCollection = isBusinessCollection
        var selectedIndex = -1

        sectionsToShow.forEachIndexed { i, section ->
            visibleFormats.add(section)

            // Picks the page type. ALL, the business view and company placeholders (id 0 with a
            // company) use ALL_TEMPLATES, and plain sections use FORMATS. A LayoutFormat uses
            // TEMPLATES when allowed for the user and backed by campaigns or a template category,
            // else GRID_TEMPLATES.
            val screen = if (!businessCollection && section.key != "ALL" && (section.id != 0L || section.companyId == null)) {
                if (section !is LayoutFormat)
                    Screen.FORMATS
                else if ((showAll || !isLimitedUser() || FormatRestrictions.allowedFormats()?.contains(section.key) != false) &&
                    (usesCampaigns() || section.id != 0L && section.templateCategory != null))
                    Screen.TEMPLATES
                else
                    Screen.GRID_TEMPLATES
            } else
                Screen.ALL_TEMPLATES

            // The postcards micro app shows the greeting cards tab under its own name unless
            // showAll is set.
            val title = if (!showAll && section.key == "greeting_cards" && currentMicroApp() == MicroApp.PSTC)
                string(R.string.app_postcards)
            else
                section.name

            add(
                screen,
                title,
                testKey = when (section.key) {
                    "ALL" -> create.button.all.key
                    "CUSTOM_FORMATS" -> create.button.custom.key
                    else -> create.button.key(section.key)
                }
            )

            // Records which section holds the format to open; onPageFragmentBound passes it to
            // that page and clears it.
            if (containsFormatToOpen(section)) {
                pendingOpenIndex = i
                selectedIndex = i
            }
        }

        // A second pass looks for a top-level formatList entry that is itself the format to open;
        // the index here is its position in formatList.
        if (formatToOpen != null && pendingOpenIndex < 0) {
            formatList.forEachIndexed { i, section ->
                if (isFormatToOpen(section)) {
                    pendingOpenIndex = i
                    selectedIndex = i
                }
            }
        }

        // An explicit selection, by format to open or by query match, skips the saved-tab logic
        // below.
        var selectionRequested = formatToOpen != null

        if (query.isNotEmpty() && formatToOpen == null) {
            val index = categories.indexOfFirst {
                matchesName(it, query) && !(it.key == "PRINTABLE_FORMATS" && query != string(R.string.printables))
            }

            if (index > -1) {
                selectedIndex = index
                selectionRequested = true
            }
        }

        // Header and trailing tabs are added only when at least one format page exists.
        if (count > 0) {
            // The same condition as the first term of headerCount, and the personalized condition
            // below matches its second term, so headerCount stays equal to the tabs inserted at
            // the front.
            val showSettingsTab = !isWhiteLabel &&
                    (!isViewOnlyUser() && !isTeamMember() || !showAll && canCustomizeFormats() && !isLimitedUser())

            if (showSettingsTab)
                // Index 0 puts the settings icon first, and the personalized tab goes right after
                // it.
                add(Screen.BLANK, iconId = R.drawable.ic_filter_24dp, testKey = create.button.settings.key, index = 0)

            if (hasPersonalizedTemplates() && !showAll)
                add(
                    Screen.PLACEHOLDERS,
                    "Personalized",
                    testKey = create.button.personalized.key,
                    index = if (showSettingsTab) 1 else 0
                )

            if (!usesCampaigns() && showSettingsTab && !isCompanyAdmin()) {
                if (templateCollection?.formatKeys == null && templateCollection != TemplateCollection.AUTOMATED)
                    // This trailing tab has no index, so it is appended after the last format.
                    // notifyDataSetChanged relies on that when it keeps this tab out of swipe range.
                    add(Screen.BLANK, R.string.add_your_own_format, testKey = create.button.addYourOwnFormat.key)
            }

            val page: Int

            // Without a restored state or an explicit selection: the last tab saved for this
            // screen, showAll and collection. Otherwise a default, the first social section for
            // social media or else the first plain section, unless the current selection is a
            // later valid page and there is no query.
            if (!isRestored && !selectionRequested) {
                // The key joins the screen, showAll and the collection, the same key
                // onPageSelected writes.
                val lastTab = userPrefs().getString(
                    "prefsKeyLastTabFor_$screen$showAll${templateCollection ?: ""}",
                    null
                )
                var index = if (lastTab != null) visibleFormats.indexOfFirst { it.key == lastTab } else -1

                if (index <= -1) {
                    index = if (!hasPendingSelection) {
                        val defaultIndex = max(0, visibleFormats.indexOfFirst {
                            if (templateCollection == TemplateCollection.SOCIAL_MEDIA)
                                it.key.contains("social")
                            else
                                it !is LayoutFormat && (!showAll || !isTeamMember() || !it.businessFormat)
                        })
                        val current = selectedPage - headerCount

                        if (query.isEmpty() && defaultIndex < current && current < count) current else defaultIndex
                    } else
                        selectedIndex
                }

                // If nothing was found and printables come first, the second section is chosen.
                if (index < 0 && formatList.firstOrNull()?.key == "PRINTABLE_FORMATS")
                    index = 1

                page = index
            } else
                page = selectedIndex

            // -1 leaves the previous currentPage in place.
            if (page > -1)
                currentPage = page
        }

        // The restricted template argument is parsed only on a fresh start. A JsonSyntaxException
        // that mentions a duplicate key is retried by parsing into a JsonObject and back; any
        // other failure is logged and nothing opens.
        if (!isRestored && args().containsKey("argRestrictedTemplate")) {
            val json = args().getString("argRestrictedTemplate")
            var restrictedTemplate: RestrictedTemplate? = null

            if (json != null) {
                val type = object : TypeToken<RestrictedTemplate>() {}.type
                val result: Result<RestrictedTemplate?> = try {
                    Result.success(gson.fromJson<RestrictedTemplate>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val error = result.exceptionOrNull()

                if (error == null)
                    restrictedTemplate = result.getOrNull()
                else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                    logWarn("Duplicate JSON key, falling back to remove duplicates and retry", error)

                    val retry: Result<RestrictedTemplate?> = try {
                        Result.success(
                            gson.fromJson(json, object : TypeToken<JsonObject>() {})?.let {
                                gson.fromJson<RestrictedTemplate>(it.toJson(), type)
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }
                    val retryError = retry.exceptionOrNull()

                    if (retryError == null)
                        restrictedTemplate = retry.getOrNull()
                    else
                        logException(Exception("Extra $type cannot be deserialized from $json", retryError))
                } else
                    logException(Exception("Extra $type cannot be deserialized from $json", error))
            }

            // After 500 ms the picker opens for campaign users or for templates with more than one
            // variant. It carries this fragment's arguments, the set flag and the format found to
            // open, and is started from the activity with request code 9200.
            if (restrictedTemplate != null && (usesCampaigns() || restrictedTemplate.variants.size > 1)) {
                runAfter(500L) {
                    val activity = activity ?: return@runAfter
                    val intent = intentFor<PickTemplateActivity>()
                        ?.putExtras(args())
                        ?.putExtra("argShowSet", true)
                        ?.putExtra("argLayoutFormat", layoutFormatToOpen?.toJson())
                        ?: return@runAfter
                    activity.startActivityForResult(intent, 9200)
                }
            }
        }
    }

    /**
     * When no pages were made: first retry without the search query. If sections exist but all
     * were disabled, re-enable them and rebuild. Otherwise show the refresh button plus either a
     * no-campaigns alert or the support screen.
     */
    fun checkEmptyPager() {
        if (count == 0) {
            if (searchQuery.isNotEmpty())
                filterPager("")
            else if (formatList.isNotEmpty()) {
                // Every format was hidden in the settings, so show them all again
                toast(R.string.format_settings_override)

                // This overrides the saved format settings in memory only, so the next rebuildPages
                // can show something.
                for (section in formatList) {
                    section.enabled = true

                    for (format in section.formats)
                        format.enabled = true
                }

                rebuildPages()
            } else {
                refreshView.visibility = View.VISIBLE

                if (usesCampaigns()) {
                    alertCompat(
                        if (hasPermission("campaigns_manage") && !hasActiveCompany())
                            string(R.string.there_are_no_campaigns_live_yet_you_can_create_campaigns_with_your_own_templates_etc)
                        else
                            formatString(
                                R.string.there_are_no_campaigns_available_yet_s_is_working_on_getting_their_templates_ready_etc,
                                (if (hasActiveCompany()) activeCompany() else userCompany()).name
                            )
                    ) {
                        okButton { }
                    }.showSafe()
                } else
                    activity?.openSupport("no_format_categories")
            }
        }
    }

    /**
     * Fills the arguments of each format page from its section. Header tabs are skipped, and
     * position minus headerCount indexes visibleFormats. Section pages get their key and, once,
     * the pending format to open; template pages get the whole section as JSON.
     */
    override fun onPageFragmentBound(position: Int, page: ScreenPage, pageFragment: ScreenFragment) {
        if (page != Screen.BLANK && page != Screen.PLACEHOLDERS) {
            val index = position - headerCount
            val section = visibleFormats[index]

            pageFragment.withArguments(
                "argPickTemplateFlowType" to pickTemplateFlow,
                "argShowAll" to showAll,
                "search_query" to searchQuery
            )

            templateCollection?.let { pageFragment.args().putInt("argTemplatesCollection", it.ordinal) }
            restrictions?.let { pageFragment.args().putString("argRestrictions", it.toString()) }

            if (page != Screen.TEMPLATES && page != Screen.GRID_TEMPLATES) {
                pageFragment.setKey(section.key)

                if (index == pendingOpenIndex) {
                    pageFragment.args().putString("argFormatToOpen", formatToOpen!!)

                    if (arguments?.containsKey("argTemplateId") == true)
                        pageFragment.args().putLong("argTemplateId", requireArguments().getLong("argTemplateId"))

                    formatToOpen = null
                    pendingOpenIndex = -1
                }
            } else
                pageFragment.args().putJson("argLayoutFormat", section)

            // A project being edited is passed on with this screen's page index and its editor
            // page.
            if (project != null) {
                pageFragment.args().putString("argProject", project!!.toJsonString())
                pageFragment.setPageIndex(pageIndex())
                pageFragment.args().putInt("argEditorCurrentPage", args().getInt("argEditorCurrentPage"))
            }

            // The section's company id wins over the screen's, and the section's domain over the
            // screen's domain.
            if (section.companyId != null || companyId != null) {
                pageFragment.args().putLong("argCompanyId", section.companyId ?: companyId!!)
                pageFragment.args().putString("argCompanyDomain", section.getDomain() ?: companyDomain)
            }
        }
    }

    /**
     * previousPage is read before super.onPageSelected updates selectedPage; the code below
     * depends on the old value.
     */
    override fun onPageSelected(position: Int) {
        val previousPage = selectedPage
        val section = visibleFormats.getOrNull(position - headerCount)

        if (position != selectedPage) {
            Analytics.track(
                "Switched campaign tab",
                mapOf("tab" to (section?.key ?: pages[position].name.toLower()))
            )
        }

        // Moving back exactly one page while on top, other than by swipe, resets that Formats page
        // to its first sub-tab.
        if (position == previousPage - 1 && isOnTop()) {
            val limitedPager = pager as? LimitedViewPager

            if (limitedPager != null && !limitedPager.lastSelectionFromSwipe)
                (pageFragments[position] as? Formats)?.setCurrentPage(0)
        }

        super.onPageSelected(position)

        // Saves the section key as the last tab, which filterPager reads back; header tabs have no
        // section and are not saved.
        if (previousPage != position && section != null)
            userPrefs().put("prefsKeyLastTabFor_$screen$showAll${templateCollection ?: ""}", section.key)

        updateAutomationAction()
    }

    /**
     * EventBus calls this on the main thread for each posted Event; commands not listed here go to
     * the activity's handleEvent.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                // Rebuilds only when the event is flagged and the activity is in the foreground.
                if (event.flag == true && toolbarActivity()?.isInForeground == true)
                    notifyDataSetChanged(true)
            }
            "cmdFabPressed" -> {
                if (event.number == 0 && visibleToUser && isOnTop() && showsDesktopFab())
                    intentFor<DesktopFeaturesActivity>("argReason" to "Add template")?.let { startActivity(it) }
            }
            "cmdStartTemplateAutomationActivity" -> {
                if (event.flag == true && visibleToUser && isOnTop()) {
                    // The automation start checks these in order. A section that needs premium,
                    // without automation rights, shows the upgrade. showAll with a free section or
                    // an admin opens MoreAppsActivity at App.FLUER's ordinal. A signed-in user
                    // opens TemplateAutomationActivity. Anyone else is asked to sign in.
                    val section = event.text?.let { key -> formatList.find { it.key == key } }

                    if (section?.automated == true) {
                        if (!showAll && section.requiresPremium && !canAutomateCollections()) {
                            activity.showUpgrade("Automate collection", fromFeature = true)
                            return
                        }

                        if (showAll && (!section.requiresPremium || isCompanyAdmin())) {
                            intentFor<MoreAppsActivity>("index" to App.FLUER.ordinal)?.let { startActivity(it) }
                            return
                        }

                        if (isSignedIn()) {
                            intentFor<TemplateAutomationActivity>(
                                "argCampaignId" to section.id,
                                "argCompanyId" to (section.companyId ?: 0L),
                                "text" to section.name
                            )?.let { startActivity(it) }
                            return
                        }

                        promptSignIn()
                    }
                }
            }
            "cmdExecuteAction" -> {
                // The digital card flow opens card onboarding and switches the drawer to digital
                // cards 300 ms later.
                if (visibleToUser && isOnTop() && (event.data as? CreateFlow) == CreateFlow.DIGITAL_CARD) {
                    Analytics.track("Add Digital Card Flow Triggered", mapOf("from" to "create page"))
                    intentFor<CardOnboardingActivity>()?.let { startActivity(it) }
                    runAfter(300L) { EventBus.getDefault().post(DrawerItem.DIGITAL_CARDS) }
                }
                // A part picked in the video part options shown for the banner carousel's video editor banner, answered as
                // Home answers it: a picker for a video or photo, or a blank project opened in the video editor
                if (event.count == hashCode()) when (event.data) {
                    // event.count equal to hashCode() ties the answer to the options dialog this
                    // fragment opened with withRequestId(hashCode()); the same hash travels as
                    // "item" to the pickers.
                    VideoPart.Type.VIDEO -> openActivity<VideoPickerActivity>("argMediaPickingFlow" to "VIDEO", "argDisableOnlineOptions" to true, "argOfferSeparateGifOption" to true, "item" to hashCode().toString())
                    VideoPart.Type.IMAGE -> openActivity<PhotoPickerActivity>("argMediaPickingFlow" to "IMAGE_FOR_VIDEO", "argOfferSeparateGifOption" to true, "item" to hashCode().toString())
                    VideoPart.Type.BLANK -> VideoProject.createBlank(activity ?: return) { project ->
                        editorIntent("argProjectId" to project.id)?.let { intent -> activity?.run { EventBus.getDefault().post(DrawerItem.projectsItem()); startActivity(intent) } }
                    }
                }
            }
            "cmdStartVideoEdit" -> toolbarActivity()?.showDialog(DialogScreen.VIDEO_PART_OPTIONS.create().withRequestId(hashCode().toLong()))
            "cmdMediaSelected" -> {
                // The picked video or photo goes to the user's projects, which make its video project, as from Home
                if (event.pickingFlow in arrayOf(MediaPickingFlow.VIDEO, MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    // Clearing text means that when the event is reposted after 1 second, this
                    // fragment's check no longer matches and it does not handle the event again.
                    event.text = null
                    EventBus.getDefault().post(DrawerItem.projectsItem())
                    event.postDelayed(1_000)
                }
            }
            "cmdNotifyFormatsChanged" -> {
                // An event that carries extra is handled only when flagged; flagged events also
                // show the success snackbar.
                if (event.extra != null && event.flag != true)
                    return

                notifyDataSetChanged(true)

                if (event.flag == true)
                    showSnackbar(
                        R.string.all_materials_have_been_created,
                        -2,
                        color(R.color.green),
                        R.string.got_it
                    )

                // notifyPagesChanged is queued on the UI thread, so it runs after the rebuild
                // above.
                postUi { notifyPagesChanged() }
            }
            "cmdAutomationSuccess" -> {
                val status = event.data as? AutomationStatus ?: return

                if (status.companyId != null && status.campaignId != null) {
                    // A success clears the section's automating flag; a flag of false, not null,
                    // also reloads the pages.
                    formatList.find { it.id == status.campaignId }?.automating = false

                    if (event.flag == false)
                        reloadPages(true)
                }
            }
            "cmdAutomationProgress" -> {
                val status = event.data as? AutomationStatus ?: return

                // Progress is tracked only for this screen's company, or the user's company when
                // none is set.
                if (status.companyId == (companyId ?: userCompanyIdValue()) && status.campaignId != null)
                    formatList.find { it.id == status.campaignId }?.automationProgress = event.number
            }
            else -> toolbarActivity()?.handleEvent(event)
        }
    }

    fun onEventMainThread(item: NavigationItem) {
        // Selecting the CREATE drawer item again returns to the current format page.
        if (item == DrawerItem.CREATE)
            setCurrentPage(pageToSelect())
    }

    /**
     * Opens a full template search in place of this screen when allowed, by the same rule as
     * canSearchAll; returns false otherwise so the caller handles the query.
     */
    fun onSearchSubmit(query: String): Boolean {
        if (query.isNotEmpty() && (!isTeamMember() || showAll || isCompanyAdmin())) {
            toolbarActivity()?.let { activity ->
                val fragment = Screen.TEMPLATES.create()
                fragment.withArguments(
                    "search_query" to query,
                    "argShowAll" to showAll,
                    "argCompanyId" to (companyId ?: 0L),
                    "argProject" to project?.toJsonString(),
                    "argEditorCurrentPage" to (arguments?.getInt("argEditorCurrentPage") ?: 0),
                    "index" to pageIndex(),
                    "argPickTemplateFlowType" to pickTemplateFlow
                )
                activity.replaceScreen(fragment, R.id.container, Transition.OPEN, true, true)
            }
            return true
        }

        return false
    }

    override fun layoutId(): Int = R.layout.fragment_create

    /**
     * An empty query moves off the header tabs after 10 ms. A non-empty one first reloads when a
     * refresh is due, no automation has run and a refresh was tried before. Both then search the
     * pager.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (query.isEmpty()) {
            runAfter(10L) {
                val firstFormatPage = headerCount

                if (selectedPage < firstFormatPage)
                    setCurrentPage(firstFormatPage)
            }
        } else if (!automationRun && needsRefresh() && refreshAttempts() != 0)
            reloadPages(false)

        searchPager(query, true)
        return true
    }

    override fun onBackStackChanged() {
        super<HiltCreateBaseFragment>.onBackStackChanged()
        super<SearchableTemplates>.onBackStackChanged()
    }

    /**
     * Voluntary: hide progress; if the data changed, rebuild and then check for empty pages, and
     * if not, show the refresh button when nothing is loaded. An automatic success rebuilds once
     * company data arrives, and a failure shows the refresh button. After a success where print
     * applies, the sizes are fetched again and the pages rebuilt if they changed.
     */
    internal suspend fun onRefreshed(voluntary: Boolean, changed: Boolean, success: Boolean) {
        // This local function shadows the file's extension of the same name and is the one called
        // below; it maps the current sizes to strings on the IO dispatcher.
        suspend fun getPrintSizesStructure(): List<String>? = runInContext(dispatcherIO()) {
            sizeRepository.sizes.map { it.toString() }
        }

        if (voluntary) {
            setProgressVisibility(View.GONE)

            if (changed) {
                notifyDataSetChanged(true, count == 0)

                if (success) {
                    delay(1L)
                    checkEmptyPager()
                }
            } else {
                if (formatList.isEmpty()) {
                    refreshView.visibility = View.VISIBLE

                    if (usesCampaigns())
                        checkEmptyPager()
                    else
                        activity?.openSupport("no_format_categories")
                }

                notifyPagesChanged()
            }
        } else if (success) {
            activity?.fetchCompanyData {
                setProgressVisibility(View.GONE)
                notifyDataSetChanged(true, count == 0)
            }
        } else {
            setProgressVisibility(View.GONE)
            refreshView.visibility = View.VISIBLE
        }

        if (!success || !supportsPrint())
            return

        if (!showAll) {
            val app = currentMicroApp()

            if (app != null && app.hidesPrint())
                return
        }

        // A snapshot taken before fetchSizes is compared with the list after it; e.g. one new size
        // makes the lists differ and causes a single rebuild.
        val currentPrintSizesStructure = getPrintSizesStructure()

        if (!sizeRepository.fetchSizes().success || currentPrintSizesStructure == null)
            return

        if (currentPrintSizesStructure != getPrintSizesStructure())
            notifyDataSetChanged(true, count == 0)
    }

    /**
     * Resolves companyId from companyDomain on the IO dispatcher. A plain domain, without a path
     * and outside the business collection, is looked up among the stored sections. A business or
     * "parent/sub" domain goes through the cached industries, e.g. "retail/shoes" takes
     * sub-industry shoes of top-level industry retail. companyId is overwritten, with null when
     * nothing matches.
     */
    private suspend fun updateCompanyId() {
        withContext(dispatcherIO()) {
            val parentDomain = companyDomain?.substringBefore('/')
            val subDomain = companyDomain?.substringAfter('/', "").nullIfEmpty()
            var id: Long? = null

            if ((parentDomain == null || templateCollection != TemplateCollection.BUSINESS) && subDomain == null) {
                id = formatsRepository.getSections().find {
                    it.getDomain() == companyDomain && it.companyId != null
                }?.companyId
            } else {
                Cache.industries?.find { it.parentDomain == null && it.subDomain == parentDomain }?.let { industry ->
                    val match = if (subDomain != null)
                        industry.subIndustries?.find { it.subDomain == subDomain }
                    else
                        industry

                    if (match != null)
                        id = match.id
                }
            }

            companyId = id
        }

        // On success the domain is cut before its last '/', so "retail/shoes" becomes "retail".
        // Both values are written back to the arguments, and the title is updated when the screen
        // is visible.
        if (companyId != null) {
            companyDomain = companyDomain?.substringBeforeLast('/')
            arguments?.putLong("argCompanyId", companyId!!)
            arguments?.putString("argCompanyDomain", companyDomain)

            if (visibleToUser)
                updateTitle()
        }
    }

    companion object {
        /**
         * The id of the extra search suggestion; getSuggestionAction maps it to a plain query
         * submit.
         */
        const val SEARCH_CURRENT_FORMAT = "SEARCH_CURRENT_FORMAT"
    }
}
