/*
 * Shows the formats of one template collection as a row of tabs, where each tab hosts a page
 * fragment for one format. updateFormats resolves the collection for pageKey from the repository
 * cache into selectedCollection and allFormats. rebuildPages and filterPager then turn allFormats
 * into pageFormats and pager tabs, which stay index-aligned, and onPageFragmentBound hands each
 * page its format and this fragment's arguments. refreshFormats fetches campaigns over the
 * network, reruns updateFormats and notifies the pager. Bus events drive automation progress,
 * custom-format additions and refreshes. When nested in a parent pager, it keeps the edge tabs of
 * sibling Formats pagers selected and their Picasso tags resumed, so swiping between collections
 * stays continuous.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.forEach
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.model.DesignStatusMessage as AutomationUpdate
import com.dorderio.app.model.Campaign
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.cacheProject
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppConfig
import com.dorderio.app.utilities.FormatLabel
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.automationEnabled
import com.dorderio.app.utilities.canSeeAllTemplates
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.customFormats
import com.dorderio.app.utilities.customFormatsCampaign
import com.dorderio.app.utilities.filtersPrintables
import com.dorderio.app.utilities.isAccessRestricted
import com.dorderio.app.utilities.isEnterprise
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isMainApp
import com.dorderio.app.utilities.isMicroApp
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.printableFormats
import com.dorderio.app.utilities.printablesCampaign
import com.dorderio.app.utilities.promptTemplateAutomation
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.showPaywall
import com.dorderio.app.utilities.showPremiumPaywall
import com.dorderio.app.utilities.supportsTemplateAutomation
import com.dorderio.app.utilities.test.create
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor as Page
import com.dorderio.core.base.Pager
import com.dorderio.core.base.color
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dp
import com.dorderio.core.base.dpInt
import com.dorderio.core.base.drawable
import com.dorderio.core.base.formatString
import com.dorderio.core.base.postOnUi
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.putValue
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.secondaryColor
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.string
import com.dorderio.core.base.textColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.LazyView
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.args
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.pageKey
import com.dorderio.core.util.picasso
import com.dorderio.core.util.requestCode
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.toEventValue
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.withArgs
import com.dorderio.core.view.LimitedViewPager
import com.google.android.material.tabs.TabLayout
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject

/**
 * Hilt injects both repositories before onCreate runs. Through Searchable, query reads and
 * setQuery writes searchQuery, which filterPager uses by default and every bound page receives.
 */
@AndroidEntryPoint
class Formats : HiltFormatsBaseFragment(), Searchable {

    /**
     * Supplies cached campaign lists (campaigns, allCampaigns, hasCampaigns, hasAllCampaigns) and
     * the network fetch used by refreshFormats.
     */
    @Inject
    lateinit var formatsRepository: FormatsRepository

    /**
     * The collection whose formats are shown. It is null until updateFormats resolves pageKey.
     * refresh may later replace it with the newer cached instance that has the same key.
     */
    var selectedCollection: Campaign? = null

    @Inject
    lateinit var designRepository: DesignRepository

    /**
     * Read from argCompanyId, where 0 becomes null, so companyIdString and the automation checks
     * fall back to the current company.
     */
    private var companyId: Long? = null

    private var companyDomain: String? = null

    /**
     * When present, pages receive it as argProject together with this fragment's requestCode.
     * refreshFormats reloads it first if it needs a reload.
     */
    private var project: Project? = null

    /**
     * Passed unchanged to every bound page as argRestrictedTemplate.
     */
    private var restrictedTemplate: String? = null

    /**
     * Parsed from the argRestrictions JSON string and serialised back for each bound page.
     */
    private var restrictions: JSONObject? = null

    /**
     * Key or numeric id of the tab to open first. filterPager may fill it from the first title
     * match of a query, and onPageFragmentBound clears it once that tab's page is bound.
     */
    private var formatToOpen: String? = null

    /**
     * Together with canSeeAllTemplates, switches every repository lookup to allCampaigns. It also
     * skips the belongsTo filter and is part of the last-tab preference key.
     */
    private var showAll: Boolean = false

    /**
     * Lets this fragment write the collection title and automation progress into the toolbar, and
     * clear them again.
     */
    private var showTitle: Boolean = false

    /**
     * PRINTABLES keeps only printable formats and SOCIAL_MEDIA keeps only digital ones. A null
     * value also lets updateTitle show the generic "select a template" title, and the value is
     * part of the last-tab preference key.
     */
    private var templateCollection: TemplateCollection? = null

    override val screen: Screen
        get() = Screen.FORMATS

    /**
     * Nullable, and every use goes through a safe call, so layouts without this view simply skip
     * the automation button.
     */
    private val automationAction: TextView? by LazyView(this, R.id.bAutomationAction, true)

    /**
     * Index i is the format of pager tab i. It includes the "All" pseudo format at 0 and any
     * preview layouts. rebuildPages clears it before filterPager appends to it.
     */
    val pageFormats = mutableListOf<LayoutFormat>()
    /**
     * The setter stores a copy-on-write copy, so the list held here is never the caller's list.
     * Iterating it on the main thread is not disturbed when updateFormats reassigns it from a
     * background dispatcher.
     */
    private var allFormats: List<LayoutFormat> = listOf()
        set(value) {
            field = CopyOnWriteArrayList(value)
        }

