package com.dorderio.app.fragments.template

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.Campaign
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeHolder
import com.dorderio.app.network.reportBrokenImage
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.UrlConfig
import com.dorderio.app.utilities.canAutoCreate
import com.dorderio.app.utilities.canShowAiLogo
import com.dorderio.app.utilities.canShowDigitalCardBanner
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.hasBrandRestrictions
import com.dorderio.app.utilities.hasUnlimitedTemplates
import com.dorderio.app.utilities.isAutoCreateEnabled
import com.dorderio.app.utilities.isAutoPlayAllowed
import com.dorderio.app.utilities.isBrandKitLocked
import com.dorderio.app.utilities.isPrintFlavor
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.isSubCompanyUser
import com.dorderio.app.utilities.measureItemSize
import com.dorderio.app.utilities.prefersDigitalCards
import com.dorderio.app.utilities.registerEventBus
import com.dorderio.app.utilities.resizeForRecycler
import com.dorderio.app.utilities.setLayoutWidth
import com.dorderio.app.utilities.useSimpleButtons
import com.dorderio.app.utilities.usesCompanySections
import com.dorderio.app.utilities.usesDefaultLibrary
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.dimenToPx
import com.dorderio.core.base.dpToPixelSize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.pxToDp
import com.dorderio.core.base.recycler.activity
import com.dorderio.core.base.recycler.EmptyStateHolder
import com.dorderio.core.base.recycler.EmptyStateHolder.PlaceholderUtils.showEmptyText
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.screenSizeDp
import com.dorderio.core.base.themeBackgroundColor
import com.dorderio.core.base.windowWidth
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.getObject
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.logWarning
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resizeToCell
import com.dorderio.core.util.setAllMargins
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.toObject
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.withAlpha
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * A nested recycler of SizeHolder items that also plays animated previews and handles template
 * actions; when knownCampaign is given it wins over the home section's own campaign.
 */
