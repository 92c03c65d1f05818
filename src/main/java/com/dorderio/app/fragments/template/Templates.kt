/*
 * Shows a scrollable grid of design templates for one layout format, a campaign of formats, a
 * search query, or the pages of one restricted template, and opens the one the user taps. onCreate
 * reads the fragment arguments, and fetchItems then picks a fetch path. Responses are cached in
 * Cache.templates under dataKey and pass through setItems, which filters by format, prepends a
 * blank or grid start item, inserts ads and interleaves free and premium templates. View holders
 * load thumbnails cache-first and start one preload batch of later thumbnails. All Picasso
 * requests carry imageTag(), or that tag plus a preload suffix, so they can be paused, resumed or
 * cancelled as a group.
 */
package com.dorderio.app.fragments.template

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Config
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.AnimatedPreview
import com.dorderio.app.model.FormatSection as BaseFormat
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.GridTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.LayoutFormat.LayoutSize
import com.dorderio.app.model.OurAd
import com.dorderio.app.model.OurAdSlot
import com.dorderio.app.model.PageThumbnail
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.SizeHolder as TemplateItem
import com.dorderio.app.model.VersionedEndpointsRepository
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.copyCachedImage
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.OurAdList
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.adsDisabled
import com.dorderio.app.utilities.aiLogoEnabled
import com.dorderio.app.utilities.allTemplatesUnlocked
import com.dorderio.app.utilities.animatedPreviewsSupported
import com.dorderio.app.utilities.autoCreateAlways
import com.dorderio.app.utilities.browsesAllCompanies
import com.dorderio.app.utilities.canCreateDigitalCard
import com.dorderio.app.utilities.collagesAsGrid
import com.dorderio.app.utilities.defaultCompanyKey
import com.dorderio.app.utilities.defaultGridLayout
import com.dorderio.app.utilities.fitCellSize
import com.dorderio.app.utilities.hasAiBranding
import com.dorderio.app.utilities.hasFunction
import com.dorderio.app.utilities.hasProPlan
import com.dorderio.app.utilities.hidesLockIcons
import com.dorderio.app.utilities.isAutoCreateAvailable
import com.dorderio.app.utilities.isBusinessApp
import com.dorderio.app.utilities.isCompactLayout
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.isCompanyUser
import com.dorderio.app.utilities.isDigitalCardApp
import com.dorderio.app.utilities.isNamedTemplatesFlavor
import com.dorderio.app.utilities.isPartnerApp
import com.dorderio.app.utilities.isWhiteLabel
import com.dorderio.app.utilities.projectFrom
import com.dorderio.app.utilities.restrictsFormats
import com.dorderio.app.utilities.searchDisabled
import com.dorderio.app.utilities.showsBottomNavigation
import com.dorderio.app.utilities.supportsGridTemplates
import com.dorderio.app.utilities.test.create
import com.dorderio.app.utilities.test.templatePicker
import com.dorderio.app.utilities.toast
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.displaySize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxInt
import com.dorderio.core.base.formatString
import com.dorderio.core.base.prefsOf
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.runLater
import com.dorderio.core.base.recycler.activity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.themeColor
import com.dorderio.core.base.userPrefs
import com.dorderio.core.fragment.Marker
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.IO
import com.dorderio.core.util.NETWORK
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.UI
import com.dorderio.core.util.errorToast
import com.dorderio.core.util.formatArgument
import com.dorderio.core.util.getObject
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.logD
import com.dorderio.core.util.logException
import com.dorderio.core.util.logI
import com.dorderio.core.util.logV
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.picasso
import com.dorderio.core.util.placeholderFrom
import com.dorderio.core.util.requestOf
import com.dorderio.core.util.requireArgs
import com.dorderio.core.util.resizeToFit
import com.dorderio.core.util.safeLaunch
import com.dorderio.core.util.setMargins
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.setEdgeEffectColor
import com.dorderio.core.util.toObject
import com.dorderio.core.util.withAlpha
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import dagger.hilt.android.AndroidEntryPoint
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Template list fragment that mixes in ad slots, animated previews, search and template actions.
 * Several callbacks exist in more than one supertype, so the overrides below name each supertype
 * explicitly and call every one of them.
 */