    /**
     * Defaults to CREATE unless argPickTemplateFlowType holds a PickTemplateFlow. It is forwarded
     * to every page.
     */
    private var pickTemplateFlow: PickTemplateFlow = PickTemplateFlow.CREATE

    var searchQuery: String = ""

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    /**
     * When not blank, it overrides the collection title in updateTitle and is forwarded to pages.
     */
    private var homeSectionLabel: String = ""

    /**
     * Precedence is the collection's company, then argCompanyId, then the current company. For
     * example, with no collection and companyId 42 the result is "42".
     */
    private val companyIdString: String
        get() = selectedCollection?.companyId?.toString() ?: companyId?.toString() ?: currentCompanyIdString()

    /**
     * Several callers run this off the main thread, so all UI work is posted with postOnUi.
     * refreshIfEmpty lets a missing or empty collection trigger refreshFormats. refreshFormats and
     * the bus handler pass false so that a refetch does not start another one.
     */
    internal fun updateFormats(refreshIfEmpty: Boolean = true) {
        // Captured before selectedCollection may be replaced, so the check at the end can tell
        // that automation finished during this update.
        val wasAutoCreating = selectedCollection?.automationInProgress == true

        // With no page key, neither selectedCollection nor allFormats changes.
        when (val collectionKey = pageKey) {
            null -> {
            }
            "CUSTOM_FORMATS" -> {
                // Custom formats are wrapped in a synthetic campaign so the rest of the code can
                // treat them like any other collection.
                allFormats = customFormats()
                selectedCollection = customFormatsCampaign(allFormats.toMutableList())
            }
            "PRINTABLE_FORMATS" -> {
                // Printables are drawn from one of three sources. Filtering apps that are not in
                // show-all mode get only printable campaigns; show-all users with permission get
                // every campaign; everyone else gets the company's campaigns.
                allFormats = printableFormats(when {
                    filtersPrintables() && !showAll && (!isMainApp() || isMicroApp()) -> formatsRepository.campaigns(companyIdString).filter { it.printable }
                    showAll && canSeeAllTemplates() -> formatsRepository.allCampaigns()
                    else -> formatsRepository.campaigns(companyIdString)
                }, showAll)
                selectedCollection = printablesCampaign(allFormats.toMutableList())
            }
            else -> {
                val collections = if (showAll && canSeeAllTemplates())
                    formatsRepository.allCampaigns()
                else
                    formatsRepository.campaigns(companyIdString)

                // Campaigns are matched by key. When no campaign has this key and refreshIfEmpty
                // is set, a network refetch is started.
                val collection = collections.find { it.key == collectionKey }

                if (collection != null) {
                    selectedCollection = collection

                    // An empty collection that is neither access-restricted nor being automated
                    // counts as missing data. Enterprise users refetch it, others get a toast. In
                    // every other case the formats, possibly none, are taken into allFormats.
                    if (collection.formats.isEmpty() && !isAccessRestricted() && !collection.automationInProgress) {
                        if (refreshIfEmpty && isEnterprise())
                            postOnUi { refreshFormats() }
                        else
                            postOnUi { toast(R.string.could_not_fetch_templates) }
                    } else {
                        // Show-all and premium collections keep every format. Otherwise only
                        // formats that belongsTo the collection are kept. templateCollection then
                        // narrows the result to printable or digital formats.
                        allFormats = collection.formats.asSequence().let {
                            if (showAll || collection.requiresPremium)
                                it
                            else
                                it.filter { format -> format.belongsTo(collection, false) }
                        }.let {
                            when (templateCollection) {
                                TemplateCollection.PRINTABLES -> it.filter(LayoutFormat::isPrintable)
                                TemplateCollection.SOCIAL_MEDIA -> it.filter(LayoutFormat::isDigital)
                                else -> it
                            }
                        }.toList()
                    }
                } else if (refreshIfEmpty)
                    refreshFormats()
            }
        }

        // The title is touched only when this fragment is not nested in a parent pager.
        if (selectedCollection != null && parentPager == null)
            postOnUi { updateTitle() }

        // Clears the progress subtitle once automation moves from running (before this update) to
        // stopped (after it).
        if (wasAutoCreating && selectedCollection?.automationInProgress == false && showTitle && parentPager == null)
            postOnUi { toolbarActivity?.showSubtitle(null) }
    }

    /**
     * Title precedence is homeSectionLabel, then the collection title when showTitle is set, then
     * a generic title when templateCollection is null; otherwise the title is left alone. The
     * subtitle shows company customization first, then the automation percentage or a generic
     * creating message, and null otherwise.
     */
    private fun updateTitle() {
        val c = selectedCollection

        when {
            homeSectionLabel.isNotBlank() -> {
                activity?.setTitle(homeSectionLabel)
            }
            showTitle && c != null -> {
                activity?.setTitle(c.title)

                toolbarActivity?.showSubtitle(
                    if (currentCompany()?.customizationInProgress == true)
                        string(R.string.getting_ready)
                    else if (c.automationInProgress)
                        c.automationProgress?.let { formatString(R.string.creating_d_percent, it) } ?: string(R.string.creating_new_content)
                    else
                        null
                )
            }
            templateCollection == null -> {
                activity?.setTitle(R.string.select_a_template)
            }
        }

        // Keeps the automation button's label and visibility in step with the current collection.
        if (c != null) {
            automationAction?.let {
                it.text = formatString(R.string.auto_create_s, c.title)
                it.isVisible = c.supportsAutomation
            }
        }
    }