class TemplateSection(
    fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerItemHolder<*>,
    homeSection: HomeSection,
    override var project: Project?,
    knownCampaign: FormatSection? = null
) : FragmentNestedRecycler<SizeHolder>(fragment, recyclerView, viewHolder), AnimatedPreview<SizeHolder>, TemplateActions {

    override var layoutFormat: LayoutFormat? = null
    /**
     * The JVM setter is renamed so this property's setter does not clash with the
     * setRefreshing(Boolean) call used in onNoChange.
     */
    @set:JvmName("setRefreshingFlag")
    var refreshing = false
    override var selectedId: Long? = null
    override var pendingId: Long? = null
    /**
     * When true, the next time the row becomes visible onUserVisibilityChanged clears it and runs
     * refreshFromNetwork once.
     */
    internal var refreshPending = false

    private val repository = Dorderio.repository
    internal val formatsRepository = Dorderio.formatsRepository
    private val versionedEndpointsRepository = Dorderio.versionedEndpointsRepository

    /**
     * Only the constructor and the homeSection setter assign it, so campaign, campaignFormat and
     * brandRestricted always change together.
     */
    var campaign: FormatSection? = knownCampaign ?: homeSection.campaign
        private set

    var campaignFormat: LayoutFormat? = homeSection.findFormat(campaign)
        private set

    /**
     * Lazy, so the restriction check runs once, on first use; restricted users get the
     * nothing_here_yet text and everyone else gets 0.
     */
    override val emptyMessageRes: Int by lazy { if (isRestrictedUser()) R.string.nothing_here_yet else 0 }

    override var showAll = fragment.args.getBoolean("argShowAll")

    /**
     * Falls back on CREATE when the argument is missing or is not a PickTemplateFlow.
     */
    override var pickTemplateFlow: PickTemplateFlow =
        fragment.args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: PickTemplateFlow.CREATE

    override var restrictedTemplate: RestrictedTemplate? =
        if (fragment.args.containsKey("argRestrictedTemplate"))
            fragment.args.getObject("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        else
            null

    /**
     * A present argument must hold a JSON string, which is parsed once here into a new JSONObject.
     */
    override var restrictions: JSONObject? =
        if (fragment.args.containsKey("argRestrictions"))
            JSONObject(fragment.args.getString("argRestrictions")!!)
        else
            null

    /**
     * Reads as isBrandKitLocked() || (hasBrandRestrictions() && showAll && (...)) because && binds
     * tighter than ||. A locked brand kit always restricts; otherwise restrictions apply only with
     * showAll, and only when the default library is used or the campaign (through its format when
     * there is one) is not available.
     */
    override var brandRestricted = isBrandKitLocked() || hasBrandRestrictions() && showAll &&
            (usesDefaultLibrary() || (campaignFormat?.isAvailableFor(campaign) ?: campaign?.isAvailable) != true)

    /**
     * Backed by a ConcurrentHashMap, so items can be added, removed and checked from different
     * threads without extra locking; isTemplateSelected reads it.
     */
    override val playingItems: MutableSet<SizeHolder> = Collections.newSetFromMap(ConcurrentHashMap<SizeHolder, Boolean>())

    /**
     * Swapping the row recomputes campaign, format and brandRestricted first, because dataKey is
     * built from selectedFormat, which reads campaignFormat. Then the old items are dropped, the
     * empty view and progress are hidden, the adapter is rebuilt at position 0, and load shows
     * cached or fetched items under the new key.
     */
    var homeSection: HomeSection = homeSection
        set(value) {
            field = value
            campaign = value.campaign
            campaignFormat = value.findFormat(campaign)
            brandRestricted = isBrandKitLocked() || hasBrandRestrictions() && showAll &&
                    (usesDefaultLibrary() || (campaignFormat?.isAvailableFor(campaign) ?: campaign?.isAvailable) != true)
            // Cleared before the adapter is rebuilt, so no template of the previous row binds
            // under the new row's key.
            items.clear()
            updateBackgroundImmediate()
            onResume()
            recreateItems(0)
            load()
        }

    /** Shows the row's items: the cached ones, or those fetched when the cached ones are too old (the list's own resume). */
    private fun load() = super<FragmentNestedRecycler>.onResume()

    /**
     * Created once on first use and shared by every placeholder that has no format size to
     * measure.
     */
    val defaultPlaceholderSize: Size by lazy { Size(100, 100) }

    /** The new row shows at once without the previous row's empty view or progress. */
    private fun updateBackgroundImmediate() {
        emptyView?.visibility = View.GONE
        hideProgress()
    }

    /** Rebuilds the adapter for the new row's items and scrolls to [position]. */
    private fun recreateItems(position: Int) {
        recreateLayoutManager(recreateAdapter = true)
        scrollToPosition(getViewPosition(position))
    }

    /** The home row this section shows. */
    val item: HomeSection get() = homeSection

    /** The section's campaign, once known. */
    val formatSection: FormatSection? get() = campaign

    /** Whether the data under [key] has passed its age limit, without this section's own rules. */
    private fun isDataExpired(key: String = dataKey): Boolean = super<FragmentNestedRecycler>.isDataTooOld(key)

    /** The row's title, for logs. */
    val title: String? get() = homeSection.label

    /** The name the section is tracked under in analytics. */
    val analyticsName: String get() = workspaceName

    /** Shows [item] in this section instead of the row it showed. */
    fun update(item: HomeSection) {
        homeSection = item
    }

    /**
     * Registers for bus events (handled in onEventMainThread) before the first load can post
     * results.
     */
    init {
        registerEventBus(this)
        initRecycler()
        // The first row loads its items as a row set later does (the homeSection setter).
        load()
        onRecyclerViewCreated()
    }

    companion object {
        /**
         * View type of the digital card banner header; the AI logo header uses -2, locked cells 2,
         * error cells 3 and ordinary previews 0.
         */
        const val VIEW_TYPE_DIGITAL_CARD = 10
        /**
         * Templates per page: 30 on tablets and 20 elsewhere, through pageLimit.
         */
        const val PAGE_LIMIT_LARGE = 30
        const val PAGE_LIMIT_SMALL = 20
        const val VIEW_TYPE_LOCKED = 2
        const val VIEW_TYPE_ERROR = 3

        /**
         * A shared local template with isSelected set. getItemViewType gives it VIEW_TYPE_ERROR,
         * bind cancels its image and shows the error text, and onViewAttachedTo ignores taps on
         * it. refreshFromNetwork shows it alone when nothing can be loaded.
         */
        val placeholderTemplate = DesignTemplate().apply {
            isLocal = true
            isSelected = true
        }
    }

    val pageLimit: Int
        get() = if (fragment.isTablet) PAGE_LIMIT_LARGE else PAGE_LIMIT_SMALL

    /**
     * With company sections, only the row keyed "logos" or one fixed company id qualifies.
     * Otherwise the key of the selected format, or of the campaign, must be among the logo micro
     * app keys. In both cases canShowAiLogo has the last word.
     */
    private val isAiLogoHeaderShown: Boolean
        get() {
            if (usesCompanySections()) {
                if (homeSection.key != "logos" && homeSection.companyId != 184479L) return false
            } else {
                val key = (selectedFormat ?: campaign)?.key ?: return false
                if (key !in MicroApp.LOGO.keys) return false
            }
            return canShowAiLogo()
        }

    /**
     * Returns a cell size in pixels. The height is the row's height in dp less 8. The width
     * follows the height-to-width ratio of the known size, else of the format, else of the
     * project's first page, else a 1:1 square. For example, a 208 dp row gives a 200 dp height,
     * and a 600 by 1050 first page gives a ratio of 1.75 and a width of about 114 dp.
     */
    private fun computeCellSize(format: LayoutFormat?, knownSize: Size?): Size {
        val cellHeight = pxToDp(recyclerView.height).toFloat() / 1 - 8
        val templateRatio = if (knownSize != null) {
            knownSize.height / knownSize.width
        } else if (format != null) {
            format.height / format.width
        } else if (project == null) {
            1f // Fallback on 1:1 aspect ratio squares as placeholders
        } else {
            project!!.pages.first().height.toFloat() / project!!.pages.first().width.toFloat()
        }
        val cellWidth = cellHeight / templateRatio
        logVerbose("cellWidth: $cellWidth, cellHeight: $cellHeight")
        return Size(dpToPx(cellWidth), dpToPx(cellHeight))
    }

    override val companyIdOverride: String?
        get() = homeSection.key

    /**
     * Rows without their own company id use the current company's id string.
     */
    override val companyId: String
        get() = homeSection.companyId?.toString() ?: currentCompanyIdString()

    /**
     * Follows selectedFormat, so it changes whenever the row's campaign or format does; async work
     * compares its captured key with this one to tell whether its row is still shown.
     */
    override val dataKey: String
        get() = buildDataKey(selectedFormat)

    /**
     * The row's own campaign format wins. For CUSTOM_FORMATS rows, the campaign's first format
     * with a non-zero id is used. Otherwise a format is chosen only when exactly one is visible,
     * so zero or two visible formats give null and the all-formats data key.
     */
    val selectedFormat: LayoutFormat?
        get() = campaignFormat
            ?: if (homeSection.format?.key == "CUSTOM_FORMATS") {
                campaign?.formats?.firstOrNull { it.id != 0L }
            } else {
                // Only preselect a format when there is exactly one visible format
                campaign?.formats?.singleOrNull { it.isVisible }
            }

    /**
     * Rows of the custom-formats campaign are locked: a refresh clears their items, no
     * placeholders are built for them, and every cell uses the locked view type.
     */
    override val isLocked: Boolean
        get() = campaign?.key == FormatSection.CUSTOM_FORMATS_KEY

    /**
     * A template counts as selected while it is in the playing set, not through its own isSelected
     * flag.
     */
    fun isTemplateSelected(template: SizeHolder): Boolean = playingItems.contains(template)

    override fun hasRestrictedPages(): Boolean = restrictedTemplate != null

    override fun setProgressVisible(visible: Boolean) {
        if (visible) showProgress() else hideProgress()
    }

    /**
     * True while the first item is a local placeholder template rather than a fetched one.
     */
    override fun hasMore(): Boolean = (items.firstOrNull() as? DesignTemplate)?.isLocal == true

    override val isHeaderShown: Boolean get() = hasMore() && isDataLoaded() && Cache.cachedItems[dataKey] != null

    /**
     * A row with a company id whose company has no sub-formats is always too old. For a company
     * row without a format, the campaign templates endpoint is resolved, and the part of its path
     * before '?' is read as a number; the data is too old when that number is greater than the
     * cached age. When the base is not the app's environment or parsing fails, the usual age limit
     * decides. Other rows use the format-and-campaign check with the usual limit as fallback. A
     * row whose campaign does not have placeholders is always too old.
     */
    override fun isDataTooOld(dataKey: String): Boolean {
        if (homeSection.companyId == null || formatsRepository.hasAnySubFormat(companyId)) {
            val tooOld = if (homeSection.companyId != null && homeSection.format == null) {
                // Same campaign choice as refreshFromNetwork: the row's campaign id, else the
                // first root industry that is neither hidden nor unavailable.
                val campaignId = homeSection.campaignId
                    ?: formatsRepository.getRootIndustriesAsSections(companyId).firstOrNull { !it.isHidden && it.isAvailable }?.id
                val (api, base) = Dorderio.versionedEndpointsRepository.resolve(
                    String.format("brand/companies/%1\$s/campaigns/%2\$s/templates?consume", homeSection.key ?: companyId, campaignId),
                    ""
                )
                val isNewer: Boolean? = if (base == AppConfig.envName) {
                    try {
                        api.substringBefore('?').toLong() > (AppHooks.recyclerCache?.getCacheAge(dataKey) ?: 0L)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        logThrowable(5, t)
                        null
                    }
                } else {
                    null
                }
                isNewer ?: isDataExpired(dataKey)
            } else {
                // The campaign id is passed only for rows outside CUSTOM_FORMATS, and a null
                // answer falls back on the plain expiry check.
                val format = selectedFormat
                (isDataTooOld(dataKey, false, format, if (homeSection.format?.key != "CUSTOM_FORMATS") homeSection.campaignId else null)
                    ?: isDataExpired(dataKey)) || campaign?.hasPlaceholders != true
            }
            if (!tooOld) return false
        }
        return true
    }

    /**
     * At most one header, and only for rows that allow one in the CREATE flow. The AI logo header
     * comes first when shown. Otherwise the digital card banner is used when allowed: in print
     * builds only for the listed special company ids, elsewhere only on business-card campaign
     * rows.
     */
    override val headerCount: Int
        get() {
            if (homeSection.allowHeader && pickTemplateFlow == PickTemplateFlow.CREATE) {
                if (isAiLogoHeaderShown) return 1
                if (isPrintFlavor) {
                    if (currentCompanyId() !in AppConfig.specialUserIds) return 0
                } else {
                    val key = campaign?.key ?: return 0
                    if (key !in MicroApp.BIZC.keys) return 0
                }
                if (canShowDigitalCardBanner()) return 1
            }
            return 0
        }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        // A refresh deferred while the row was hidden runs once, before the preview playback
        // reacts to the visibility change.
        if (isVisibleToUser && refreshPending) {
            refreshPending = false
            refreshFromNetwork()
        }
        super<AnimatedPreview>.onUserVisibilityChanged(isVisibleToUser)
    }

    /**
     * Only restricted templates have preview URLs here; the fallback asks for the alternative-host
     * URL (true).
     */
    override val SizeHolder.previewUrl: String?
        get() = (this as? RestrictedTemplate)?.getResolvedPreviewUrl(false)

    override val SizeHolder.previewUrlFallback: String?
        get() = (this as? RestrictedTemplate)?.getResolvedPreviewUrl(true)

    fun onItemAdded(item: SizeHolder) {}

    /**
     * Cached items are shown at once, then an endpoint is chosen from the selected format, the
     * company or the campaign. Every later callback checks isStillCurrent, so results for a row
     * that was replaced meanwhile are dropped.
     */
    override fun refreshFromNetwork() {
        if (isLocked) {
            setItems()
        } else {
            val cached = itemsOrNull()
            if (cached.isNotEmpty()) setItems(cached)
        }

        val companyKey = homeSection.key
        val company = companyId
        // With "show all" on the default library, templates come from the shared "dorderio"
        // company instead of the section's company; buildDataKey uses the same rule so the cache
        // keys match.
        val apiCompany = if (showAll && usesDefaultLibrary()) "dorderio" else companyKey ?: company
        val format = selectedFormat
        val dataKey = buildDataKey(format)

        // The key is captured before any async work; a later homeSection change alters
        // this.dataKey, and this check then fails.
        fun isStillCurrent(): Boolean = dataKey == this.dataKey

        // Fresh data only refreshes what is shown, without a request.
        if (!isDataTooOld(dataKey)) {
            refresh()
            return
        }

        val templatesApi: Pair<String, String>
        // A selected format uses the per-format endpoint; for format 7 on a phone it asks for
        // formats/7/templates with "=true&limit=20&first=0" as the second part.
        if (format != null) {
            templatesApi = versionedEndpointsRepository.resolve(
                String.format("brand/companies/%1\$s/formats/%2\$s/templates?consume", apiCompany, format.id),
                "=true&limit=$pageLimit&first=0"
            )
        } else if (homeSection.companyId != null && (homeSection.format == null || campaign == null)) {
            // A row without a format needs known sub-formats and formats for the company; a row
            // with a format needs a known campaign. Otherwise the campaigns are fetched on the
            // network dispatcher, and the refresh reruns on the UI thread only if the fetch
            // succeeded and the row is unchanged.
            if (if (homeSection.format == null) !formatsRepository.hasAnySubFormat(company) || !formatsRepository.hasFormats(company) else campaign == null) {
                fragment.lifecycleScope.launch(networkDispatcher) {
                    // The company's campaigns are needed before a templates endpoint can be chosen
                    if (formatsRepository.fetchCampaigns(company, companyKey).success && isStillCurrent()) {
                        withContext(uiDispatcher) { refreshFromNetwork() }
                    }
                }
                return
            }
            val campaignId = homeSection.campaignId ?: if (formatsRepository.hasAnySubFormat(company)) {
                formatsRepository.getRootIndustriesAsSections(company).firstOrNull { !it.isHidden && it.isAvailable }?.id
            } else {
                null
            }
            // With no campaign to ask for, the error placeholder is shown, but only while the row
            // is still current.
            if (campaignId == null) {
                if (dataKey == this.dataKey) setItems(listOf(placeholderTemplate))
                return
            }
            templatesApi = versionedEndpointsRepository.resolve(
                String.format("brand/companies/%1\$s/campaigns/%2\$s/templates?consume", apiCompany, campaignId),
                "=true&limit=$pageLimit&first=0"
            )
        } else if (homeSection.format?.key == "CUSTOM_FORMATS") {
            // Custom-format rows without a selected format are refreshed from local data only.
            refresh()
            return
        } else {
            val campaign = campaign
            // A company campaign without placeholders loads its formats first: success reruns the
            // refresh, failure shows the error placeholder, both only while the row is current.
            if (homeSection.companyId != null && campaign != null && !campaign.hasPlaceholders) {
                fragment.lifecycleScope.launch {
                    if (formatsRepository.fetchFormats(homeSection.companyId!!.toString(), campaign, true)) {
                        if (isStillCurrent()) withContext(uiDispatcher) { refreshFromNetwork() }
                    } else if (isStillCurrent()) {
                        withContext(uiDispatcher) { setItems(listOf(placeholderTemplate)) }
                    }
                }
                return
            }
            templatesApi = versionedEndpointsRepository.resolve(
                String.format("brand/companies/%1\$s/campaigns/%2\$s/templates?consume", apiCompany, homeSection.campaignId),
                "=true&limit=$pageLimit&first=0"
            )
        }

        // The request runs on the IO dispatcher through launchSafely; each UI update switches back
        // to uiDispatcher.
        fragment.lifecycleScope.launchSafely(ioDispatcher) {
            val response = repository.request<JSONArray>(templatesApi.first, null, templatesApi.second)
            // Only a missing body with status 300 or above counts as a failure; a missing body
            // with a lower status gives an empty list.
            if (response.result == null && response.status >= 300) {
                logError(Exception("Error getting templates for $dataKey: ${response.status} ${response.result}"))
                if (isStillCurrent()) withContext(uiDispatcher) { setItems(listOf(placeholderTemplate)) }
                return@launchSafely
            }
            val array = response.result ?: JSONArray()
            // Defaults are written into the raw JSON, with the row's company id, before it is
            // parsed.
            RestrictedTemplate.applyTemplateDefaults(array, homeSection.companyId?.toString())
            // Deleted templates and templates without pages are dropped, the latter with a
            // warning; a parse that yields null gives an empty list.
            val templates = array.toString().toObject(object : TypeToken<List<RestrictedTemplate>>() {})?.filter {
                if (it.isDeleted) {
                    false
                } else if (it.pages.isNotEmpty()) {
                    true
                } else {
                    logWarning(Exception("Template ${it.name} (${it.id}) has no pages"))
                    false
                }
            } ?: ArrayList()
            // Cached under the captured key even when the row has changed, so a later visit to
            // that row finds them.
            Cache.formatsByKey[dataKey] = templates
            // The age is tied to the endpoint when possible; when that returns null, the plain age
            // is stored instead.
            if (updateDataAge(dataKey, templatesApi) == null) updateDataAge(dataKey)
            if (isStillCurrent()) withContext(uiDispatcher) { setItems(templates) }
        }
    }

    override fun notifyItemChanged(position: Int) {
        super<FragmentNestedRecycler>.notifyItemChanged(position)
    }

    override fun isSwipeEnabled(): Boolean = true

    override fun isAutoPlayEnabled(): Boolean = isAutoPlayAllowed()

    /**
     * The empty cell clears its text while loading and shows the empty text when loading ends.
     */
    override fun createEmptyViewHolder(v: View, viewType: Int): RecyclerItemHolder<SizeHolder> =
        object : RecyclerItemHolder<SizeHolder>(this, v, false), EmptyStateHolder {
            override val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvEmpty) }

            override fun onPositionChanged(position: Int) = super<EmptyStateHolder>.onPositionChanged(position)

            override fun showLoading() {
                textView.text = null
            }

            override fun hideLoading() = showEmptyText()

            override fun bind(position: Int, item: SizeHolder) {}
        }

    /**
     * Company rows use "<key or company id> <lowercased campaign name>", or "WORKSPACE_<key or
     * id>" without a campaign name, so company 42 with no key and campaign "Flyers" gives "42
     * flyers". Without a current company, the format or campaign key is used. A main-company user
     * gets "WORKSPACE_<company id>", and a sub-company user gets the same patterns with the
     * parent's id. Anything null ends as "UNKNOWN".
     */
    val workspaceName: String
        get() {
            val company = currentCompany()
            val name: String? = if (homeSection.companyId != null) {
                campaign?.name?.let { "${homeSection.key ?: homeSection.companyId} ${it.toLowerCaseLocaleIndependent()}".trim() }
                    ?: "WORKSPACE_${homeSection.key ?: homeSection.companyId}"
            } else if (company == null) {
                campaignFormat?.key ?: campaign?.key
            } else if (!isSubCompanyUser()) {
                "WORKSPACE_${company.id}"
            } else {
                company.parentCompany()?.let { parent ->
                    campaign?.name?.let { "${parent.id} ${it.toLowerCaseLocaleIndependent()}" } ?: "WORKSPACE_${parent.id}"
                }
            }
            return name ?: "UNKNOWN"
        }

    /**
     * Handles a tap on a cell: it logs the tap and sends the click to analytics. Local
     * placeholders and the error placeholder are ignored. In the CREATE flow, a restricted
     * template skips the viewer when auto-create is always possible, or when the template has
     * placeholders and auto-create is enabled.
     */
    override fun onViewAttachedTo(v: View, position: Int) {
        val item = items[position]
        if ((item as? DesignTemplate)?.let { it.isLocal || it.isSelected } == true) return
        val section = workspaceName
        logInfo("PickTemplate: Tapped template in $section from flow: $pickTemplateFlow")
        Analytics.logAction("Template click", mapOf("section" to section))
        select(
            v, position, item,
            skipViewer = pickTemplateFlow == PickTemplateFlow.CREATE && item is RestrictedTemplate &&
                    (canAutoCreate() || item.hasPlaceholders && isAutoCreateEnabled())
        )
    }

    /**
     * Searches the row's campaign formats for the template's format id. For company rows it then
     * searches each root industry of the company in order. Last, it falls back on the template's
     * own layout format. Anything that is not a DesignTemplate has no format.
     */
    override fun getFormatForTemplate(template: SizeHolder): LayoutFormat? {
        val designTemplate = template as? DesignTemplate ?: return null
        var format: LayoutFormat? = campaign?.formats?.firstOrNull { it.id == designTemplate.formatId }
        if (format == null && homeSection.companyId != null) {
            for (section in formatsRepository.getRootIndustriesAsSections(companyId)) {
                format = section.formats.firstOrNull { it.id == designTemplate.formatId }
                if (format != null) break
            }
        }
        return format ?: designTemplate.layoutFormat
    }

    /**
     * The campaign format's own templates win, then the cache under the current key, then an empty
     * list.
     */
    override fun itemsOrNull(): List<SizeHolder> =
        campaignFormat?.templates ?: Cache.formatsByKey[dataKey] ?: emptyList()

    override fun createItemViewHolder(v: View, viewType: Int): RecyclerItemHolder<SizeHolder> = when (viewType) {
        -2 -> AiHeaderViewHolder(v)
        VIEW_TYPE_DIGITAL_CARD -> DigitalCardBannerViewHolder(v)
        else -> TemplatePreviewViewHolder(v, viewType)
    }

    /** A refresh that changed nothing ends the refresh and lets the previews play again. */
    fun onNoChange() {
        // Ends the refresh state before the previews start playing again.
        setRefreshing(false)
        startPlayback()
    }

    /**
     * Keeps only templates whose format resolves and matches this device, then caps the list at
     * pageLimit. For example, 45 fetched templates on a phone where 30 match show the first 20
     * matching ones; if none of the 45 match, the first 20 of all are shown. A null list stays
     * null.
     */
    override fun setItems(items: Collection<SizeHolder>?) {
        val matching = items?.filter {
            val format = getFormatForTemplate(it)
            format != null && format.isFormatMatching(getCampaignFor(it))
        }
        // Fall back on everything when no item matches the current formats
        super<FragmentNestedRecycler>.setItems(matching?.let { (if (it.isNotEmpty()) it else items)?.take(pageLimit) })
    }

    override fun remove(position: Int): SizeHolder? {
        // Called while the position still refers to the item being removed.
        onItemRemoved(position)
        return super<FragmentNestedRecycler>.remove(position)
    }

    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_template_preview_ai_logo_header
        VIEW_TYPE_DIGITAL_CARD -> R.layout.item_get_started_action_first
        VIEW_TYPE_LOCKED -> R.layout.item_template_preview_locked
        VIEW_TYPE_ERROR -> R.layout.item_template_preview_error
        else -> R.layout.item_template_preview
    }

    /** Sizes the preview container to the cell and returns the cell size, or null while it can't be known yet */
    fun RecyclerItemHolder<SizeHolder>.getViewHolderSize(
        view: View,
        dataKey: String = recycler?.dataKey ?: "",
        position: Int = -1,
        minWidth: Int = dpToPixelSize(64),
        format: LayoutFormat? = null,
        knownSize: Size? = null
    ): Size? {
        // Without a key the cell can't be sized, so the caller keeps its previous size.
        if (dataKey.isEmpty()) return null

        // A row with zero height can't size its cells. The cell wraps its content for now and its
        // position is rebound once the row is laid out, unless the row's key changed in between.
        if (position > -1 && recycler?.recyclerView?.height == 0) {
            logDebug("Nested recycler height 0 for $dataKey, position $position")
            view.setLayoutWidth(-2)
            recycler?.let { nested ->
                nested.recyclerView.onLaidOut(nested.fragment) {
                    if (dataKey == this@getViewHolderSize.recycler?.dataKey) {
                        logDebug("Nested recycler laid out, height now $height for $dataKey, position $position")
                        this@getViewHolderSize.recycler?.notifyItemChanged(position)
                    }
                }
            }
            return null
        }

        val formatKey = format?.key
        // Without a concrete format, and with neither a project nor a known size, the cell wraps
        // its content.
        if (formatKey == null || formatKey.endsWith("_ALL_FORMATS")) {
            if ((recycler as? TemplateSection)?.project == null && knownSize == null) {
                view.setLayoutWidth(-2)
                return null
            }
        }

        // The width is at least minWidth (64 dp by default) and comes from measureItemSize with 32
        // dp padding and 8 dp spacing.
        val templateSize = computeCellSize(format, knownSize)
        recycler?.let { rec ->
            view.setLayoutWidth(
                max(
                    minWidth,
                    rec.measureItemSize(
                        templateSize, rec.recyclerView,
                        horizontalPadding = dpToPx(32).toInt(), spacing = dpToPx(8).toInt()
                    ).width.toInt()
                )
            )
        }
        return templateSize
    }

    override fun isEditingProject(): Boolean = isRestrictedUser()

    /**
     * Builds placeholders to show before any cached templates; there are none for locked rows or
     * for keys already cached. The section is the campaign, or, for a company with sub-formats,
     * its first root industry. When every format id is 0, there is one placeholder per matching
     * format, or per format if none match. Otherwise pageLimit slots cycle through the formats and
     * skip those that don't match: with 3 formats, the second not matching, and a limit of 20,
     * slots 1, 4, …, 19 are skipped, leaving 13.
     */
    fun getFirstItems(): List<SizeHolder>? {
        if (isLocked || Cache.cachedItems[dataKey] != null) return null
        val section = campaign
            ?: if (homeSection.companyId != null && formatsRepository.hasAnySubFormat(companyId)) {
                formatsRepository.getRootIndustriesAsSections(companyId).firstOrNull()
            } else {
                null
            }
        val anyMatching = section?.formats?.any { it.isFormatMatching(section) } == true
        val firstItems: List<SizeHolder> = if (section?.formats?.all { it.id == 0L } == true) {
            (if (anyMatching) section.formats.filter { it.isFormatMatching(section) } else section.formats).map {
                DesignTemplate().apply {
                    isLocal = true
                    formatId = it.id
                }
            }.toList()
        } else {
            (0 until pageLimit).mapIndexedNotNull { index, _ ->
                val format = section?.formats?.getOrNull(index % section.formats.size)
                if (anyMatching && format != null && !format.isFormatMatching(section)) {
                    null
                } else {
                    DesignTemplate().apply {
                        isLocal = true
                        formatId = format?.id ?: formatId
                        // A slot without a real format gets the 100 by 100 default size so its
                        // cell can still be measured.
                        if (formatId == 0L) originalSize = defaultPlaceholderSize
                    }
                }
            }
        }
        return firstItems.takeIf { it.isNotEmpty() }
    }

    /**
     * pageLimit references to one shared 100 by 100 local placeholder, only while the row is
     * unlocked and nothing is cached under its key.
     */
    fun getPendingItems(): List<SizeHolder>? {
        if (!isLocked && Cache.cachedItems[dataKey] == null) {
            val pending = ArrayList<SizeHolder>()
            val placeholder = DesignTemplate().apply {
                isLocal = true
                originalSize = defaultPlaceholderSize
            }
            repeat(pageLimit) { pending.add(placeholder) }
            return pending
        }
        return null
    }

    /**
     * A format matches when it is visible, available for the parent campaign, and supported on
     * this device class, tablet or not.
     */
    fun LayoutFormat.isFormatMatching(parent: FormatSection?): Boolean =
        isVisible && isAvailableFor(parent) && isSupportedOn(fragment.isTablet)

    /**
     * Locked rows always use the locked type; the error placeholder, which is the only template
     * with isSelected set here, gets the error type.
     */
    override fun getItemViewType(position: Int): Int = if (isLocked) {
        VIEW_TYPE_LOCKED
    } else if ((items[position] as? DesignTemplate)?.isSelected == true) {
        VIEW_TYPE_ERROR
    } else {
        0
    }

    /**
     * Except for the custom and printable format campaigns, the row's campaign is used when it is
     * a Campaign; otherwise TemplateActions decides.
     */
    override fun getCampaignFor(template: SizeHolder): Campaign? {
        if (campaign?.key != "CUSTOM_FORMATS" && campaign?.key != "PRINTABLE_FORMATS") {
            (campaign as? Campaign)?.let { return it }
        }
        return super<TemplateActions>.getCampaignFor(template)
    }

    override suspend fun previewUrlFor(v: View, position: Int, item: SizeHolder): Uri? = null

    /**
     * Not locked, and either a company row without sub-formats or data past the plain age limit.
     */
    override val isPro: Boolean get() =
        !isLocked && (homeSection.companyId != null && !formatsRepository.hasAnySubFormat(companyId) || isDataExpired())

    override fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdHomeScreenNowVisible") {
            // The event carries, in count, the hash code of the fragment that became visible. Only
            // that fragment's rows redraw, and only after layout, so cells measured at zero height
            // can size again.
            if (event.count == fragment.hashCode()) {
                recyclerView.onLaidOut(fragment) { this@TemplateSection.notifyDataSetChanged() }
            }
        } else {
            super<TemplateActions>.onEventMainThread(event)
        }
    }

    override fun onPause() {
        super<FragmentNestedRecycler>.onPause()
        // Previews pause after the list itself has paused.
        pausePreviews()
    }

    /**
     * Builds "<screen tag>_<company>_<format key>". Without a selected format, the key is the home
     * format key plus "_ALL_FORMATS": FLYERS gives "…_42_FLYERS_ALL_FORMATS", and no home format
     * gives "…_42__ALL_FORMATS". With showAll on the default library, the shared library key
     * replaces the company, matching refreshFromNetwork.
     */
    fun buildDataKey(format: LayoutFormat?): String {
        val screen = Screen.TEMPLATES.tag
        val company = if (showAll && usesDefaultLibrary()) "dorderio" else companyId
        val formatKey = format?.key ?: (homeSection.format?.key ?: "") + "_ALL_FORMATS"
        return "${screen}_${company}_$formatKey"
    }

    /**
     * Mirrors headerCount: the AI logo header when shown, otherwise the digital card banner.
     */
    override fun getHeaderViewType(position: Int): Int = if (isAiLogoHeaderShown) -2 else VIEW_TYPE_DIGITAL_CARD

    fun isPlaceholderPreview(): Boolean = isLocked

    inner class AiHeaderViewHolder(v: View) : RecyclerItemHolder<SizeHolder>(this@TemplateSection, v, false) {
        val button: MaterialButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<MaterialButton>(R.id.bTryNow) }

        init {
            button.setOnClickListener {
                // The tap is sent as a bus event for whichever screen listens to it.
                BusEvent("cmdTryAiLogo", "logos collection").post()
            }
        }

        /**
         * In simple-button mode, the icon is removed and a leading "¡" and a trailing "!" or
         * fullwidth "！" are stripped from the label.
         */
        override fun onPositionChanged(position: Int) {
            if (useSimpleButtons()) {
                button.icon = null
                button.text = button.text.toString()
                    .removePrefix("\u00a1")
                    .removeSuffix("!")
                    .removeSuffix("\uff01")
            }
        }

        override fun bind(position: Int, item: SizeHolder) {}
    }

    inner class DigitalCardBannerViewHolder(v: View) : RecyclerItemHolder<SizeHolder>(this@TemplateSection, v, false) {
        init {
            // The banner card gets the large action width, the full row height (-1 is
            // MATCH_PARENT), 4 dp margins and an 8 dp corner radius.
            val card = v.findViewById<CardView>(R.id.cvGetStarted)
            (card.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.width = dimenToPx(R.dimen.action_card_size_large_content)
                params.height = -1
                params.setAllMargins(dpToPx(4).toInt())
            }
            card.radius = dpToPx(8f)

            // Users who prefer digital cards see the create-digital-card title instead of the
            // layout's default text.
            if (prefersDigitalCards()) {
                v.findViewById<TextView>(R.id.tvTitle).setText(R.string.create_digital_card)
            }

            v.setOnClickListener {
                BusEvent("cmdTryDigitalCard", "business cards collection").post()
            }
        }

        override fun bind(position: Int, item: SizeHolder) {}
    }

    inner class TemplatePreviewViewHolder(v: View, val viewType: Int) : AnimatedPreview.ViewHolder<SizeHolder>(this@TemplateSection, v) {
        private val lockedView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivLocked) }
        val autoCreateView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivAutoCreate) }
        var cellSize: Size?

        init {
            // A first size guess from the campaign's first visible format (or first format); bind
            // recomputes it for each item.
            val format = campaign?.formats?.firstOrNull { it.isVisible } ?: campaign?.formats?.firstOrNull()
            cellSize = getViewHolderSize(coverImage, format = format)
            if (viewType == VIEW_TYPE_LOCKED) {
                // 51 of 255, about 20 % alpha, of the theme background is laid over locked cells.
                lockedView.setBackgroundColor(themeBackgroundColor(lockedView.context).withAlpha(51))
            }
        }

        /**
         * Binds a preview cell. The transition name pairs the data key with the position so
         * shared-element transitions stay unique across rows.
         */
        override fun bind(position: Int, item: SizeHolder) {
            super.bind(position, item)
            val dataKey = recycler?.dataKey ?: return
            val format = (recycler as? TemplateSection)?.getFormatForTemplate(item)
            val template = item as DesignTemplate
            coverImage.transitionName = "${dataKey}_$position"
            val restrictedItem = item as? RestrictedTemplate
            val locked = viewType == VIEW_TYPE_LOCKED
            // A cell is unlocked for local templates (id 0), unlimited plans, free formats, or
            // templates whose ids are in the cached id set; locked rows are never unlocked.
            val unlocked = if (!locked) {
                template.id == 0L || hasUnlimitedTemplates() || format != null && format.isFree || template.id in Cache.cachedItemIds
            } else {
                false
            }
            cellSize = getViewHolderSize(
                coverImage, dataKey, position,
                format = format, knownSize = template.displaySize ?: template.originalSize
            )

            // The error placeholder gets no image, only the error text set below.
            if (template.isSelected) {
                this@TemplateSection.cancelImageLoad(coverImage)
            } else {
                loadPreview(position, template, dataKey, restrictedItem, format)
                // Restricted users see the lock only on locked rows. Others see it on premium
                // templates when they are not pro and the cell is not unlocked, or when the
                // template has placeholders and auto-create is enabled.
                lockedView.isVisible = if (isRestrictedUser()) {
                    locked
                } else {
                    template.isPremium && !isProUser() &&
                            (!unlocked || restrictedItem != null && restrictedItem.hasPlaceholders && isAutoCreateEnabled())
                }
                if (pickTemplateFlow == PickTemplateFlow.CREATE && isAutoCreateEnabled()) {
                    autoCreateView.isVisible = restrictedItem != null && restrictedItem.hasPlaceholders
                }
            }

            errorText?.visibility = if (template.isSelected) View.VISIBLE else View.GONE
        }

        /**
         * Loads the cached preview first, then the network one, then the alternative host if the primary one fails,
         * and finally the full size preview once something is shown.
         */
        fun loadPreview(position: Int, item: DesignTemplate, dataKey: String, restrictedItem: RestrictedTemplate?, format: LayoutFormat?) {
            // Builds request modifiers, then tries the cache, the network, and the alternative
            // host in turn. Each callback first checks that the holder still shows this position
            // and row, so a recycled holder is not overwritten.
            coverImage.scaleType = ImageView.ScaleType.FIT_CENTER
            val project = (recycler as? TemplateSection)?.project

            val applyPrintProduct: Recycler<SizeHolder>.(RequestCreator) -> Unit = {
                (item as? RestrictedTemplate)?.printProduct?.applyTo(it, preview = true)
            }
            // Resizes to the cell, or to 100 by 100 before a size is known.
            val resizeToFit: Recycler<SizeHolder>.(RequestCreator) -> Unit = {
                applyPrintProduct(this, it)
                it.resizeForRecycler(
                    this@TemplatePreviewViewHolder.cellSize ?: Size(100, 100), this, recyclerView,
                    dpToPixelSize(32), dpToPx(8).toInt(), windowWidth(fragment?.activity), item.id != 0L
                )
            }
            // The current drawable stays as the placeholder, so the sharper image replaces it
            // without a blank frame.
            val keepPlaceholder: Recycler<SizeHolder>.(RequestCreator) -> Unit = {
                applyPrintProduct(this, it)
                it.resizeToCell(this, recyclerView, dpToPixelSize(32), dpToPx(8).toInt())
                it.setPlaceholder(this@TemplatePreviewViewHolder.coverImage.drawable, false)
            }
            // Offline only and without fade, so a cache hit shows at once and a miss fails fast.
            val offlineFirst: Recycler<SizeHolder>.(RequestCreator) -> Unit = {
                resizeToFit(this, it)
                it.networkPolicy(NetworkPolicy.OFFLINE).noFade()
            }

            // Tablets in landscape use HUGE, other tablets LARGE, phones at least 420 dp wide
            // MEDIUM, and all other screens SMALL; the factor scales the full-preview URL.
            val layoutSize = if ((recycler?.fragment as? ScreenFragment)?.let { it.isTablet && it.isLandscape() } == true) {
                LayoutFormat.LayoutSize.HUGE
            } else if ((recycler?.fragment as? ScreenFragment)?.isTablet == true) {
                LayoutFormat.LayoutSize.LARGE
            } else if (screenSizeDp.x >= 420) {
                LayoutFormat.LayoutSize.MEDIUM
            } else {
                LayoutFormat.LayoutSize.SMALL
            }
            val scale = layoutSize.factor
            val url = item.getPreviewUrl(format, project)
            // With showPages false, every URL below comes from the whole template through
            // getPreviewUrlFor.
            val showPages = false
            val section = this@TemplateSection

            fun loadFullPreview() {
                // Without a format, the first loaded image gives the template its display size,
                // and the cell is rebound so it can be resized; on that rebind displaySize is
                // already set, so the full preview goes ahead.
                if (format == null && item.displaySize == null) {
                    item.displaySize = Size(coverImage.drawable.intrinsicWidth, coverImage.drawable.intrinsicHeight)
                    if (dataKey == recycler?.dataKey && position == currentPosition) {
                        recycler?.notifyItemChanged(position)
                        return
                    }
                }
                val fullUrl = if (showPages && restrictedItem != null) {
                    restrictedItem.pages[position - section.items.subList(0, position).count { it !is RestrictedTemplate }]
                        .getPreviewUrl(restrictedItem, format, project, scale = scale)
                } else {
                    item.getPreviewUrlFor(format, project, scale = scale)
                }
                // The full preview loads only when its URL differs from the one already shown.
                if (fullUrl != url && currentPosition == position && dataKey == recycler?.dataKey) {
                    loadImage(fullUrl, coverImage, modification = keepPlaceholder) { _, success ->
                        if (!success && currentPosition == position && dataKey == recycler?.dataKey) {
                            // Only URLs on a known thumbnail host have an alternative; the first
                            // matching host is used, and a successful alternative load reports the
                            // primary URL as broken.
                            for (host in UrlConfig.thumbnailHosts.values) {
                                if (fullUrl != null && fullUrl.startsWith(host)) {
                                    val fallbackUrl = if (showPages && restrictedItem != null) {
                                        restrictedItem.pages[position - section.items.subList(0, position).count { it !is RestrictedTemplate }]
                                            .getPreviewUrl(restrictedItem, format, project, true, scale)
                                    } else {
                                        item.getPreviewUrlFor(format, project, true, scale)
                                    }
                                    loadImage(fallbackUrl, coverImage, modification = keepPlaceholder) { _, loaded ->
                                        if (loaded && fullUrl != null && fallbackUrl != null && recycler?.activity != null) {
                                            reportBrokenImage(recycler?.activity, fullUrl, fallbackUrl)
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            }

            // Cache first; on a miss, the same URL is loaded from the network.
            loadImage(url, coverImage, modification = offlineFirst) { _, cached ->
                if (cached) {
                    loadFullPreview()
                } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                    loadImage(url, coverImage, modification = resizeToFit) loadImage@{ _, loaded ->
                        if (loaded) {
                            loadFullPreview()
                        } else {
                            // On a network failure the alternative host is tried, again cache
                            // first, then network.
                            if (currentPosition == position && dataKey == recycler?.dataKey) {
                                for (host in UrlConfig.thumbnailHosts.values) {
                                    if (url != null && url.startsWith(host)) {
                                        val fallbackUrl = if (showPages && restrictedItem != null) {
                                            restrictedItem.pages[position - section.items.subList(0, position).count { it !is RestrictedTemplate }]
                                                .getPreviewUrl(restrictedItem, format, project, true, scale)
                                        } else {
                                            item.getPreviewUrlFor(format, project, true, scale)
                                        }
                                        loadImage(fallbackUrl, coverImage, modification = offlineFirst) { _, fallbackCached ->
                                            if (fallbackCached) {
                                                loadFullPreview()
                                            } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                                                loadImage(fallbackUrl, coverImage, modification = resizeToFit) { _, fallbackLoaded ->
                                                    if (fallbackLoaded) {
                                                        if (url != null && fallbackUrl != null && recycler?.activity != null) {
                                                            reportBrokenImage(recycler?.activity, url, fallbackUrl)
                                                        }
                                                        loadFullPreview()
                                                    } else if (currentPosition == position && dataKey == recycler?.dataKey) {
                                                        coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                                    }
                                                }
                                            }
                                        }
                                        // Returns so that the CENTER_INSIDE fallback below applies
                                        // only when no host matched.
                                        return@loadImage
                                    }
                                }
                            }
                            // With nothing loaded, the placeholder drawable is centered instead of
                            // stretched.
                            if (currentPosition == position && dataKey == recycler?.dataKey) {
                                coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                            }
                        }
                    }
                }
            }
        }
    }
}