@AndroidEntryPoint
open class Templates : HiltTemplatesFragmentBase<TemplateItem>(), OurAdList<TemplateItem>, AnimatedPreview<TemplateItem>, Searchable,
    TemplateActions, Marker {

    companion object {
        /**
         * View type ids returned by getItemViewType. A normal template uses 0, ad types are
         * decided by OurAdList, and the header and pagination footer use -2 and -1.
         */
        const val VIEW_TYPE_BLANK_OR_GRID = 1
        const val VIEW_TYPE_BLANK = 2
        const val VIEW_TYPE_LOCKED = 3

        /**
         * Added to the image tag while a search is active, so a search list and the plain list for
         * the same format never pause or cancel each other's requests.
         */
        const val SEARCH_SUFFIX = "_SEARCH"
        /**
         * Added to a list's image tag for the low-priority preload requests, so preloading can be
         * paused while scrolling without stopping the thumbnails in view.
         */
        const val PRELOAD_QUEUE_SUFFIX = "_PRELOAD_QUEUE"

        /**
         * Bundle key for hasStartedPreloadingThumbs, so a restored fragment does not start a
         * second preload batch.
         */
        const val PRELOADING_STARTED_KEY = "HAS_STARTED_PRELOADING_THUMBS"

        /**
         * A null tag does nothing. With preload set, the suffix is added first: the tag "FLYER"
         * pauses the requests tagged "FLYER_PRELOAD_QUEUE" and leaves the ones tagged "FLYER"
         * running.
         */
        private fun pauseImageLoad(tag: String?, preload: Boolean = false) {
            if (tag != null) {
                val fullTag = if (preload) tag + PRELOAD_QUEUE_SUFFIX else tag
                if (preload) logD("Pause image load $fullTag")
                picasso.pauseTag(fullTag)
            }
        }

        /**
         * The counterpart of pauseImageLoad: it builds the same full tag, so a resume undoes a
         * pause made with the same tag and preload flag.
         */
        private fun resumeImageLoad(tag: String?, preload: Boolean = false) {
            if (tag != null) {
                val fullTag = if (preload) tag + PRELOAD_QUEUE_SUFFIX else tag
                if (preload) logD("Resume image load $fullTag")
                picasso.resumeTag(fullTag)
            }
        }
    }

    /**
     * Turns a templates path and its query string into the (url, environment) pair used for
     * non-search format fetches.
     */
    @Inject
    lateinit var versionedEndpointsRepository: VersionedEndpointsRepository

    /**
     * Source of layout formats and format sections for a company key, used to resolve format ids,
     * parent formats and refreshed format data.
     */
    @Inject
    lateinit var formatsRepository: FormatsRepository

    override var showAll = false
    override var project: Project? = null
    override var layoutFormat: LayoutFormat? = null
    override var restrictedTemplate: RestrictedTemplate? = null
    override var restrictions: JSONObject? = null
    /**
     * Set once in onCreate from the global ad switch, showAll and the format's allowsAds flag.
     * adsEnabled() also checks it.
     */
    var hideAds = false
    override var adIndex = 0
    var searchQuery = ""
    /**
     * True when the format is locked. A locked list does not paginate, fetch templates or prepare
     * previews, and its templates use the locked layout.
     */
    var restrictedFormat = false
    var openingTemplate = false
    /**
     * A template to open as soon as a refreshing fetch returns. It is cleared after every refresh
     * response, whether or not it was found.
     */
    var autoOpenTemplateId: Long? = null
    var openedTemplateId: Long? = null
    private var showTitle = false
    override var pendingId: Long? = null
    override var selectedId: Long? = null

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    /** Brand rules apply when the list was opened with restrictions. */
    override val brandRestricted: Boolean
        get() = restrictions != null

    override val companyIdOverride: String?
        get() = layoutFormat?.companyId?.toString()

    override fun hasRestrictedPages(): Boolean = showsTemplatePages()

    override fun hasMore(): Boolean = hasMorePages()

    override fun setProgressVisible(visible: Boolean) = setProgressVisibility(if (visible) View.VISIBLE else View.GONE)
    /**
     * Makes sure preloadThumbnails queues only one batch for the current items. It is read and
     * written inside synchronized(this), and it is reset when a page is added or the search
     * changes.
     */
    private var hasStartedPreloadingThumbs = false
    private var autoCreateEnabled = false
    private var insidePrintablesCampaign = false
    /**
     * When the list shows all formats, this limits it to printable or social media formats. It is
     * read from the argument ordinal in onCreate.
     */
    private var templateCollection: TemplateCollection? = null
    /**
     * Template id from argTemplateId, which is 0 when absent. setItems opens this template once
     * the list has items.
     */
    private var redirectTemplateId: Long? = null
    /**
     * Company id argument, with 0 read as absent. It is the second choice in companyIdForApi(),
     * after the format's own company.
     */
    internal var companyIdArg: Long? = null

    override val companyId: String
        get() = companyIdForApi()
    /**
     * Argument fallback for companyDomainForApi() when the format has no domain of its own.
     */
    private var companyDomain: String? = null
    override var pickTemplateFlow = PickTemplateFlow.CREATE
    /**
     * Thread-safe set, because ad impressions can be recorded off the main thread. isDisplayedAd
     * reads from it.
     */
    val displayedAds: MutableSet<TemplateItem> = Collections.newSetFromMap(ConcurrentHashMap<TemplateItem, Boolean>())

    override val playingItems: MutableSet<TemplateItem> = Collections.newSetFromMap(ConcurrentHashMap<TemplateItem, Boolean>())
    override val screen: Screen = Screen.TEMPLATES
    val listShadow: View? by FragmentLazyView<View>(this, R.id.vListShadow, true)
    var selectedPosition = -1
    /**
     * Layout formats of the current company. They are loaded only when the list mixes formats, and
     * are used to map each template's formatId to a LayoutFormat.
     */
    private val formats = ArrayList<LayoutFormat>()
    /**
     * Picasso holds Target objects only weakly, so preload targets are kept here by URL until
     * their load succeeds or fails. Without this, they could be collected mid-load.
     */
    internal val preloadTargets = HashMap<String, Target>()
    /**
     * Computed once on first use, so a later change to layoutFormat does not update this name.
     */
    val parentFormatName: String? by lazy { parentFormat()?.key }

    /**
     * Sizes a cell view to the aspect ratio of its format, or of knownSize, so it fits the grid
     * column. Without a format, or with an all-formats key, and with no project or known size, the
     * height is left to wrap content. Otherwise the height is set after the view is laid out,
     * using the fitted cell size with 10dp padding. It is never lower than minHeight, which
     * defaults to 16dp.
     */
    fun View.setRightCellSize(
        minHeight: Int = dpToPxInt(16),
        format: LayoutFormat? = layoutFormat,
        knownSize: Size? = null
    ) {
        val key = format?.getKey()
        if ((key == null || key.endsWith("_ALL_FORMATS")) && project == null && knownSize == null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            return
        }
        val view = this
        onLaidOut {
            view.layoutParams.height = fitCellSize(
                cellSize(format, knownSize), this, padding = dpToPx(10).toInt(),
                bottomOffset = this.paddingTop - this.height
            ).height.toInt()
            if (view.layoutParams.height < minHeight) view.layoutParams.height = minHeight
            view.requestLayout()
        }
    }

    fun companyDomainForApi(): String? = layoutFormat?.companyDomain ?: companyDomain

    open fun onTemplateImpression(item: TemplateItem) {}

    fun reservedViewTypes(): IntArray? = null

    /**
     * For all-formats lists, the format is passed as null and the format's id is passed as the
     * campaign id. For single-format lists it is the other way round. When the four-argument check
     * returns null, the base class decides.
     */
    override fun isDataTooOld(dataKey: String): Boolean {
        val searching = isSearching()
        val allFormats = isAllFormats()
        val format = if (allFormats) null else layoutFormat
        val campaignId = if (isAllFormats()) layoutFormat?.id else null
        return isDataTooOld(dataKey, searching, format, campaignId) ?: super<HiltTemplatesFragmentBase>.isDataTooOld(dataKey)
    }

    fun showsAdsBanner(): Boolean = !hasProPlan && !isCompanyUser

    /**
     * Two tags are handled separately. The visible-list tag keeps loading while the list is
     * visible or next to the current pager page, so swiping in shows images at once. The preload
     * tag runs only while the list is actually visible.
     */
    private fun updateImageLoad(isVisibleToUser: Boolean = visibleToUser) {
        if (!isVisibleToUser && !isNearCurrentPage()) pauseImageLoad() else resumeImageLoad()
        if (isVisibleToUser) resumeImageLoad(true) else pauseImageLoad(true)
    }

    /**
     * Only the CREATE flow has a header. The AI logo header always counts. Otherwise the digital
     * card banner counts only for business card formats: parent id in Config.businessCardFormatIds
     * for white-label builds, or parent format key in the BIZC micro app for other builds. It also
     * needs canCreateDigitalCard.
     */
    override val headerCount: Int get() {
        if (pickTemplateFlow == PickTemplateFlow.CREATE) {
            if (showsAiLogoHeader()) return 1
            if (isWhiteLabel) {
                val parentId = layoutFormat?.parentId?.toLong() ?: return 0
                if (parentId !in Config.businessCardFormatIds) return 0
            } else {
                val name = parentFormatName
                if (name == null || name !in MicroApp.BIZC.formatKeys) return 0
            }
            if (canCreateDigitalCard) return 1
        }
        return 0
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        onUserVisibilityChanged(isVisibleToUser)
        updateImageLoad(isVisibleToUser)
    }

    /**
     * Columns come from the display width divided by a minimum cell width per layout size, with
     * integer division. For example, MEDIUM on a phone in portrait with width 1080 gives 1080 /
     * 150 = 7. COLUMN never goes below 2. HAIRLINE and THINNEST, and THINNER or THIN outside their
     * tablet or landscape cases, fall through to a single column.
     */
    override val spanCount: Int get() {
        when (layoutSize()) {
            LayoutSize.HAIRLINE, LayoutSize.THINNEST -> {}
            LayoutSize.THINNER -> if (isLandscape() && isLargeTablet) return 2
            LayoutSize.THIN -> if (isLandscape() || isLargeTablet) return 2
            LayoutSize.TINY, LayoutSize.SMALL -> return max(1, displaySize().x / (if (!isTablet) 150 else 250))
            LayoutSize.MEDIUM -> return max(
                1, displaySize().x / (if (isTablet) 250 else if (isLandscape()) 140 else 150)
            )
            LayoutSize.LARGE -> return max(
                1,
                displaySize().x / (if (isTablet && isLandscape()) 200 else if (isTablet) 250 else if (isLandscape()) 120 else 150)
            )
            LayoutSize.HUGE -> return max(
                1,
                displaySize().x / (if (isTablet && isLandscape()) 180 else if (isTablet) 220 else if (!isLandscape()) 150 else 100)
            )
            LayoutSize.TALL -> return max(
                1,
                displaySize().x / (if (isTablet && isLandscape()) 150 else if (isTablet) 200 else if (isLandscape()) 90 else 150)
            )
            LayoutSize.COLUMN -> return max(
                2,
                displaySize().x / (if (isTablet && isLandscape()) 120 else if (isTablet) 150 else if (isLandscape()) 80 else 100)
            )
        }
        return 1
    }

    /**
     * The company key goes from most specific to least specific: the format's company, then the
     * companyId argument, then the app default.
     */
    fun companyIdForApi(): String =
        layoutFormat?.companyId?.toString() ?: companyIdArg?.toString() ?: defaultCompanyKey

    override fun insertAd(adPosition: Int, ad: OurAd): TemplateItem = OurAdSlot(adPosition, ad)

    /**
     * Reloads one restricted template on the network dispatcher. The JSON is normalized in place
     * before parsing. The fresh copy replaces every cached entry with the same id, so other lists
     * stay current. setItems(cachedItems) then expands the template into one row per page. The
     * caller must make sure restrictedTemplate is set.
     */
    private fun fetchBrandingTemplatePages() {
        lifecycleScope.launch(NETWORK) {
            val json = repository.fetchTemplate(
                restrictedTemplate!!.id,
                companyKey = if (showAll && browsesAllCompanies) "dorderio" else companyIdForApi()
            ).result
            val template = json?.let {
                RestrictedTemplate.normalizeTemplateJson(it, companyIdArg?.toString())
                it.toString().toObject<RestrictedTemplate>()
            }
            if (template != null) {
                restrictedTemplate = template
                for (list in Cache.templates.values) {
                    val index = list.indexOfFirst { (it as? RestrictedTemplate)?.id == template.id }
                    if (index > -1) list[index] = template
                }
                withContext(UI) {
                    setItems(cachedItems)
                    hideProgress()
                }
            } else {
                withContext(UI) {
                    hideProgress()
                    toast(this@Templates, R.string.could_not_fetch_templates)
                }
            }
        }
    }

    /**
     * Loads one page of brand templates. The dataKey is captured before the request, and each
     * result is checked against the current key. A response that comes back after the format or
     * query has changed then only updates the cache, not the visible list.
     */
    private fun fetchBrandingTemplates(refresh: Boolean) {
        val dataKey = this@Templates.dataKey
        val baseDataKey = baseDataKey()
        val paginationData = getPaginationData()
        var companyKey = "dorderio"
        // The shared "dorderio" key is used when browsing all companies. It is also used when the
        // company key is one of the two excluded keys.
        if (!showAll || !browsesAllCompanies) {
            // takeUnless gives null for either excluded key, and companyKey then stays on the
            // shared key.
            val key = companyIdForApi().takeUnless { it == "fluer" || it == Config.mainCompanyId.toString() }
            if (key != null) companyKey = key
        }
        // A refresh starts at offset 0. A next-page fetch starts after every item counted so far,
        // including templates that were dropped by the filter.
        val first = if (refresh) 0 else paginationData.itemCount
        val format = layoutFormat
        // Narrower formats fit more cells per screen, so they ask for larger pages. For example,
        // LARGE on a phone asks for 15 and HAIRLINE on a tablet asks for 200. Without a format, a
        // tablet keeps 50 and a phone uses 30.
        var limit = 50
        if (format != null || !isTablet) {
            limit = if (format != null) {
                when (layoutSize()) {
                    LayoutSize.HAIRLINE -> if (isTablet) 200 else 150
                    LayoutSize.THINNEST -> if (isTablet) 150 else 120
                    LayoutSize.THINNER -> if (isTablet) 120 else 100
                    LayoutSize.THIN -> if (isTablet) 100 else 80
                    LayoutSize.TINY -> if (isTablet) 80 else 50
                    LayoutSize.SMALL -> if (isTablet) 50 else 30
                    LayoutSize.MEDIUM -> if (isTablet) 30 else 20
                    LayoutSize.LARGE -> if (isTablet) 20 else 15
                    LayoutSize.HUGE -> if (isTablet) 15 else 10
                    LayoutSize.TALL -> if (isTablet) 10 else 8
                    LayoutSize.COLUMN -> if (isTablet) 8 else 6
                }
            } else {
                30
            }
        }
        // There are three endpoint shapes. A format that is not the collage collection and has an
        // active search goes straight to the business API with q. The same format without a search
        // goes through versioned endpoint resolution. No format, or the collage collection, uses
        // the company-wide search, with the query fixed to "collage" for collages. An all-formats
        // key means the format id is a campaign id, so the campaign path is used.
        val templatesApi: Pair<String, String> = if (format != null && format.getKey() != "COLLAGE_COLLECTION") {
            val path = (if (isAllFormats()) "brand/companies/%1\$s/campaigns/%2\$s/templates"
            else "brand/companies/%1\$s/formats/%2\$s/templates") + "?consume"
            if (isSearching()) {
                // Fills the company key and format id into the path, and the consume flag becomes
                // consume=true. The search text is URL-encoded, so spaces and symbols in queries
                // survive.
                val url = String.format(path + "=true", companyKey, layoutFormat!!.id) + "&q=" +
                        URLEncoder.encode(searchQuery, "utf-8") + "&limit=" + limit + "&first=" + first
                url to Config.businessApiUrl
            } else {
                // Unlike the search branch, this path prefers the company domain over the company
                // key.
                versionedEndpointsRepository.resolve(
                    String.format(path, companyDomainForApi() ?: companyKey, layoutFormat!!.id),
                    "=true&limit=$limit&first=$first"
                )
            }
        } else {
            val url = String.format("brand/companies/%s/templates?consume", companyKey) + "=true&q=" +
                    URLEncoder.encode(if (layoutFormat?.getKey() == "COLLAGE_COLLECTION") "collage" else searchQuery, "utf-8") +
                    "&limit=" + limit + "&first=" + first
            url to Config.businessApiUrl
        }
        // Credentials are added only for company users. The callback can arrive after the fragment
        // is gone, so it returns at once if the fragment is no longer alive.
        FirestarterK<JSONArray>(
            lifecycleScope, templatesApi.first, env = templatesApi.second, method = MethodType.GET,
            doNotAppendCredentials = !isCompanyUser
        ) { result: ApiResult<JSONArray> ->
            if (!this@Templates.isAlive()) return@FirestarterK
            val response = result.result
            // A request fails only when there is no body and the status is 300 or higher. The
            // empty view and the toast apply only if the list still shows the same dataKey.
            if (response == null && result.status >= 300) {
                if (dataKey == this@Templates.dataKey) {
                    if (isEmpty()) emptyView?.visibility = View.VISIBLE
                    if (visibleToUser) toast(this@Templates, R.string.could_not_fetch_templates)
                }
                hideProgress()
            } else {
                // A missing body with a success status is handled as an empty page.
                val array = response ?: JSONArray()
                // A refresh restarts pagination before the new page is counted, so itemCount ends
                // up as this page's length.
                if (refresh) {
                    paginationData.lastPage = 0
                    paginationData.itemCount = 0
                }
                // Defaults are written into the raw JSON before it is parsed into
                // RestrictedTemplate objects.
                RestrictedTemplate.applyTemplateDefaults(array, companyIdArg?.toString())
                // Deleted templates are dropped without a log. Templates without pages are dropped
                // and logged, because later page lookups index into pages.
                val templates: List<RestrictedTemplate> =
                    array.toString().toObject<List<RestrictedTemplate>>()?.filter { template ->
                        if (template.isDeleted) {
                            false
                        } else if (template.pages.isNotEmpty()) {
                            true
                        } else {
                            logException(Exception("Template ${template.slug} (${template.id}) has no pages"))
                            false
                        }
                    } ?: emptyList()
                // itemCount grows by the raw array length, not the filtered count, so the next
                // offset matches the server. morePages is true only when a full page came back
                // from the business API. With limit 20, 20 results keep paging and 13 stop it.
                if (screen != Screen.GENERATED_TEMPLATES) {
                    paginationData.itemCount = array.length() + paginationData.itemCount
                    paginationData.morePages = (templatesApi.second == Config.businessApiUrl ||
                            templatesApi.second == Config.businessApiUrl) && array.length() >= limit
                    // A refresh replaces the cached list and marks its age. A next page appends to
                    // the cache, and the cached list exists only if a refresh stored it earlier.
                    if (refresh) {
                        Cache.templates[dataKey] = templates.toMutableList<TemplateItem>()
                        // The cache is marked fresh here only when updateDataAge(dataKey, templatesApi) returns
                        // null.
                        if (updateDataAge(dataKey, templatesApi) == null) updateDataAge(dataKey)
                    } else {
                        Cache.templates[dataKey]?.addAll(templates)
                    }
                    if (dataKey == this@Templates.dataKey) {
                        if (refresh) setItems(templates) else addItems(templates)
                    }
                    hideProgress()
                } else if (refresh) {
                    Cache.templates[baseDataKey] = templates.toMutableList<TemplateItem>()
                    if (updateDataAge(baseDataKey, templatesApi) == null) updateDataAge(baseDataKey)
                    // Shown as fetched (fetching again here looped without end); picking one personalizes it
                    if (dataKey == this@Templates.dataKey) setItems(templates)
                    hideProgress()
                } else {
                    Cache.templates[baseDataKey]?.addAll(templates)
                }
                // The template is searched only in this response. Its position is its index in the
                // filtered response, not in the ad-filled item list.
                if (refresh && autoOpenTemplateId != null) {
                    val template = templates.firstOrNull { it.id == autoOpenTemplateId }
                    if (template != null) {
                        openedTemplateId = template.id
                        openTemplate(null, templates.indexOf(template), template)
                    } else {
                        errorToast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                    }
                }
                if (refresh) autoOpenTemplateId = null
                // Loading continues only while the same list is shown and the server still
                // returned rows. An empty page stops the chain.
                if (dataKey == this@Templates.dataKey && array.length() > 0) checkForNewPage()
            }
            logD("items.size: ${items.size}")
        }
    }

    /**
     * Ads show unless hidden for this list or switched off in user preferences. The preference
     * defaults to on.
     */
    fun adsEnabled(): Boolean =
        !hideAds && userPrefs().getBoolean("prefsKeyTemplatesAdsEnabled", true)

    fun onAdImpression(item: TemplateItem) {}

    /**
     * Mixed-format lists reload the company's formats first, so cached templates resolve to
     * up-to-date formats when refreshItems runs.
     */
    fun loadCachedItems() {
        if (showsMixedFormats()) {
            formats.clear()
            formats.addAll(formatsRepository.getLayoutFormats(companyIdForApi()))
        }
        refreshItems()
    }

    override fun updateItem(position: Int) {
        super<HiltTemplatesFragmentBase>.updateItem(position)
    }

    fun hasStableIds(): Boolean = false

    fun isAdPosition(i: Int): Boolean = items[i].isAd

    fun animatedPreviewsEnabled(): Boolean = animatedPreviewsSupported()

    override val TemplateItem.ad: OurAd?
        get() = (this as? OurAdSlot)?.ourAd

    override val TemplateItem.adPosition: Int
        get() = (this as? OurAdSlot)?.adPos ?: -1

    /**
     * Taps on ad slots are ignored. Auto-create is used only in the CREATE flow for brand
     * templates, and only when it is forced for everyone or the template allows it and the feature
     * is available.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        if (!item.isAd) {
            logI("PickTemplate: Tapped template from flow: $pickTemplateFlow")
            openTemplate(
                v, position, item,
                autoCreate = pickTemplateFlow == PickTemplateFlow.CREATE && item is RestrictedTemplate &&
                        (autoCreateAlways || item.autoCreate && autoCreateEnabled)
            )
        }
    }

    override fun getFormatForTemplate(template: TemplateItem): LayoutFormat? = template.format

    /**
     * Gives the ad spacing in items as whole rows: columns, plus one in landscape or on tablets,
     * times the preference interval, which defaults to 10. With 3 columns on a phone in portrait,
     * that is 3 * 10 = 30. In landscape it is 4 * 10 = 40.
     */
    fun adRowInterval(): Int {
        val interval = userPrefs().getInt("prefsKeyTemplatesAdRowInterval", 10)
        return (layoutSize().columns + (if (!isLandscape() && !isTablet) 0 else 1)) * interval
    }

    open fun baseDataKey(): String = dataKey

    fun animatedPreviewDelay(): Long = 200L

    /**
     * Order of precedence: templates embedded in the format, then the restricted template repeated
     * once per page, then the cached list under baseDataKey. Page rows are the same object
     * repeated, and binders later find the page index from the row position. Reading this can also
     * fill formats as a side effect.
     */
    override val cachedItems: List<TemplateItem> get() {
        if (showsMixedFormats() && formats.isEmpty()) formats.addAll(formatsRepository.getLayoutFormats(companyIdForApi()))
        layoutFormat?.templates?.let { return it }
        restrictedTemplate?.pages?.let { pages -> return pages.map { restrictedTemplate!! } }
        return Cache.templates[baseDataKey()] ?: emptyList()
    }

    /**
     * Ad view types get the ad holder. -2 is the single header, which is the AI logo header or the
     * digital card banner. -1 is the pagination footer from the base class.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<TemplateItem> =
        if (viewType.isAdView) {
            TemplateAdViewHolder(this, v)
        } else {
            when (viewType) {
                -2 -> if (showsAiLogoHeader()) AiHeaderViewHolder(v) else DigitalCardBannerViewHolder(v)
                -1 -> super<HiltTemplatesFragmentBase>.createViewHolder(v, viewType)
                VIEW_TYPE_BLANK_OR_GRID -> {
                    templatePicker.label.startFromBlankOrGrid.set(v)
                    BlankViewHolder(v)
                }
                VIEW_TYPE_BLANK -> {
                    templatePicker.label.startFromBlank.set(v)
                    BlankViewHolder(v)
                }
                else -> TemplateViewHolder(v)
            }
        }

    /**
     * Business apps use the full row interval, other apps a quarter of it, with integer division.
     * One is added when a blank or grid start item takes a slot. For example, 30 / 4 = 7 + 1 = 8.
     */
    override val adInterval: Int get() =
        (if (isBusinessApp) adRowInterval() else adRowInterval() / 4) +
                (if (!showsBlankTemplate() && !showsGridTemplate()) 0 else 1)

    /**
     * Only all-formats lists are filtered. A template stays only if its format resolves, is
     * published, matches the template collection, and is either unrestricted or part of the
     * template's campaign. Other lists return the same collection.
     */
    fun Collection<TemplateItem>.filtered(): Collection<TemplateItem> {
        if (isAllFormats()) {
            return filter { template ->
                val format = getFormatForTemplate(template)
                format != null && format.isPublished &&
                        (when (templateCollection) {
                            TemplateCollection.PRINTABLES -> format.isPrintable
                            TemplateCollection.SOCIAL_MEDIA -> format.isSocialMedia
                            else -> true
                        }) &&
                        (showAll || !restrictsFormats || isCompanyAdmin() || format.belongsTo(getCampaignFor(template)))
            }
        }
        return this
    }

    override fun onScreenHidden() {
        super<HiltTemplatesFragmentBase>.onScreenHidden()
        super<AnimatedPreview>.onScreenHidden()
    }

    override fun onUserVisibilityChanged(isVisible: Boolean) {
        super<HiltTemplatesFragmentBase>.onUserVisibilityChanged(isVisible)
        super<AnimatedPreview>.onUserVisibilityChanged(isVisible)
    }

    /**
     * A non-empty list gets a blank item or a grid start item, with blank taking precedence, in
     * front of the filtered templates, and then ads. An empty or null list goes straight to the
     * base class.
     */
    override fun setItems(items: Collection<TemplateItem>?) {
        if (!items.isNullOrEmpty()) {
            var collection: Collection<TemplateItem> = (
                if (showsBlankTemplate()) listOf<TemplateItem>(DesignTemplate()) + items.filtered()
                else if (showsGridTemplate()) listOf<TemplateItem>(GridTemplate(defaultGridLayout())) + items.filtered()
                else items.filtered()
            ).withAdsSet!!
            // Unless names are shown, the screen is the generated one, or there is a blank item,
            // templates are reordered so free and premium ones alternate. Items that are not brand
            // templates, such as ads and the grid start item, keep their indexes. With no ads,
            // free [u1, u2, u3] and premium [l1] become u1, l1, u2, u3. Once one kind runs out,
            // the rest of the other follows.
            if (!showsTemplateNames() && screen != Screen.GENERATED_TEMPLATES && !showsBlankTemplate()) {
                val ads = SparseArray<TemplateItem>()
                collection.forEachIndexed { i, item ->
                    if (item !is RestrictedTemplate) ads.put(i, item)
                }
                val sorted = ArrayList<TemplateItem>()
                val unlocked = collection.filter { it is RestrictedTemplate && !it.isPremium }.iterator()
                val locked = collection.filter { it is RestrictedTemplate && it.isPremium }.iterator()
                var addedUnlocked = false
                while (unlocked.hasNext() || locked.hasNext()) {
                    var adsCount = 0

                    // Ads keep the positions they were given
                    fun placeAds() {
                        while (ads.indexOfKey(sorted.size) > -1) {
                            val size = sorted.size
                            sorted.add(ads[size])
                            ads.remove(size)
                            // An item placed at index 0, such as the grid start item, is not
                            // counted. Only ads placed further down affect the alternation checks.
                            if (sorted.size > 1) adsCount++
                        }
                    }

                    placeAds()
                    // With no ads placed in this pass, one free and then one premium template are
                    // added. After an odd number of ads, only the kind opposite to the last one
                    // added goes next. After an even number, nothing is added and the next pass
                    // continues.
                    if (unlocked.hasNext() && (adsCount == 0 || adsCount % 2 == 1 && addedUnlocked)) {
                        sorted.add(unlocked.next())
                        placeAds()
                        addedUnlocked = true
                    }
                    if (locked.hasNext() && (adsCount == 0 || adsCount % 2 == 1 && !addedUnlocked)) {
                        sorted.add(locked.next())
                        addedUnlocked = false
                    }
                }
                // Ads whose original indexes lie past the end of the reordered templates are
                // appended in index order, since SparseArray keeps its keys sorted.
                while (ads.size() > 0) {
                    sorted.add(ads.valueAt(0))
                    ads.removeAt(0)
                }
                collection = sorted
            }
            super<HiltTemplatesFragmentBase>.setItems(collection)
            // Redirects open once the list has items. If the template is in the list, it opens
            // from its cell, and the id and the argument are cleared so a restored fragment does
            // not open it again.
            val templateIdToOpen = redirectTemplateId
            if (templateIdToOpen != null) {
                val index = this.items.indexOfFirst { (it as? DesignTemplate)?.id == templateIdToOpen }
                if (!isAlive()) return
                logI("PickTemplate: From redirect")
                if (index > -1) {
                    val template = this.items[index]
                    val holder = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(index))
                    openTemplate(holder?.itemView, index, template, fromRedirect = true)
                    redirectTemplateId = null
                    arguments?.remove("argTemplateId")
                    return
                }
                // The template is not in this list, so it is fetched by id and opened without a
                // source view. The index passed here is -1.
                lifecycleScope.launch {
                    val json = repository.fetchTemplate(
                        templateIdToOpen,
                        companyKey = if (showAll && browsesAllCompanies) "dorderio" else companyIdForApi()
                    ).result
                    val template = json?.let {
                        RestrictedTemplate.normalizeTemplateJson(it, companyIdArg?.toString())
                        it.toString().toObject<RestrictedTemplate>()
                    }
                    if (template != null) openTemplate(null, index, template, fromRedirect = true)
                    else toast(this@Templates, R.string.could_not_fetch_templates)
                }
            }
            return
        }
        super<HiltTemplatesFragmentBase>.setItems(items)
    }

    /**
     * A single-format list uses its own format for every item. A mixed list looks up the
     * template's formatId among formats. Collages shown as grids resolve to null outside the grid
     * screen. If nothing else matches, it falls back to layoutFormat.
     */
    val TemplateItem.format: LayoutFormat?
        get() {
            val fixedFormat = if (showsMixedFormats()) null else layoutFormat
            if (fixedFormat != null) return fixedFormat
            val matched = (this as? DesignTemplate)?.let { template -> formats.firstOrNull { it.id == template.formatId } }
            if (matched != null) return matched
            if (collagesAsGrid && layoutFormat?.getKey() == "COLLAGE_COLLECTION" && screen != Screen.GRID_TEMPLATES) return null
            return layoutFormat
        }

    /**
     * Partner apps show the header only for one fixed company's format, and not when the list is
     * nested inside a pager page. Other apps show it only for formats of the LOGO micro app. In
     * both cases the feature flag must be on.
     */
    private fun showsAiLogoHeader(): Boolean {
        if (isPartnerApp) {
            val format = layoutFormat ?: return false
            if (format.companyId != 184479L) return false
            if (parentScreen?.parentPager != null) return false
        } else {
            val key = layoutFormat?.getKey() ?: return false
            if (key !in MicroApp.LOGO.formatKeys) return false
        }
        return aiLogoEnabled
    }

    /**
     * The tag is made of the format key, the query with the search suffix, and a printables
     * marker. For example, "FLYER" with the query "sale" gives "FLYERsale_SEARCH". Lists with
     * equal tags share pause, resume and cancel. With no format, no query and no campaign, the tag
     * is empty and preloading is skipped.
     */
    private fun imageTag(): String {
        val key = layoutFormat?.getKey() ?: ""
        val search = searchQuery.nullIfEmpty()?.plus(SEARCH_SUFFIX) ?: ""
        return key + search + (if (insidePrintablesCampaign) "PRINTABLE_FORMATS" else "")
    }

    /**
     * For -1, the base class is called but its layout is replaced with the pagination progress
     * row.
     */
    override fun getLayoutResId(viewType: Int): Int =
        if (viewType.isAdView) {
            layoutSize().adLayoutId
        } else {
            when (viewType) {
                -2 -> if (showsAiLogoHeader()) R.layout.item_ai_logo_header else R.layout.fragment_tour_banner_digital_card
                -1 -> {
                    super.getLayoutResId(viewType)
                    R.layout.progress_pagination
                }
                VIEW_TYPE_BLANK_OR_GRID -> R.layout.item_blank_or_grid_templates
                VIEW_TYPE_BLANK -> R.layout.item_blank_template
                VIEW_TYPE_LOCKED -> R.layout.item_template_locked
                else -> R.layout.item_template
            }
        }

    fun showsSearchBar(): Boolean = !showsTemplatePages() && !searchDisabled

    /**
     * Picks the cell shape from the width/height ratio: 1000 x 500 passes 2.0 to
     * LayoutSize.fromRatio. All-formats lists are always MEDIUM. Without a format or project, the
     * most common formatId among the items is used. If no id is found, or its format is unknown,
     * the size is HUGE. A project must have at least one page.
     */
    private fun layoutSize(): LayoutSize {
        if (isAllFormats()) return LayoutSize.MEDIUM
        val format = layoutFormat
        val ratio: Double = if (format != null) {
            format.width.toDouble() / format.height
        } else {
            val project = project
            if (project == null) {
                val formatId = items.asSequence()
                    .mapNotNull { (it as? DesignTemplate)?.formatId }
                    .groupingBy { it }
                    .eachCount()
                    .maxByOrNull { it.value }
                    ?.key ?: return LayoutSize.HUGE
                val mostCommonFormat = formats.firstOrNull { it.id == formatId }
                mostCommonFormat?.let { it.width.toDouble() / it.height } ?: return LayoutSize.HUGE
            } else {
                project.pages.first().width.toDouble() / project.pages.first().height
            }
        }
        return LayoutSize.fromRatio(ratio)
    }

    /**
     * Test labels use the custom size, such as "85x55mm", or the format key, or the query. Bottom
     * padding is added once for a drawer activity and once more for an auto-create bar or bottom
     * navigation, so both can stack. Cells of changing size turn off fixed-size optimization.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        onRecyclerViewCreated()
        val format = layoutFormat
        if (format != null) {
            create.templateList.set(
                recyclerView,
                if (format.isCustom) "${format.width}x${format.height}${format.unit}" else format.getKey()
            )
        } else if (searchQuery.isNotEmpty()) {
            create.templateList.set(recyclerView, searchQuery)
        }
        recyclerView.setEdgeEffectColor(themeColor(this))
        val padding = dpToPx(5).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        if (parentScreen?.screen == Screen.FORMATS) setPaddingTop(recyclerView, dpToPx(64).toInt())
        if (activity is DrawerActivity) {
            setPaddingBottom(recyclerView, dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        }
        if (hasAutoCreateBar() || showsBottomNavigation) {
            setPaddingBottom(recyclerView, dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        }
        applyInsets(recyclerView)
        if (showsMixedFormats() || showsTemplateNames()) recyclerView.setHasFixedSize(false)
    }

    fun isAllFormats(): Boolean = layoutFormat?.getKey()?.endsWith("_ALL_FORMATS") == true

    /**
     * The base progress indicator is used only for a pager page that shows no template pages and
     * has an empty back stack. Any other case shows or hides the fragment's own progress.
     */
    override fun setProgressVisibility(visibility: Int) {
        if (!showsTemplatePages() && parentPager != null && isAlive() && parentFragmentManager.backStackEntryCount == 0) {
            super.setProgressVisibility(visibility)
        } else if (visibility == View.VISIBLE) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * Returns false only for a real single format. A null format, an all-formats key, and the
     * collage collection outside the grid screen all count as mixed.
     */
    private fun showsMixedFormats(): Boolean {
        val key = layoutFormat?.getKey()
        if (key != null && !key.endsWith("_ALL_FORMATS") &&
            (layoutFormat?.getKey() != "COLLAGE_COLLECTION" || screen == Screen.GRID_TEMPLATES)
        ) {
            return false
        }
        return true
    }

    fun showsTemplateNames(): Boolean = isNamedTemplatesFlavor

    /**
     * Cells vary in height when formats are mixed, or when the layout size spans several rows
     * outside the compact layout.
     */
    fun isVariableHeight(): Boolean =
        showsMixedFormats() || layoutSize().rowSpan(isLandscape(), isTablet) > 1 && !isCompactLayout

    /**
     * Looks up the section whose id equals the format's parentId. It uses the shared section list
     * when browsing all companies, and the company's sections otherwise. There is no result
     * without a parentId.
     */
    fun parentFormat(): BaseFormat? {
        val parentId = layoutFormat?.parentId?.toLong() ?: return null
        return (if (showAll && browsesAllCompanies) formatsRepository.dorderioFormats()
        else formatsRepository.getFormatSections(companyIdForApi())).firstOrNull { it.id == parentId }
    }

    fun supportsLongClick(): Boolean = true

    /** Animated previews are prepared once, before the first fetch. */
    private var playbackPrepared = false

    /**
     * The first fetch with previews enabled waits for preparePlayback and then calls itself again.
     * A project that needs details is fetched and cached, and then the fetch is repeated. Without
     * an activity nothing happens. Template pages are fetched only on refresh. A next-page request
     * for pages, a locked format or a dead fragment just hides progress.
     */
    override fun fetchItems(refresh: Boolean) {
        if (!restrictedFormat && animatedPreviewsEnabled() && !playbackPrepared) {
            lifecycleScope.launch {
                preparePlayback()
                playbackPrepared = true
                fetchItems(refresh)
            }
        } else {
            val project = project
            if (project != null && project.needsFetch) {
                val activity = activity
                if (activity != null) {
                    this.project?.fetchDetails(activity, false) { fetched ->
                        if (fetched != null) {
                            this.project = fetched
                            cacheProject(prefsOf(activity), fetched)
                            fetchItems(refresh)
                        } else {
                            hideProgress()
                            toast(activity, R.string.could_not_fetch_templates)
                        }
                    }
                }
            } else if (restrictedFormat) {
                hideProgress()
            } else if (refresh && showsTemplatePages()) {
                fetchBrandingTemplatePages()
            } else if (!showsTemplatePages() && isAlive()) {
                fetchBrandingTemplates(refresh)
            } else {
                hideProgress()
            }
        }
    }

    override val TemplateItem.previewUrl: String?
        get() = (this as? RestrictedTemplate)?.getResolvedPreviewUrl(false)

    override val TemplateItem.previewUrlFallback: String?
        get() = (this as? RestrictedTemplate)?.getResolvedPreviewUrl(true)

    /**
     * Grid items are checked first. A DesignTemplate with id 0 is the blank start item. In a
     * locked format every other template uses the locked layout. Everything else, including ads,
     * is left to OurAdList.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is GridTemplate) {
            VIEW_TYPE_BLANK_OR_GRID
        } else if (item is DesignTemplate) {
            if (item.id == 0L) VIEW_TYPE_BLANK else if (restrictedFormat) VIEW_TYPE_LOCKED else 0
        } else {
            super<OurAdList>.getItemViewType(position)
        }
    }

    fun showsTemplatePages(): Boolean = restrictedTemplate != null

    /**
     * The ad holder uses this to match ad height to template cells. A mixed list has no single
     * format, so it uses the project ratio or square.
     */
    fun defaultCellSize(): Size = cellSize(if (showsMixedFormats()) null else layoutFormat, null)

    override fun hasMorePages(): Boolean {
        if (!super.hasMorePages()) {
            // Even when the base says no more, a format with id 0 may keep paging up to
            // Dorderio.maxPages.
            return getPaginationData().lastPage < Dorderio.maxPages && layoutFormat?.id == 0L
        }
        return true
    }

    /**
     * Cell width is the display width less 10, split across spanCount, less 10 for margins. For
     * example, (1080 - 10) / 3 - 10 = 346.67. The height is the width divided by the ratio, taken
     * from the known size, then the format, then the project's first page, then 1. Both values go
     * through dpToPx.
     */
    fun cellSize(format: LayoutFormat?, knownSize: Size?): Size {
        val cellWidth = (displaySize().x - 10).toFloat() / spanCount - 10
        val ratio = if (knownSize != null) {
            knownSize.width / knownSize.height
        } else if (format != null) {
            format.width / format.height
        } else {
            val project = project
            if (project == null) 1f
            else project.pages.first().width.toFloat() / project.pages.first().height.toFloat()
        }
        val cellHeight = cellWidth / ratio
        logD("cellWidth: $cellWidth, cellHeight: $cellHeight")
        return Size(dpToPx(cellWidth), dpToPx(cellHeight))
    }

    override val isPaginated: Boolean get() = !restrictedFormat && canPaginate()

    /**
     * The key adds the company key and the template slug or format key to the base key. The query
     * is added only while isSearching(). For example, base_123_FLYER becomes base_123_FLYER_sale
     * during a search, so searches cache apart from the plain list.
     */
    override val dataKey: String get() {
        val companyKey = if (showAll && browsesAllCompanies) "dorderio" else companyIdForApi()
        val name = restrictedTemplate?.slug ?: layoutFormat?.getKey()
        val search = if (isSearching()) "_$searchQuery" else ""
        return "${super<HiltTemplatesFragmentBase>.dataKey}_${companyKey}_$name$search"
    }

    /**
     * A new page resets the preload flag so its thumbnails get their own preload batch. Added
     * items are filtered and get ads at the running interval.
     */
    override fun addItems(items: Collection<TemplateItem>) {
        if (!showsTemplatePages()) {
            synchronized(this) { hasStartedPreloadingThumbs = false }
        }
        super<HiltTemplatesFragmentBase>.addItems(items.filtered().withAdsAdd)
    }

    suspend fun exportThumbnail(view: View, i: Int, item: TemplateItem): Uri? = null

    /**
     * Needs grid support. With template pages or no format, it applies only to the add-page flows.
     * It never applies to all-formats lists. With a single format and support, it is always shown.
     */
    open fun showsGridTemplate(): Boolean {
        if (supportsGridTemplates) {
            if (showsTemplatePages() || layoutFormat == null) {
                val flow = pickTemplateFlow
                if (flow != PickTemplateFlow.ADD_PAGE && flow != PickTemplateFlow.EDITOR_ADD_PAGE) return false
            }
            if (!isAllFormats()) return true
        }
        return false
    }

    /**
     * Shown for the format with id 0, or in the named-templates flavor when restrictions allow
     * adding pages. Never for all-formats lists.
     */
    open fun showsBlankTemplate(): Boolean =
        (layoutFormat?.id == 0L || showsTemplateNames() && hasFunction(restrictions, "function_add_page")) &&
                !isAllFormats()

    fun isDisplayedAd(item: TemplateItem): Boolean = displayedAds.contains(item)

    /**
     * A fetch is needed for a project without details. Otherwise, unless the format is locked, it
     * is needed when a template list's cache needs refreshing or when previews are enabled.
     */
    fun needsFetch(): Boolean =
        project?.needsFetch == true ||
                !restrictedFormat && (!showsTemplatePages() && needsRefresh(dataKey) || animatedPreviewsEnabled())

    /**
     * In the add-page and change-template flows, a successful result for request 9100 is passed on
     * to the host activity, which then finishes.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val flow = pickTemplateFlow
        if ((flow == PickTemplateFlow.ADD_PAGE || flow == PickTemplateFlow.CHANGE_TEMPLATE) && requestCode == 9100) {
            if (resultCode == Activity.RESULT_OK) {
                activity?.setResult(resultCode)
                activity?.finish()
            }
        }
    }

    /**
     * Arguments are read before anything else uses the fields. The format comes from the
     * serialized argument, or from a format key looked up in the repository.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoCreateEnabled = isAutoCreateAvailable
        val args = requireArgs(this)
        pickTemplateFlow = args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: pickTemplateFlow
        layoutFormat = args.getObject("argLayoutFormat", object : TypeToken<LayoutFormat>() {})
            ?: formatArgument(this)?.let { key ->
                formatsRepository.getLayoutFormats(companyIdForApi()).firstOrNull { it.getKey() == key }
            }
        restrictedFormat = layoutFormat?.isLocked == true
        if (args.containsKey("argRestrictedTemplate")) {
            restrictedTemplate = args.getObject("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        }
        if (args.containsKey("argRestrictions")) {
            // The argument string must be valid JSON. The JSONObject constructor throws on
            // anything else.
            restrictions = JSONObject(args.getString("argRestrictions")!!)
        }
        companyIdArg = args.getLong("argCompanyId").takeUnless { it == 0L }
        companyDomain = args.getString("argCompanyDomain")
        project = projectFrom(args)
        showAll = args.getBoolean("argShowAll")
        showTitle = args.getBoolean("argShowTitle", false)
        if (args.containsKey("argTemplatesCollection")) {
            // The collection is stored as its enum ordinal.
            templateCollection = TemplateCollection.values()[args.getInt("argTemplatesCollection")]
        }
        redirectTemplateId = args.getLong("argTemplateId").takeUnless { it == 0L }
        args.restoreState(savedInstanceState)
        // Ads are off when disabled globally. With showAll they are also off when browsing all
        // companies or when the format does not explicitly allow them.
        hideAds = adsDisabled || showAll && (browsesAllCompanies || layoutFormat?.allowsAds != true)
        insidePrintablesCampaign = arguments?.getBoolean("argInsidePrintablesCampaign") == true
        hasStartedPreloadingThumbs = savedInstanceState?.getBoolean(PRELOADING_STARTED_KEY) == true
    }

    /**
     * Pending preloads are dropped and both tags are cancelled before the base class tears down
     * the views.
     */
    override fun onDestroyView() {
        preloadTargets.clear()
        val tag = imageTag()
        picasso.cancelTag(tag)
        picasso.cancelTag(tag + PRELOAD_QUEUE_SUFFIX)
        super<HiltTemplatesFragmentBase>.onDestroyView()
    }

    override fun onEventMainThread(event: BusEvent) {
        super<TemplateActions>.onEventMainThread(event)
        super<OurAdList>.onEventMainThread(event)
    }

    override fun onPause() {
        pausePreviews()
        super<HiltTemplatesFragmentBase>.onPause()
    }

    /**
     * Preloading starts over unless the query just matches the current format's title. An empty
     * query on a list without a format closes the screen. Any other query refetches.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        val format = layoutFormat
        if (format == null || !(format.title matchesQuery query)) {
            synchronized(this) { hasStartedPreloadingThumbs = false }
        }
        searchQuery = query
        if (query.isEmpty() && layoutFormat == null) {
            toolbarActivity?.toolbar?.collapseActionView()
            dismiss()
        } else {
            refresh()
        }
        return true
    }

    /**
     * A pull to refresh on a filled, unsearched list refreshes the parent pager, or the current
     * screen for template pages. Empty or searched lists refetch themselves through the base
     * class.
     */
    override fun onRefresh() {
        if (!isEmpty() && searchQuery.isEmpty()) {
            hideProgress()
            val pager = parentPager
            if (pager != null) {
                pager.refresh()
            } else if (showsTemplatePages()) {
                toolbarActivity?.currentScreen?.refresh()
            }
        } else {
            super<HiltTemplatesFragmentBase>.onRefresh()
        }
    }

    /**
     * Image loading is set before the base resume so visible cells get their requests. The title
     * is set only when the list stands alone, not as a pager page.
     */
    override fun onResume() {
        updateImageLoad()
        super<HiltTemplatesFragmentBase>.onResume()
        startPlayback()
        if (parentPager == null) {
            if (showTitle) {
                layoutFormat?.let { activity?.title = it.title }
            } else if (templateCollection == null) {
                activity?.setTitle(R.string.select_a_template)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
        // Saved together with the base state so a restored list does not queue the preload batch
        // again.
        outState.putBoolean(PRELOADING_STARTED_KEY, hasStartedPreloadingThumbs)
    }

    fun hasAutoCreateBar(): Boolean = parentFormat()?.isAutoCreateWithPlaceholders() == true && autoCreateEnabled

    /**
     * A query counts as a search only for template lists. A query matching the format title, the
     * printables label inside a printables campaign, or the parent format's name is treated as
     * browsing, so dataKey and the endpoint stay unchanged.
     */
    fun isSearching(): Boolean {
        if (!showsTemplatePages() && searchQuery.isNotEmpty()) {
            val format = layoutFormat
            if (format != null) {
                if (format.title.matchesCurrentQuery ||
                    insidePrintablesCampaign && stringOf(R.string.printables).matchesCurrentQuery
                ) {
                    return false
                }
                if (parentFormat()?.displayName == searchQuery) return false
            }
            return true
        }
        return false
    }

    /**
     * The format is first reloaded from the repository on the IO dispatcher, so dataKey and the
     * endpoints use current data. A stale cache then gets a full refresh. Otherwise progress is
     * shown and the base pull-to-refresh path runs.
     */
    override fun refresh() {
        safeLaunch(lifecycleScope) {
            val format = layoutFormat
            if (format != null) {
                val refreshed = withContext(IO) {
                    formatsRepository.getLayoutFormats(companyIdForApi()).firstOrNull { it.id == format.id }
                }
                if (refreshed != null) layoutFormat = refreshed
            }
            if (needsRefresh(dataKey)) {
                super<HiltTemplatesFragmentBase>.refresh()
            } else {
                showProgress()
                super<HiltTemplatesFragmentBase>.onRefresh()
            }
        }
    }

    /** Whether this list is on the visible page of the parent pager or next to it. */
    private fun isNearCurrentPage(): Boolean {
        val parent = parentScreen
        var notNear = false
        // Anything that cannot be checked, such as a missing parent, pager or current page
        // fragment, counts as near.
        if (parent != null && parent.isAdded && !parent.isRemoving) {
            val pager = parent.parentPager
            if (pager != null) {
                val parentPosition = parent.page
                val currentPage = pager.selectedPage
                val currentFragment = pager.pageFragments[currentPage] as ScreenFragment?
                if (currentFragment != null) {
                    // The parent must be within one page of the selected page. For example, with
                    // the parent at 2 and page 3 selected, this list must be the parent's last
                    // page, and a nested pager on page 3 must have its first page selected.
                    if (abs(parentPosition - currentPage) <= 1 && (parent !is Pager ||
                                page == (if (parentPosition < currentPage) parent.pages.lastIndex else 0))
                    ) {
                        if (currentFragment is PagerScreenFragment && currentFragment.selectedPage !=
                            (if (parentPosition < currentPage) 0 else currentFragment.pages.lastIndex)
                        ) {
                            notNear = true
                        }
                    } else {
                        notNear = true
                    }
                }
            }
        }
        return !notNear
    }

    fun preloadsImages(): Boolean = true

    private fun pauseImageLoad(preload: Boolean = false) {
        pauseImageLoad(imageTag(), preload)
    }

    fun animatesItems(): Boolean = true

    fun createScrollListener(): ScrollListener<*> = OptimizedImageLoadingScrollListener(this)

    /**
     * Runs only for a non-empty tag once the bound position has reached the last visible row. The
     * synchronized check-and-set lets only the first caller queue the batch.
     */
    private fun preloadThumbnails(position: Int, lastResizeWidth: Int, lastResizeHeight: Int) {
        val tag = imageTag().nullIfEmpty()?.plus(PRELOAD_QUEUE_SUFFIX)
        if (tag != null && position >= lastVisiblePosition) {
            val alreadyStarted = synchronized(this) {
                if (hasStartedPreloadingThumbs) {
                    true
                } else {
                    hasStartedPreloadingThumbs = true
                    false
                }
            }
            if (!alreadyStarted) {
                // Each later item gets one low-priority request that reads only from the disk
                // cache. It is resized like the visible cell, carries the preload tag, and its
                // target is kept in preloadTargets.
                items.drop(position + 1).forEachIndexed { i, item ->
                    var format = if (showsMixedFormats()) null else layoutFormat
                    if (format == null) {
                        format = (if (item is DesignTemplate) formats.firstOrNull { it.id == item.formatId } else null)
                            ?: layoutFormat
                    }
                    val product = (item as? RestrictedTemplate)?.printProduct
                    val index = i + position + 1
                    val url = if (showsTemplatePages() && item is RestrictedTemplate) {
                        // Page rows repeat one template, so the page index is the row index less
                        // the non-template rows before it. Index 5 with one ad before it maps to
                        // page 4.
                        item.pages[index - items.subList(0, index).count { it !is RestrictedTemplate }]
                            .buildUrlForProject(item, format, project)
                    } else {
                        (item as? DesignTemplate)?.getPreviewUrl(format, project)
                    }
                    if (url != null) {
                        val target = object : ThumbnailTarget(item, url) {
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                super.onBitmapFailed(e, errorDrawable)
                                // Fallbacks are tried only for URLs on known image hosts. The
                                // fallback target also keeps the original URL, so a success can
                                // copy the image between them.
                                if (SupportContact.imageHosts.values.none { url.startsWith(it) }) return
                                val fallbackUrl = (if (showsTemplatePages() && item is RestrictedTemplate) {
                                    item.pages[index - items.subList(0, index).count { it !is RestrictedTemplate }]
                                        .buildUrlForProject(item, format, project, true)
                                } else {
                                    (item as? DesignTemplate)?.getPreviewUrl(format, project, true)
                                }) ?: return
                                val fallbackTarget = ThumbnailTarget(item, url, fallbackUrl)
                                preloadTargets[fallbackUrl] = fallbackTarget
                                val fallbackCreator = requestOf(fallbackUrl, Picasso.Priority.LOW)
                                product?.applyTo(fallbackCreator, preview = true)
                                fallbackCreator.resize(lastResizeWidth, lastResizeHeight).centerInside()
                                    .networkPolicy(NetworkPolicy.OFFLINE).tag(tag).into(fallbackTarget)
                            }
                        }
                        preloadTargets[url] = target
                        val creator = requestOf(url, Picasso.Priority.LOW)
                        product?.applyTo(creator, preview = true)
                        creator.resize(lastResizeWidth, lastResizeHeight).centerInside()
                            .networkPolicy(NetworkPolicy.OFFLINE).tag(tag).into(target)
                    }
                }
            }
            // Preloads run only while the list is visible, alive and not scrolling. Otherwise the
            // preload tag is paused until the scroll listener or visibility changes resume it.
            if (visibleToUser && isAlive() && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                resumeImageLoad(true)
            } else {
                pauseImageLoad(true)
            }
        }
    }

    fun appBarShadow(): View? = if (parentPager == null) listShadow else null

    override fun remove(position: Int): TemplateItem? {
        val removed = super<HiltTemplatesFragmentBase>.remove(position)
        // Deferred so the adapter finishes the removal before visible holders are checked again.
        runLater { startPlayback() }
        return removed
    }

    /**
     * Business apps may put an ad in the first slot. Other apps start after the first ad row
     * interval.
     */
    override val firstAdPosition: Int get() = if (isBusinessApp) 0 else adRowInterval()

    private fun resumeImageLoad(preload: Boolean = false) {
        resumeImageLoad(imageTag(), preload)
    }

    override val fragment: ScreenFragment
        get() = this

    /**
     * Header row that posts a bus event to start AI logo creation. Partner apps put the assistant
     * name into its title.
     */
    inner class AiHeaderViewHolder(v: View) : ItemHolder(v, false) {
        private val tryNowButton by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<MaterialButton>(R.id.bTryNow) }

        init {
            tryNowButton.setOnClickListener {
                BusEvent("cmdTryAiLogo", "logos collection").post()
            }
            if (isPartnerApp) {
                v.findViewById<TextView>(R.id.tvTitle).text =
                    formatString(R.string.generate_logo_with_s_ai, SupportContact.aiAssistantName())
            }
        }

        override fun bind(position: Int, item: TemplateItem) = Unit

        /**
         * With AI branding, white-label builds tint an AI icon with the view's accent color, and
         * other builds clear the icon. The given leading and trailing characters are stripped from
         * the label.
         */
        override fun onPositionChanged(position: Int) {
            if (hasAiBranding) {
                val button = tryNowButton
                val icon = if (isWhiteLabel) {
                    button.iconTint = ColorStateList.valueOf(accentColorOfView(button))
                    R.drawable.editor_ai_write
                } else {
                    0
                }
                button.setIconResource(icon)
                button.text = button.text.toString().removePrefix("\u00a1").removeSuffix("!").removeSuffix("\uff01")
            }
        }
    }

    /**
     * Shared binding for template cells: cell size, lock and set badges, name and auto-create
     * icon. Subclasses load the image in bindTemplate.
     */
    abstract inner class BaseTemplateViewHolder(
        val vTemplate: View,
        v: View
    ) : AnimatedPreview.ViewHolder<TemplateItem>(this@Templates, v) {
        private val nameText by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvName) }
        val setLabel: View by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.tvSet) }
        val lockIcon: ImageView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<ImageView>(R.id.ivLocked) }
        private val autoCreateIcon by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.ivAutoCreate) }

        init {
            // Each cell gets the list's default size once. Mixed-format lists resize it again on
            // every bind.
            vTemplate.setRightCellSize()
            if (restrictedFormat) {
                // The lock overlay is the primary color at alpha 51 of 255, about 20 percent.
                lockIcon.setBackgroundColor(withAlpha(primaryColor(lockIcon.context), 51))
            }
        }

        override fun bind(position: Int, item: TemplateItem) {
            super.bind(position, item)
            val format = getFormatForTemplate(item)
            // Only DesignTemplate items reach this holder, because ads, headers and footers use
            // their own view types.
            val template = item as DesignTemplate
            vTemplate.transitionName = this@Templates.dataKey + "_" + position
            val restrictedItem = item as? RestrictedTemplate
            // A template counts as unlocked only outside a locked format, and only if all
            // templates are unlocked, its format is free, or its id is in the unlocked cache.
            val unlocked = !restrictedFormat &&
                    (allTemplatesUnlocked || format?.isFree == true || template.id in Cache.unlockedTemplateIds)
            if (showsMixedFormats()) {
                vTemplate.setRightCellSize(format = format, knownSize = template.displaySize ?: template.originalSize)
            }
            bindTemplate(position, template, restrictedItem, format)
            if (showsTemplateNames()) {
                nameText.text = template.name
                val name = template.name
                nameText.visibility = if (!name.isNullOrEmpty() && !showsTemplatePages() && restrictedItem != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            setLabel.visibility = if (!showsTemplatePages() && restrictedItem != null && restrictedItem.isSet) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (!restrictedFormat) {
                // The lock shows on premium templates unless names are shown or lock icons are
                // hidden. It shows when the template is still locked, or when it can be
                // auto-created.
                lockIcon.visibility = if (template.isPremium && !showsTemplateNames() && !hidesLockIcons &&
                    (!unlocked || restrictedItem != null && restrictedItem.autoCreate && autoCreateEnabled)
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            if (pickTemplateFlow == PickTemplateFlow.CREATE && autoCreateEnabled) {
                autoCreateIcon.visibility = if (restrictedItem == null || !restrictedItem.autoCreate) View.GONE else View.VISIBLE
            }
        }

        abstract fun bindTemplate(position: Int, item: DesignTemplate, restrictedItem: RestrictedTemplate?, format: LayoutFormat?)
    }

    /**
     * Cell for the blank or grid start item. A fixed-height grid with several columns stretches
     * the label to the row height. Otherwise the label is sized like a template cell, with a
     * taller minimum when no blank template is shown.
     */
    inner class BlankViewHolder(v: View) : BaseItemHolder(v) {
        val label: View by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.tvLabel) }
        val sizeText: TextView? by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView?>(R.id.tvSize) }

        init {
            if (!isVariableHeight() && spanCount != 1) {
                label.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            } else if (showsBlankTemplate()) {
                label.setRightCellSize()
            } else {
                label.setRightCellSize(dpToPxInt(24))
            }
        }

        override fun bind(position: Int, item: TemplateItem) {
            label.transitionName = this@Templates.dataKey + "_" + position
            sizeText?.text = layoutFormat?.sizeText
        }
    }

    /**
     * Banner row whose height is the carousel height less its 5dp margins. The action button's
     * bottom margin is halved, and a tap posts a digital card event.
     */
    inner class DigitalCardBannerViewHolder(v: View) : ItemHolder(v, false) {
        init {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                setMargins(params, dpToPxInt(5))
                params.height = dimenPx(R.dimen.banners_carousel_height) - params.topMargin - params.bottomMargin
            }
            if (isLandscape()) {
                v.findViewById<View>(R.id.ivCurveSlice)?.isVisible = true
            }
            if (isDigitalCardApp) {
                v.findViewById<TextView>(R.id.tvTitle).setText(R.string.create_digital_card)
            }
            val action = v.findViewById<View>(R.id.bAction)
            action.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin /= 2
            }
            action.setOnClickListener {
                BusEvent("cmdTryDigitalCard", "business cards collection").post()
            }
        }

        override fun bind(position: Int, item: TemplateItem) = Unit
    }

    /**
     * Pauses image loading while the list scrolls and resumes it when the list settles.
     */
    class OptimizedImageLoadingScrollListener(recycler: Templates) : ScrollListener<Templates>(recycler) {
        val isGrid: Boolean = recycler.screen == Screen.GRID_TEMPLATES

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            val templates = recycler ?: return
            // When the list settles, visible images resume only if this list is near the current
            // pager page. Preloads resume only when the list is visible.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (templates.isNearCurrentPage()) templates.resumeImageLoad()
                if (templates.visibleToUser && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    templates.resumeImageLoad(true)
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    templates.pauseImageLoad(true)
                }
            } else {
                // When scrolling starts, both tags are paused if the scroll state is still the new
                // state when the launched block runs.
                safeLaunch(templates.lifecycleScope) {
                    if (recyclerView.scrollState == newState) {
                        templates.pauseImageLoad()
                        templates.pauseImageLoad(true)
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Counts as the bottom when the list cannot scroll down but can scroll up. A list that
            // fits on one screen never reports.
            if (!recyclerView.canScrollVertically(1) && recyclerView.canScrollVertically(-1)) {
                val templates = recycler
                if (templates != null && !templates.hasMorePages()) {
                    // The event carries "custom" or the format key, or else the search query.
                    // Without a recycler nothing is tracked.
                    var value = recycler?.layoutFormat?.let { if (it.isCustom) "custom" else it.getKey() }
                    val event = (if (isGrid) "Grid t" else "T") + "emplates bottom reached"
                    val key: String
                    if (value != null) {
                        key = "format"
                    } else {
                        value = recycler?.searchQuery ?: return
                        key = "query"
                    }
                    Analytics.track(event, mapOf(key to value))
                }
            }
        }
    }

    /**
     * Ad cell sized after layout to match template cells. Its height spans all rows of a multi-row
     * layout: a 300 cell with 5 + 5 margins over 2 rows gives 620. A single column never shrinks
     * it below the ad view's own height.
     */
    class TemplateAdViewHolder(recycler: Templates, v: View) : OurAdList.AdViewHolder<TemplateItem>(recycler, v) {
        init {
            v.onLaidOut {
                val templates = this@TemplateAdViewHolder.recycler as? Templates ?: return@onLaidOut
                val params = v.layoutParams as ViewGroup.MarginLayoutParams
                val rowSpan = templates.layoutSize().rowSpan(templates.isLandscape(), templates.isTablet)
                params.height = templates.fitCellSize(
                    templates.defaultCellSize(), this, padding = dpToPx(10).toInt(),
                    bottomOffset = this.paddingTop - this.height
                ).height.toInt()
                val cellHeight = params.height
                if (rowSpan > 1) params.height = (params.topMargin + params.bottomMargin + cellHeight) * rowSpan
                if (params.height < adView.layoutParams.height && recycler.spanCount == 1) {
                    params.height = adView.layoutParams.height
                }
                v.requestLayout()
            }
        }
    }

    /** Preload target for the thumbnail helpers that hold a Templates reference of their own. */
    open class PreloadTarget(
        template: TemplateItem?,
        url: String,
        fallbackUrl: String? = null
    ) : com.dorderio.app.fragments.template.PreloadTarget(template, url, fallbackUrl)

    /**
     * Picasso target for one preload. It removes itself from preloadTargets under the same key it
     * was stored with, the fallback URL if set, else the URL.
     */
    open inner class ThumbnailTarget(
        val template: TemplateItem,
        val url: String,
        val fallbackUrl: String? = null
    ) : Target {
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            preloadTargets.remove(fallbackUrl ?: url)
            logV("Fail image load ${imageTag()}$PRELOAD_QUEUE_SUFFIX")
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            preloadTargets.remove(fallbackUrl ?: url)
            logV("Success image load ${imageTag()}$PRELOAD_QUEUE_SUFFIX")
            // A load from the fallback host calls copyCachedImage with both URLs.
            if (fallbackUrl != null) copyCachedImage(activity, url, fallbackUrl)
            // With no fixed format, the decoded size is recorded as the template's display size
            // for variable cells.
            if (layoutFormat == null && bitmap != null) {
                template.displaySize = Size(bitmap.width, bitmap.height)
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    /**
     * Cell that loads the template image in stages: the cached copy, then the network, then the
     * fallback host, and finally a 4x preview. Each stage after an async callback checks that the
     * holder still shows the same position.
     */
    inner class TemplateViewHolder(v: View) : BaseTemplateViewHolder(v.findViewById(R.id.ivCover), v) {

        override fun bindTemplate(position: Int, item: DesignTemplate, restrictedItem: RestrictedTemplate?, format: LayoutFormat?) {
            whenBound(position) {
                coverImage.scaleType = ImageView.ScaleType.FIT_CENTER
                val project = project
                val showsPages = showsTemplatePages()
                val tag = imageTag()
                var requestedSize: Point? = null

                // Every request is resized to fit the cell, and the resulting size is saved for
                // preloadNext. The print product applies its preview styling first.
                val sizeModifier: Recycler<TemplateItem>.(RequestCreator) -> Unit = {
                    (item as? RestrictedTemplate)?.printProduct?.applyTo(it, preview = true)
                    requestedSize = resizeToFit(
                        it, this, this.recyclerView, dpToPxInt(10),
                        this.recyclerView.paddingTop - this.recyclerView.height
                    )
                }
                // The upgrade request keeps the current drawable as placeholder, so the cell does
                // not flash empty while the sharper image loads.
                val placeholderModifier: Recycler<TemplateItem>.(RequestCreator) -> Unit = {
                    sizeModifier(this, it)
                    placeholderFrom(it, coverImage.drawable, false)
                }
                val errorModifier: Recycler<TemplateItem>.(RequestCreator) -> Unit = {
                    sizeModifier(this, it)
                    it.error(R.drawable.ic_broken_image_gray_24dp)
                }
                // The first attempt reads only the disk cache and does not fade, so cached cells
                // appear at once.
                val offlineModifier: Recycler<TemplateItem>.(RequestCreator) -> Unit = {
                    errorModifier(this, it)
                    it.networkPolicy(NetworkPolicy.OFFLINE).noFade()
                }

                // Starts the preload batch at the size this cell requested. Variable-height lists
                // pass height 0, so Picasso keeps each image's own aspect ratio.
                fun preloadNext() {
                    val size = requestedSize
                    if (size != null) {
                        (recycler as? Templates)?.preloadThumbnails(
                            position, size.x, if (this@Templates.isVariableHeight()) 0 else size.y
                        )
                    }
                }

                // After the first image appears, its intrinsic size is recorded once when there is
                // no format, and the item is rebound. Then the 4x preview replaces it. Preloading
                // starts after that upgrade, or at once if the URLs match.
                fun onImageLoaded(url: String?) {
                    if (requestedSize != null) {
                        logD("Finished image load $tag")
                        if (format == null && item.displaySize == null) {
                            item.displaySize = Size(coverImage.drawable.intrinsicWidth, coverImage.drawable.intrinsicHeight)
                            if (position == currentPosition) recycler?.updateItem(position)
                        }
                    }
                    val hdUrl = if (showsPages && restrictedItem != null) {
                        restrictedItem.pages[position - items.subList(0, position).count { it !is RestrictedTemplate }]
                            .scaledPreviewUrl(restrictedItem, format, project, scale = 4.0)
                    } else {
                        item.scaledPreviewUrl(format, project, scale = 4.0)
                    }
                    if (hdUrl == url) {
                        preloadNext()
                    } else if (currentPosition == position) {
                        loadImage(hdUrl, coverImage, tag, this, placeholderModifier) { _, loaded ->
                            if (loaded) {
                                preloadNext()
                            } else if (currentPosition == position) {
                                // A failed 4x image on a known host is retried from the fallback
                                // host. The loop stops after the first matching host.
                                for (host in SupportContact.imageHosts.values) {
                                    if (hdUrl != null && hdUrl.startsWith(host)) {
                                        val fallbackHdUrl = if (showsPages && restrictedItem != null) {
                                            restrictedItem.pages[position - items.subList(0, position).count { it !is RestrictedTemplate }]
                                                .scaledPreviewUrl(restrictedItem, format, project, true, 4.0)
                                        } else {
                                            item.scaledPreviewUrl(format, project, true, 4.0)
                                        }
                                        loadImage(fallbackHdUrl, coverImage, tag, this, placeholderModifier) { _, fallbackLoaded ->
                                            if (fallbackLoaded) {
                                                if (hdUrl != null && fallbackHdUrl != null) {
                                                    copyCachedImage(recycler?.activity, hdUrl, fallbackHdUrl)
                                                }
                                                preloadNext()
                                            }
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }

                val url = if (showsPages && restrictedItem != null) {
                    restrictedItem.pages[position - items.subList(0, position).count { it !is RestrictedTemplate }]
                        .buildUrlForProject(restrictedItem, format, project)
                } else {
                    item.getPreviewUrl(format, project)
                }
                // Cached copy first, then network, then the fallback host
                loadImage(url, coverImage, tag, this, offlineModifier) { _, cached ->
                    if (cached) {
                        onImageLoaded(url)
                    } else if (currentPosition == position) {
                        // The cache missed, so the same URL is loaded from the network with the
                        // broken-image drawable on failure.
                        loadImage(url, coverImage, tag, this, errorModifier) { _, loaded ->
                            if (loaded) {
                                onImageLoaded(url)
                            } else {
                                if (currentPosition == position) {
                                    // A network failure on a known image host moves to the
                                    // fallback URL, again cache first and then network.
                                    for (host in SupportContact.imageHosts.values) {
                                        if (url != null && url.startsWith(host)) {
                                            val fallbackUrl = if (showsPages && restrictedItem != null) {
                                                restrictedItem.pages[position - items.subList(0, position).count { it !is RestrictedTemplate }]
                                                    .buildUrlForProject(restrictedItem, format, project, true)
                                            } else {
                                                item.getPreviewUrl(format, project, true)
                                            }
                                            loadImage(fallbackUrl, coverImage, tag, this, offlineModifier) { _, fallbackCached ->
                                                if (fallbackCached) {
                                                    onImageLoaded(url)
                                                } else if (currentPosition == position) {
                                                    loadImage(fallbackUrl, coverImage, tag, this, errorModifier) { _, fallbackLoaded ->
                                                        if (fallbackLoaded) {
                                                            if (url != null && fallbackUrl != null) {
                                                                copyCachedImage(recycler?.activity, url, fallbackUrl)
                                                            }
                                                            onImageLoaded(url)
                                                        } else if (currentPosition == position) {
                                                            coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                                        }
                                                    }
                                                }
                                            }
                                            // Returns so the shared failure handling below does
                                            // not run while the fallback is loading.
                                            return@loadImage
                                        }
                                    }
                                }
                                // Without a fallback host, the broken image is centered rather
                                // than stretched.
                                if (currentPosition == position) {
                                    coverImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Width of [format], else of the first page of [project], times [scale]. */
private fun scaledWidth(format: LayoutFormat?, project: Project?, scale: Double): Double? =
    (format?.width?.toDouble() ?: project?.pages?.firstOrNull()?.width)?.times(scale)

/** Height of [format], else of the first page of [project], times [scale]. */
private fun scaledHeight(format: LayoutFormat?, project: Project?, scale: Double): Double? =
    (format?.height?.toDouble() ?: project?.pages?.firstOrNull()?.height)?.times(scale)

/** The page's preview at [scale] times the size of the format or project, to replace the first, smaller one. */
private fun PageThumbnail.scaledPreviewUrl(
    template: RestrictedTemplate, format: LayoutFormat?, project: Project?, fallback: Boolean = false, scale: Double = 1.0
): String = buildUrl(template, scaledWidth(format, project, scale), scaledHeight(format, project, scale), fallback)

/** The template's preview at [scale] times the size of the format or project, to replace the first, smaller one. */
private fun DesignTemplate.scaledPreviewUrl(
    format: LayoutFormat?, project: Project?, fallback: Boolean = false, scale: Double = 1.0
): String? = getPreviewUrl(scaledWidth(format, project, scale), scaledHeight(format, project, scale), fallback)