    /**
     * Appends to pageFormats and registers one tab per format, and sets defaultPage to the tab to
     * open. It expects pageFormats to be empty, which rebuildPages ensures.
     */
    private fun filterPager(query: String = searchQuery) {
        var idToOpen: Long? = null
        // A non-numeric formatToOpen leaves idToOpen null, so isFormatToOpen compares keys instead
        // of ids.
        try { idToOpen = formatToOpen?.toLong() } catch (e: NumberFormatException) {}

        fun hasNameMatch(format: LayoutFormat) = fullyMatchesQuery(format, query)

        fun isFormatToOpen(format: LayoutFormat) = if (idToOpen != null) format.id == idToOpen else format.key == formatToOpen

        // The last tab is remembered per screen, showAll and templateCollection. This screen's
        // saved tab is used only when the CREATE screen's saved value names this same collection.
        val wasLastTabFormatId = userPrefs().getString("prefsKeyLastTabFor_${Screen.CREATE}$showAll${templateCollection ?: ""}", null)
        val lastTabFormatId = if (wasLastTabFormatId == selectedCollection?.key)
            userPrefs().getString("prefsKeyLastTabFor_$screen$showAll${templateCollection ?: ""}", null)
        else
            null

        // An empty query, or one equal to the collection title, keeps every format. Any other query
        // keeps only formats whose title equals it, ignoring case.
        var orderedLayoutFormats = if (query.isEmpty() || selectedCollection?.title?.equals(query, true) == true)
            allFormats
        else
            allFormats.asSequence().filter { hasNameMatch(it) }.toList()

        // Nothing matches the query, so fall back to a default set of formats for the collection
        if (orderedLayoutFormats.isEmpty() && MicroApp.CERT.campaignKeys().contains(selectedCollection?.key))
            // For CERT micro app collections, an empty result falls back to the printable formats.
            orderedLayoutFormats = allFormats.filter(LayoutFormat::isPrintable)

        // If the list is still empty, enterprise users get the digital formats. Others get digital
        // formats unless there are none or all of them are in px, in which case they get printable
        // formats.
        if (orderedLayoutFormats.isEmpty()) {
            val eligibleWebFormats = allFormats.filter(LayoutFormat::isDigital)

            orderedLayoutFormats = if (!isEnterprise())
                if (eligibleWebFormats.isEmpty() || eligibleWebFormats.all { it.unit == "px" })
                    allFormats.filter(LayoutFormat::isPrintable)
                else
                    eligibleWebFormats
            else
                eligibleWebFormats
        }

        // With a query and no explicit target, the first title match becomes the tab to open.
        if (query.isNotEmpty() && this.formatToOpen == null) {
            this.formatToOpen = orderedLayoutFormats.firstOrNull { hasNameMatch(it) }?.key
        }

        // If the target is not in the filtered list, every format is shown so that the target tab
        // still exists.
        if (this.formatToOpen != null)
            if (orderedLayoutFormats.none { isFormatToOpen(it) })
                orderedLayoutFormats = allFormats

        var openingPageFound = false

        // defaultPage is read as pageFormats.size before the append, so it equals the index of the
        // tab being added. The remembered last tab applies only when there is no explicit target,
        // no restored state and no pages yet.
        for (format in orderedLayoutFormats) {
            if (isFormatToOpen(format)) {
                arguments?.remove("argFormatToOpen")
                defaultPage = pageFormats.size
                openingPageFound = true
            } else if (this.formatToOpen == null && format.key == lastTabFormatId && !isRestored && !isPagesReady) {
                defaultPage = pageFormats.size
                openingPageFound = true
            }

            pageFormats += format

            // Non-enterprise micro apps outside show-all use the grid for collections not listed
            // in templatesCampaignKeys. Otherwise a format gets TEMPLATES when the user is
            // enterprise or the format has a nonzero id and a designType, and the grid when it
            // does not.
            val screen = if (!isEnterprise() && !showAll && isMicroApp() && selectedCollection?.key != "COLLAGE_COLLECTION") {
                val campaignKeys = AppConfig.templatesCampaignKeys()

                if (campaignKeys != null && selectedCollection?.key !in campaignKeys) {
                    Screen.GRID_TEMPLATES
                } else {
                    if (isEnterprise() || format.id != 0L && format.designType != null) {
                        Screen.TEMPLATES
                    } else {
                        Screen.GRID_TEMPLATES
                    }
                }
            } else {
                if (isEnterprise() || format.id != 0L && format.designType != null) {
                    Screen.TEMPLATES
                } else {
                    Screen.GRID_TEMPLATES
                }
            }

            // Printables use the tab layout that carries a campaign label. Custom formats are
            // tagged by their size, for example "1080x1080px", and other formats by their key.
            add(
                    screen,
                    format.title,
                    layout = if (selectedCollection?.key == "PRINTABLE_FORMATS") R.layout.tab_format_with_campaign else R.layout.tab_format,
                    tag = create.formats.button.key(if (selectedCollection?.key == "CUSTOM_FORMATS") "${format.width}x${format.height}${format.unit}" else format.key)
            )
        }

        // Preview layouts are used only when the collection has no formats of its own. They become
        // BLANK tabs, which onCreateView turns into paywall triggers for restricted users.
        val campaignPreview = if (allFormats.isEmpty()) selectedCollection?.preview else null

        campaignPreview?.formats?.let { layouts ->
            pageFormats += layouts

            for (layout in layouts) {
                add(Screen.BLANK, layout.title, layout = R.layout.tab_format, tag = create.formats.button.key(layout.key))
            }
        }

        // The "All" tab needs no query, and either a preview or more than one tab. It also needs
        // show-all, a non-micro app or a listed campaign key, and is never added for printables or
        // custom formats.
        if (query.isEmpty() && (campaignPreview != null || pageFormats.size > 1) && (showAll || !isMicroApp() || AppConfig.templatesCampaignKeys()?.contains(selectedCollection?.key) == true) &&
            selectedCollection?.key != "PRINTABLE_FORMATS" && selectedCollection?.key != "CUSTOM_FORMATS"
        ) {
            selectedCollection?.let { selectedCollection ->
                // Pseudo format that shows the templates of all formats in the collection
                val allFormatsCollection = LayoutFormat().apply {
                    id = selectedCollection.id
                    key = selectedCollection.key + "_ALL_FORMATS"
                    title = string(R.string.all)
                    campaignId = id
                    previewUrl = campaignPreview?.previewUrl
                }

                // The pseudo format is inserted at 0 in both pageFormats and the tabs, so the
                // found page shifts by one. For example, a target at index 2 becomes 3.
                pageFormats.add(0, allFormatsCollection)

                if (openingPageFound)
                    defaultPage++

                add(Screen.TEMPLATES, allFormatsCollection.title, layout = R.layout.tab_format, tag = create.formats.button.key(allFormatsCollection.key), index = 0)
            }
        }
    }

    /**
     * A nested pager asks its parent to refresh; a top-level one refetches its own formats.
     */
    fun reload() {
        parentPager?.refresh() ?: refreshFormats()
    }

    /**
     * Handles three cases. With no cached campaigns, formats are computed on a background
     * dispatcher before the pager is notified. With usable data, tabs are built directly. With
     * cached campaigns but no usable formats yet, formats are recomputed if empty before the pager
     * is notified.
     */
    override fun rebuildPages() {
        pageFormats.clear()

        when {
            // The cache that is checked follows the same show-all rule as updateFormats.
            if (showAll && canSeeAllTemplates()) !formatsRepository.hasAllCampaigns() else !formatsRepository.hasCampaigns(companyIdString) -> {
                lifecycleScope.launchUiNow {
                    withContext(defaultDispatcher) { updateFormats() }

                    if (selectedCollection != null && (allFormats.isNotEmpty() || isAccessRestricted())) {
                        // The selected page is reset only when the pager has no pages yet.
                        notifyDataSetChanged(true, count == 0)
                    } else {
                        logWarning("No formats in format pager")
                        if (visibleToUser && !isEnterprise() && !isGuest)
                            // The support prompt appears only while this fragment is visible, and
                            // never for enterprise users or guests.
                            activity?.contactSupport("no_formats")
                    }
                }
            }
            selectedCollection != null && (allFormats.isNotEmpty() || isAccessRestricted() || selectedCollection?.automationInProgress == true) -> {
                // If the query produces no tabs, the tabs are rebuilt with no query.
                filterPager()
                if (count == 0)
                    filterPager("")
            }
            else -> {
                lifecycleScope.launchUiNow {
                    if (allFormats.isEmpty())
                        withContext(defaultDispatcher) { updateFormats() }

                    if (selectedCollection != null && allFormats.isNotEmpty()) {
                        notifyDataSetChanged(true, count == 0)
                    } else {
                        logWarning("No formats in format pager")
                        if (visibleToUser && !isEnterprise() && !isGuest)
                            activity?.contactSupport("no_formats")
                    }
                }
            }
        }
    }

    /**
     * When campaigns are already cached, this fills selectedCollection and allFormats
     * synchronously on the calling thread, without network work.
     */
    override fun onPreCreateView(savedInstanceState: Bundle?) {
        super.onPreCreateView(savedInstanceState)

        if (if (showAll && canSeeAllTemplates())
                        formatsRepository.hasAllCampaigns()
                    else
                        formatsRepository.hasCampaigns(companyIdString)
        ) {
            updateFormats()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // The indicator is hidden because the state_selected backgrounds built in
        // onTabCustomViewInflated mark the selected tab.
        tabLayout?.setSelectedTabIndicatorHeight(0)

        // Restricted users without formats only see preview BLANK tabs, and selecting one opens
        // the paywall. The isUpdating check keeps the paywall from opening while the pager is
        // rebuilding.
        if (allFormats.isEmpty() && isAccessRestricted()) {
            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (!isUpdating && tab != null && pages[tab.position] == Screen.BLANK && isResumed && isVisible && isAccessRestricted())
                        this@Formats.activity.showPaywall("Pick locked format")
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
            })
        }

        // The bottom margin adds the system inset, the bottom navigation height and 8dp. For
        // example, at density 1 with a 24 inset and a 56 navigation height, the margin is 88.
        automationAction?.setOnApplyWindowInsets {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = it.systemWindowInsetBottom + (dimen(R.dimen.bottom_navigation_height) + dp(8).toInt())
            requestLayout()
        }

        // The click only sends an event. The intro is shown until its preference flag is set, and
        // cmdStartTemplateAutomationActivity is handled in onEventMainThread. flag = true marks
        // the event as coming from this button.
        automationAction?.setOnClickListener {
            val c = selectedCollection ?: return@setOnClickListener
            val automateFormatsIntroFlagKey = "prefsKeyAutoCreateIntroShown"
            val automateFormatsIntroFlag = defaultPrefs().getBoolean(automateFormatsIntroFlagKey, false)

            if (!automateFormatsIntroFlag) {
                Event("cmdShowTemplateAutomationIntro", c.key, flag = true).send()
            } else {
                Event("cmdStartTemplateAutomationActivity", c.key, flag = true).send()
            }
        }

        selectedCollection?.let { selectedCollection ->
            automationAction?.let { actionView ->
                actionView.text = formatString(R.string.auto_create_s, selectedCollection.title)
                actionView.isVisible = selectedCollection.supportsAutomation
            }
        }
    }

    /**
     * Tab visuals are computed in the background and applied inside uiThread. callback runs last,
     * after every view of the tab is filled.
     */
    override fun onTabCustomViewInflated(position: Int, view: View, tabView: View, callback: Pager.(View) -> Unit) {
        doAsync(scope = lifecycleScope) {
            val format = pageFormats[position]
            val label = FormatLabel.from(format)
            val iconRes = label.icon
            var title = label.title
            val description = label.description
            val caption = label.caption
            val fxCampaignName = format.typeName
            val secondaryColor = tabView.context?.secondaryColor()
            val rlBackground: View = view.findViewById(R.id.rlBackground)
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val tvCampaignName: TextView = view.findViewById(R.id.tvName)
            val tvIsCustom = view.findViewById<View>(R.id.tvCampaign) as? TextView
            val tvCaption: TextView = view.findViewById(android.R.id.text1)

            val isCustomText = when {
                tvIsCustom != null && format.isCustom -> string(R.string.custom)
                tvIsCustom != null -> format.parent?.displayName
                else -> null
            }

            // A non-custom tab whose label title equals its typeName is renamed to the parent's
            // displayName.
            if (isCustomText != null && !format.isCustom && title == fxCampaignName)
                title = isCustomText

            // The final title is written to tabTitles, so the stored titles match what the tab
            // shows.
            weakRef.get()?.let { it.tabTitles[position] = title }

            // Outline the background when selected
            val background = if (secondaryColor != null) {
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected),
                            (tabView.context?.drawable(R.drawable.tab_format_background_selected) as? GradientDrawable)?.apply {
                                // mutate keeps setStroke from changing the drawable's state shared
                                // with other users of the same resource.
                                mutate()
                                setStroke(dpInt(1), secondaryColor)
                            })

                    addState(intArrayOf(),
                            ColorDrawable(tabView.context?.color(R.color.gray0) ?: Color.LTGRAY)
                    )
                }
            } else null

            // Selected tabs take the primary colour for the name and others take white, following
            // the order of COLOR_STATES.
            val nameColors = tabView.context?.primaryColor()?.let {
                ColorStateList(COLOR_STATES, intArrayOf(it.toInt(), Color.WHITE))
            }

            val campaignBackground = if (secondaryColor != null) {
                StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_selected),
                            (tabView.context?.drawable(R.drawable.solid_circle) as? GradientDrawable)?.apply {
                                applyColor(secondaryColor, 0, tabView.context, true)
                            })

                    addState(intArrayOf(), tabView.context?.drawable(R.drawable.circle_inactive))
                }
            } else null

            // A tint is built only when the label has an icon resource.
            val iconColors = if (iconRes != 0) {
                tabView.context?.primaryColor()?.let {
                    ColorStateList(COLOR_STATES, intArrayOf(it.toInt(), tabView.context?.textColor() ?: Color.WHITE))
                }
            } else null

            uiThread {
                tabView.setTooltip(description)

                background?.let { rlBackground.background = it }

                tvCampaignName.text = title
                nameColors?.let { tvCampaignName.setTextColor(it) }

                tvIsCustom?.let { campaignView ->
                    campaignView.text = isCustomText
                    campaignBackground?.let { campaignView.background = it }
                }

                if (iconRes != 0) {
                    icon.setImageResource(iconRes)
                    iconColors?.let { icon.imageTintList = it }
                }

                tvCaption.text = caption

                callback(this@Formats, view)
            }
        }
    }

    /**
     * Reads every argument before base state is restored. argHomeSectionLabel is read after
     * restoreState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        args.let {
            (it.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow)?.let {
                pickTemplateFlow = it
            }
            restrictedTemplate = it.getString("argRestrictedTemplate")
            if (it.containsKey("argRestrictions"))
                // When the key exists, its value is expected to be a non-null JSON object string.
                restrictions = JSONObject(it.getString("argRestrictions")!!)

            companyId = it.getLong("argCompanyId").takeIf { it != 0L }
            companyDomain = it.getString("argCompanyDomain")
            project = it.toProject()
            formatToOpen = it.getString("argFormatToOpen")
            showAll = it.getBoolean("argShowAll")
            showTitle = it.getBoolean("argShowTitle")

            if (it.containsKey("argTemplatesCollection")) {
                // Stored as an ordinal, so the enum order must stay stable. onPageFragmentBound writes
                // it the same way.
                templateCollection = TemplateCollection.values()[it.getInt("argTemplatesCollection")]
            }

            it.restoreState(savedInstanceState)

            if (it.containsKey("argHomeSectionLabel")) {
                homeSectionLabel = it.getString("argHomeSectionLabel") ?: ""
            }
        }

        // On first creation only, custom formats are warmed on the network dispatcher; the result
        // itself is discarded.
        if (savedInstanceState == null) {
            lifecycleScope.launch(networkDispatcher) {
                customFormats()
            }
        }
    }

    /**
     * The automation layout is used only when automation is enabled, this fragment is top-level,
     * and the collection is unknown or supports automation.
     */
    override fun layoutId() =
        if (automationEnabled() && parentPager == null && (selectedCollection == null || selectedCollection?.supportsAutomation == true)) R.layout.fragment_formats_autocreate else R.layout.fragment_formats

    fun tabWidth() = -2

    fun showsTabDividers() = false

    val supportsMenuSearch get() = true

    /**
     * Keeps one page on each side of the current page alive.
     */
    override val offscreenPageLimit: Int get() = 1

    fun animatesPageChange() = false

    fun rememberLastPage() = true

    override fun getSearchDelay(): Long {
        return 200L
    }

    fun customizesTabs() = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1122 -> {
                if (resultCode == Activity.RESULT_OK)
                    // Results for this request code are passed to every page fragment, but only
                    // when they succeed.
                    pageFragments.forEach { _, f -> f.onActivityResult(requestCode, resultCode, data) }
            }
        }
    }

    override fun onPause() {
        // The subtitle is cleared with an empty string before the fragment pauses, so it does not
        // linger on the next screen.
        if (showTitle && parentPager == null)
            toolbarActivity?.showSubtitle("")

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A top-level fragment re-applies its title. It also refetches while automation is
        // running, so progress and new formats appear.
        if (parentPager == null) {
            updateTitle()

            if (selectedCollection?.automationInProgress == true) {
                refreshFormats()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Base state is saved first; this pager's own state is added after it.
        saveState(outState)
    }

    /**
     * A submitted query is searched at once rather than after the search delay.
     */
    override fun onQueryTextSubmit(query: String): Boolean = searchPager(query, true)

    /**
     * On becoming visible, this saves the current tab and resumes Picasso tags of the neighbouring
     * formats. When nested, it selects the next sibling's first tab and the previous sibling's
     * last tab, so swiping across collections lands on the adjacent format. At an edge tab it also
     * resumes that sibling's nearest thumbnails.
     */
    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser) {
            val current = selectedPage
            val lastIndex = pages.lastIndex

            if (isPagesReady) {
                pageFormats.getOrNull(current)?.let {
                    userPrefs().putValue("prefsKeyLastTabFor_$screen$showAll${templateCollection ?: ""}", it.key)
                }
                pageFormats.getOrNull(current + 1)?.let { picasso.resumeTag(it.key) }
                pageFormats.getOrNull(current - 1)?.let { picasso.resumeTag(it.key) }
            }

            parentPager?.let { parent ->
                (parent.pageFragments[page + 1] as? Formats)?.let { next ->
                    next.select(0)
                    if (current == lastIndex)
                        next.pageFormats.getOrNull(0)?.let { picasso.resumeTag(it.key) }
                }

                (parent.pageFragments[page - 1] as? Formats)?.let { previous ->
                    previous.select(previous.pages.lastIndex)
                    if (current == 0)
                        previous.pageFormats.getOrNull(previous.pages.lastIndex)?.let { picasso.resumeTag(it.key) }
                }
            }
        }
    }

    /**
     * When the second page is BLANK, setLimits(0, 0) is applied to a LimitedViewPager. Otherwise,
     * when nested, a collection left of the parent's selected page selects its last tab and one to
     * the right selects its first tab.
     */
    override fun notifyDataSetChanged(ignoreSavedState: Boolean, resetSelectedPage: Boolean) {
        super.notifyDataSetChanged(ignoreSavedState, resetSelectedPage)

        if (pages.getOrNull(1) == Screen.BLANK) {
            (pager as? LimitedViewPager)?.let {
                it.setLimits(0, 0)
            }
        } else {
            parentPager?.let { parent ->
                val parentPage = parent.selectedPage
                if (page < parentPage)
                    select(pages.lastIndex)
                else if (page > parentPage)
                    select(0)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Negative positions are ignored.
        if (position < 0)
            return
        // Read before calling super, which updates selectedPage.
        val oldPosition = selectedPage
        val newFormat = pageFormats.getOrNull(position)

        // Analytics fire only for a real change. Custom formats report their size, such as
        // "custom_1080x1080px", and a null key falls back to the page name.
        if (position != selectedPage) {
            val tabNameForAnalytics = if (newFormat != null) {
                (if (newFormat.isCustom)
                    "custom_${newFormat.width}x${newFormat.height}${newFormat.unit}"
                else
                    newFormat.key) ?: pages[position].name.toEventValue()
            } else {
                pages[position].name.toEventValue()
            }

            Analytics.track("Switched format tab", mapOf("tab" to tabNameForAnalytics))
        }

        super.onPageSelected(position)

        // The last tab is saved after super, only for a real change while this fragment is
        // visible.
        if (oldPosition != position && newFormat != null && visibleToUser) {
            userPrefs().putValue("prefsKeyLastTabFor_$screen$showAll${templateCollection ?: ""}", newFormat.key)
        }

        parentPager?.let { parent ->
            // Load the thumbnails of the neighbouring collection's closest format
            if (position < oldPosition) {
                (parent.pageFragments[parent.selectedPage - 1] as? Formats)?.let { sibling ->
                    if (position == 0)
                        sibling.pageFormats.getOrNull(sibling.pages.lastIndex)?.let { picasso.resumeTag(it.key) }
                }
            } else {
                (parent.pageFragments[parent.selectedPage + 1] as? Formats)?.let { sibling ->
                    if (position == pages.lastIndex)
                        sibling.pageFormats.getOrNull(0)?.let { picasso.resumeTag(it.key) }
                }
            }
        }
    }

    /**
     * Each page receives its format as JSON plus the flow, show-all flag and query, then the
     * optional values held by this fragment.
     */
    override fun onPageFragmentBound(position: Int, page: Page, pageFragment: ScreenFragment) {
        val pageFormat = pageFormats[position]

        pageFragment.withArgs(
            "argLayoutFormat" to pageFormat.toJsonString(),
            "argPickTemplateFlowType" to pickTemplateFlow,
            "argShowAll" to showAll,
            "search_query" to searchQuery
        )

        if (selectedCollection?.key == "PRINTABLE_FORMATS")
            pageFragment.args.putBoolean("argInsidePrintablesCampaign", true)

        templateCollection?.let {
            pageFragment.args.putInt("argTemplatesCollection", it.ordinal)
        }
        restrictedTemplate?.let {
            pageFragment.args.putString("argRestrictedTemplate", it)
        }
        restrictions?.let {
            pageFragment.args.putString("argRestrictions", it.toString())
        }

        project?.let {
            pageFragment.args.putString("argProject", it.serialize())
            pageFragment.requestCode = requestCode
            pageFragment.args.putInt("argEditorCurrentPage", args.getInt("argEditorCurrentPage"))
        }

        // The target tab matches by key or by id text. argTemplateId is handed over once and
        // removed from this fragment's arguments, and formatToOpen is cleared so later binds do
        // not match again.
        if (formatToOpen?.let { pageFormat.key == it || pageFormat.id.toString() == it } == true) {
            arguments?.let {
                if (it.containsKey("argTemplateId")) {
                    pageFragment.args.putLong("argTemplateId", requireArguments().getLong("argTemplateId"))

                    it.remove("argTemplateId")
                }
            }

            formatToOpen = null
        }

        companyId?.let {
            pageFragment.args.putLong("argCompanyId", it)
            // The collection's company domain is preferred over the argument.
            pageFragment.args.putString("argCompanyDomain", selectedCollection?.companyDomain ?: companyDomain)
        }

        if (homeSectionLabel.isNotBlank())
            pageFragment.args.putString("argHomeSectionLabel", homeSectionLabel)
    }

    /**
     * Handles bus commands on the main thread. Each branch checks that the event concerns this
     * fragment's collection before acting.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdAddCustomFormat" -> {
                // Custom formats are reloaded on the io dispatcher only for a custom-format pager
                // in a foreground activity, and only for events whose flag is not true. The new
                // list goes into both allFormats and the collection.
                if (event.flag != true && selectedCollection?.key == "CUSTOM_FORMATS" && toolbarActivity?.isForeground == true)
                    lifecycleScope.launchUiNow {
                        val formats = withContext(ioDispatcher) { customFormats() }
                        allFormats = formats
                        selectedCollection?.formats = formats

                        notifyDataSetChanged(true)
                    }
            }
            "cmdStartTemplateAutomationActivity" -> {
                val collection = selectedCollection

                // Acts only as a top-level fragment, for the button-sent flag and the collection
                // named in event.text. Premium collections show a paywall to non-premium users;
                // show-all opens MoreAppsActivity; otherwise TemplateAutomationActivity opens with
                // a company id of 0 when none is set, or the automation prompt appears.
                if (event.flag == true && parentPager == null && collection != null && collection.key == event.text && collection.supportsAutomation) {
                    when {
                        !showAll && collection.requiresPremium && !isPremiumUser -> {
                            this@Formats.activity.showPremiumPaywall("Automate collection", satisfiesInAppPurchaseTier = true)
                        }
                        showAll && (!collection.requiresPremium || canSeeAllTemplates()) -> {
                            activity?.let {
                                startActivity(createIntent(it, MoreAppsActivity::class.java, "index" to App.FLUER.ordinal))
                            }
                        }
                        supportsTemplateAutomation() -> {
                            activity?.let {
                                startActivity(createIntent(it, TemplateAutomationActivity::class.java,
                                    "argCampaignId" to collection.id,
                                    "argCompanyId" to (collection.companyId ?: 0L),
                                    "text" to collection.title
                                ))
                            }
                        }
                        else -> promptTemplateAutomation()
                    }
                }
            }
            "cmdAutomationProgress" -> {
                // Progress is applied only when the company (argument or current) and the campaign
                // match and automation is running. The percentage is stored and, with showTitle,
                // shown as the subtitle.
                val handled = event.data as? AutomationUpdate ?: return

                if (handled.companyId != (companyId ?: currentCompanyId()) || handled.campaignId != selectedCollection?.id)
                    return

                selectedCollection?.run {
                    if (!automationInProgress)
                        return

                    automationProgress = event.number

                    if (showTitle)
                        toolbarActivity?.showSubtitle(formatString(R.string.creating_d_percent, event.number))
                }
            }
            "cmdAutomationSuccess" -> {
                // Needs a company id. It matches on the campaign id or, when there is none, on a
                // visible subtitle if showTitle is set. automating is cleared only with a campaign
                // id, and a top-level fragment refetches when flag is false.
                val handled = event.data as? AutomationUpdate ?: return

                if (handled.companyId != null &&
                        (handled.campaignId?.let { it == selectedCollection?.id } ?:
                        (if (showTitle) toolbarActivity?.subtitle != null else false))
                ) {
                    selectedCollection?.run {
                        if (handled.campaignId != null)
                            automating = false

                        if (showTitle)
                            toolbarActivity?.showSubtitle(null)

                        if (event.flag == false && parentPager == null)
                            refreshFormats()
                    }
                }
            }
            "cmdNotifyFormatsChanged" -> {
                // Matches on the event id, or when there is none only as top-level; flagged events
                // are also handled only as top-level. Formats are recomputed from the cache, the
                // pager is notified, the snackbar appears for flagged events, and then the network
                // refetch runs.
                if ((event.id?.let { it == selectedCollection?.id } ?: (parentPager == null)) && (event.flag != true || parentPager == null))
                    lifecycleScope.launchUiNow {
                        withContext(ioDispatcher) { updateFormats(false) }
                        notifyDataSetChanged(true)

                        if (event.flag == true && parentPager == null)
                            showSnackbar(
                                R.string.all_materials_have_been_created,
                                -2,
                                resolveColor(R.color.green),
                                R.string.got_it
                            )

                        lifecycleScope.launch {
                            refreshFormats()
                        }
                    }
            }
        }
    }

    /**
     * Before the base refresh, selectedCollection is replaced with the cached campaign of the same
     * key, so updated fields are used.
     */
    override fun refresh() {
        selectedCollection?.let { collection ->
            formatsRepository.campaigns(companyIdString).find { it.key == collection.key }?.let {
                selectedCollection = it
            }
        }

        super.refresh()
    }

    /**
     * Returns the Job so callers can wait for or cancel it. If the project needs a reload and
     * cannot be loaded, the progress hides, an error shows and nothing is fetched.
     */
    fun refreshFormats(): Job = lifecycleScope.launchUiNow {
        setProgressVisibility(View.VISIBLE)

        project?.let { p ->
            if (p.needsReload) {
                val updatedProject = designRepository.getProject(p.remoteId)

                if (updatedProject == null) {
                    setProgressVisibility(View.GONE)
                    showLoadError()
                    return@launchUiNow
                }

                project = updatedProject
                activity.cacheProject(updatedProject)
            }
        }

        // Show-all users with permission fetch the global catalog; others fetch their company. The
        // domain prefers the collection's own.
        val result = formatsRepository.fetchCampaigns(
            if (showAll && canSeeAllTemplates()) "dorderio" else companyIdString,
            domain = selectedCollection?.companyDomain ?: companyDomain
        )

        setProgressVisibility(View.GONE)

        if (!result.success) {
            toast(R.string.could_not_fetch_templates)
            return@launchUiNow
        }

        // Passing false keeps an empty result from starting another fetch.
        withContext(networkDispatcher) { updateFormats(false) }

        // Automation state is restored silently, and only when the activity is in the foreground.
        if (toolbarActivity?.isForeground == true)
            TemplateAutomation.restore(activity ?: return@launchUiNow, silent = true)

        // Changed data rebuilds every tab; unchanged data only runs the base refresh.
        if (result.changed)
            notifyDataSetChanged(true)
        else
            super.refresh()
    }

    companion object {
        /** A format fully matches a query when its title equals the query, ignoring case. */
        fun fullyMatchesQuery(format: LayoutFormat, query: String) = format.title.equals(query, true)

        /**
         * The selected state comes first because ColorStateList uses the first matching state, and
         * the empty set matches every view.
         */
        private val COLOR_STATES = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        )
    }
}
