/*
 * Shows online stickers and icons from a marketplace search, gets any needed license for an item,
 * and hands the chosen item to the rest of the app as bus events. Loading starts in fetchItems: it
 * waits for withSearchProvidersAndLicenses, then calls fetchFromMarketplace, whose paged response
 * goes through handleFetchFromMarketplace to setItems or addItems. A tap goes through onItemClick,
 * which may first resolve a vector URL, and then to onElementSelected, which picks one of several
 * routes: owned asset, license dialog, payment screen, license purchase, or direct selection.
 * onCreate must read the arguments before onSearchOptionsCreate runs. searchQuery,
 * selectedProviders and dataKey are shared by the cache, fetch and event code.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.MediaLicensePaymentActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.aiIconsEnabled
import com.dorderio.app.utilities.canBrowseMarketplace
import com.dorderio.app.utilities.canGenerateAiLogos
import com.dorderio.app.utilities.hasAiCredits
import com.dorderio.app.utilities.isLogoMakerMode
import com.dorderio.app.utilities.isSearchExpanded
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.showLicensedAssets as onBrandKitAssetsObtained
import com.dorderio.app.utilities.sanitizedForLog
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesDevServer
import com.dorderio.app.utilities.useAsset as viewInBrandKit
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.colorToHex
import com.dorderio.core.base.contentColor
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.drawableFromAttr
import com.dorderio.core.base.fitsNavigationBar
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getLongPref
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.putLongPref
import com.dorderio.core.base.putStringPref
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.contains
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.error
import com.dorderio.core.util.eventTag
import com.dorderio.core.util.formatAsHtml
import com.dorderio.core.util.inflate
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.launchWeakly
import com.dorderio.core.util.optionalString
import com.dorderio.core.util.positiveButton
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toJsonString
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException

/**
 * Open picker backed by the marketplace search; isStickerPicker is true only for the StickerPicker
 * subclass, which adds a header row.
 */
open class OnlineElementPicker : ElementPicker(), SearchOptions {
    override val screen: Screen
        get() = Screen.ONLINE_ELEMENT_PICKER

    override val categoryKey: String? = elementPicker.dropDown.stickerCategory.key
    override val searchFieldKey: String? = elementPicker.textField.searchStickers.key

    /**
     * When not empty, this replaces the stored default queries in marketplaceQuery, feeds dataKey
     * with dashes turned into spaces, and makes the AI header report "SMB" as its origin.
     */
    var fixedQuery: String = ""
    /**
     * Null means a new search string calls refresh() directly; otherwise the picker calls
     * refreshAll only while visible, and while hidden it follows a search only when the toolbar
     * search is expanded.
     */
    var searchOptionsQuery: String? = null
    var lastFilterQuery: String = ""
    /**
     * An empty set makes cachedItems empty, stops fetchItems from querying the marketplace, and,
     * once providers are loaded, selects the filtered empty view.
     */
    override var selectedProviders: MutableSet<String> = HashSet()
    var excludedSources: Set<String> = HashSet()
    var enabledFilters: Set<String> = HashSet()
    var excludedFilters: Set<String> = HashSet()
    override var filtersChanged = false
    var filtersExpanded = false
    /**
     * When true, licensed assets are selected at once instead of being shown first through
     * onBrandKitAssetsObtained.
     */
    var skipAssetConfirmation = false
    override var marketplaceConfig: SearchOptions.MarketplaceConfig? = null
    override var searchType: String = ""
    override var fixedSearchType: String? = null
    override var selectedCosts: MutableSet<String> = HashSet()
    override var selectedCollections: MutableSet<String> = HashSet()
    override var selectedOrientations: MutableSet<String> = HashSet()
    override var workspaceForCustomization: String = ""
    override var automationFlow = false
    override var showSearchOptionsWhenReady = false

    /**
     * Set in onCreate from an ordinal argument; -1 or a missing argument leaves it null.
     */
    var brandKitContext: BrandKitContext? = null
        private set
    var mediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE
        private set

    /**
     * Read from arguments. It makes onItemClick look up the vector URL first and is sent as the
     * flag of cmdMediaSelected.
     */
    private var addOwnElements = false
    private var showAi = true
    private var folderId = 0L

    /**
     * The AI header needs the showAi argument, an empty search and canGenerateAiLogos; typing any
     * query hides it.
     */
    private val showAiHeaderCondition: Boolean
        get() = showAi && searchQuery.isEmpty() && canGenerateAiLogos()

    override val hostActivity: ComponentActivity?
        get() = activity

    override val isStickerPicker: Boolean
        get() = this is StickerPicker

    /**
     * For example, a sticker picker with the AI header visible has 2 headers, and
     * getHeaderViewType puts the AI header at position 0.
     */
    override val headerCount: Int
        get() = (if (isStickerPicker) 1 else 0) + (if (showAiHeaderCondition) 1 else 0)

    // One lower when active filters may be hiding results
    override val emptyViewType: Int
        get() = -4 - if (searchQuery.isNotEmpty() && (selectedProviders.size < supportedProviders.size || excludedSources.isNotEmpty()))
            /**
             * Example: query "cat" with 2 of 3 providers selected gives -4 - 1 = -5, and
             * createDefaultViewHolder maps any type below -4 to EmptyFilteredResultsViewHolder.
             */
            1
        else if (Cache.imageProviders.isNotEmpty() && selectedProviders.isEmpty())
            /**
             * Providers loaded but none selected also gives -5; every other case gives -4 and uses
             * the parent's empty holder.
             */
            1
        else
            0

    /**
     * The count shown comes from a default preference and falls back to 70000 when it is not
     * stored.
     */
    override val signInMessage: String
        get() = formatString(
            R.string.sign_in_to_gain_access_to_more_than_d_customizable_stickers_and_icons,
            defaultPrefs().getInt("prefsKeyStickersAndIcons", 70000)
        )

    override val emptyMessageRes: Int
        get() = if (isSearching) R.string.no_results else 0

    override val fetchMoreAutomatically: Boolean = true

    override val supportsSearch: Boolean
        get() = true

    override val refreshOnResume: Boolean
        get() = false

    override val defaultSearchType: String
        get() = "business/marketplace/search/Vector"

    /**
     * A search query takes precedence over a category, which takes precedence over fixedQuery.
     * With prefix K: query "cat" gives "K_search_cat"; fixedQuery "hand-drawn" with no query or
     * category gives "K_search_hand drawn".
     */
    override val dataKey: String
        get() = searchCacheKey + when {
            supportsSearch && searchQuery.isNotEmpty() -> "_search_$searchQuery"
            category.isNotEmpty() -> "_$category"
            fixedQuery.isNotEmpty() -> "_search_${fixedQuery.replace('-', ' ')}"
            else -> ""
        }

    /**
     * Looks up the cache entry for dataKey and passes it through withLicensedAssets for
     * BrandKitLogoOrIcon; falls back to the parent's items when there is no entry.
     */
    override val cachedItems: List<Licenseable>
        get() = if (selectedProviders.isEmpty())
            emptyList()
        else
            Cache.editorElements[dataKey]?.withLicensedAssets(BrandKitLogoOrIcon::class.java) ?: super.cachedItems

    /**
     * Paging stops in the LIBRARY_LOGO flow and whenever canBrowseMarketplace is false.
     */
    override fun hasMorePages() = mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO && canBrowseMarketplace()

    /**
     * Also reports loading while SearchOptions is fetching providers; the setter writes only the
     * parent's flag, so that part cannot be cleared here.
     */
    override var isLoading: Boolean
        get() = super.isLoading || SearchOptions.loadingProviders
        set(value) {
            super.isLoading = value
        }

    /** Reloads the list with the current search options. */
    override fun refreshSearch() = refresh()

    /**
     * Licensed items always use view type 0, whatever the parent would choose.
     */
    override fun getItemViewType(position: Int): Int =
        if (!isLicensed(items[position])) super.getItemViewType(position) else 0

    override fun getHeaderViewType(position: Int): Int =
        if (position == 0 && showAiHeaderCondition) -2 else super.getHeaderViewType(position)

    override fun getHeaderLayoutId(viewType: Int): Int =
        if (viewType == -2) R.layout.item_ai_logo_header else super.getHeaderLayoutId(viewType)

    override fun createHeaderViewHolder(v: View, viewType: Int): RecyclerItemHolder<Licenseable> =
        if (viewType == -2) AiHeaderViewHolder(v) else super.createHeaderViewHolder(v, viewType)

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerItemHolder<Licenseable> =
        if (viewType < -4) EmptyFilteredResultsViewHolder(v) else super.createDefaultViewHolder(v, viewType)

    /**
     * When own elements are added and the element's url still equals its id (parseElements sets
     * this when svg_url was missing), the sticker is fetched by id and its url replaced with
     * svg_url before selection continues.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]
        val element = item as? EditorElement
        if (addOwnElements && element != null && item.url == element.id)
            lifecycleScope.launchSafely {
                setRefreshing(true)
                val response = Dorderio.repository.request<JSONObject>(
                    "api/search/sticker?id=${element.id}",
                    null,
                    Constants.searchApiUrl,
                    method = MethodType.GET
                )
                if (response.result != null) {
                    withContext(backgroundDispatcher()) {
                        element.url = response.result!!.optString("svg_url", element.url)
                    }
                }
                // Selection goes ahead only when the lookup returned a result; otherwise only an
                // error toast is shown.
                if (response.result != null) {
                    finishRefresh()
                    super.onItemClick(v, position)
                } else {
                    toastError()
                }
            }
        else
            super.onItemClick(v, position)
    }

    /**
     * Routes a pick by checking, in order: an owned brand kit asset, pending acceptance of the
     * sstk provider's license terms, an unpaid paid item, a purchasable item, free use, and
     * finally editor handling in the parent.
     */
    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        val includedInSubscription = item.includedInSubscription
        val requiresLicense = !includedInSubscription
        val licensed = isLicensed(item, requiresLicense)
        // Editing means a brand kit editor context inside EditorActivity. It skips the payment,
        // purchase and direct-selection routes and falls through to the parent.
        val isEditing = brandKitContext?.isEditor == true && activity is EditorActivity
        val asset = item.asset

        // The item already has a brand kit asset, so no license step is needed. The picker closes,
        // or in a drawer activity shows the asset in the brand kit, and posts
        // cmdBrandKitElementSelected.
        if (asset != null) {
            trackElementSelected(item)
            if (activity !is DrawerActivity)
                goBack()
            else
                activity?.viewInBrandKit(asset)
            BusEvent(
                "cmdBrandKitElementSelected",
                eventTag,
                data = asset,
                extra = brandKitContext,
                pickingFlow = mediaPickingFlow
            ).send()
        } else if (
            !licensed &&
            item.paid &&
            item.provider == "sstk" &&
            userPrefs.getLongPref("prefsKeyTimeAcceptedShutterstockLicense") <= userPrefs.getLongPref("prefsKeyShutterstockLicenseLastUpdated")
        ) {
            // This branch runs when the stored acceptance time is not newer than the terms'
            // last-updated time. The time is taken when the dialog opens; after Accept stores it,
            // the re-entered onElementSelected fails this check and moves on to the next route.
            val timeAccepted = System.currentTimeMillis()
            alertCompat {
                val textView = this@OnlineElementPicker.inflate(R.layout.dialog_text) as TextView
                val company = SupportContact.company
                val licenseUrl = defaultPrefs().getString("prefsKeyShutterstockLicenseUrl", SupportContact.shutterstockLicenseUrl)!!
                textView.text = formatString(
                    R.string.you_can_use_all_shutterstock_imagery_in_s1_etc_accept_s2,
                    company,
                    licenseUrl
                ).formatAsHtml()!!
                SelectableLinkMovementMethod.applyTo(this@OnlineElementPicker, textView, false)
                setCustomView(textView)
                positiveButton(R.string.accept_license) {
                    userPrefs.putLongPref("prefsKeyTimeAcceptedShutterstockLicense", timeAccepted)
                    onElementSelected(item, v, position)
                }
                cancelButton { }
            }.showDialog()
        } else if (!licensed && !includedInSubscription && !isEditing && item.paid) {
            trackElementSelected(item)
            // The transition name combines dataKey and position, so it differs across searches and
            // rows.
            val transitionName = "${dataKey}_$position"
            // If the fragment has no activity, nothing happens after tracking.
            val intent = activity?.createIntent(
                MediaLicensePaymentActivity::class.java,
                "item" to item.toJsonString(),
                "text" to eventTag,
                "argBrandKitContext" to (brandKitContext?.ordinal ?: -1),
                "argMediaPickingFlow" to mediaPickingFlow.name,
                "argTransitionName" to transitionName
            ) ?: return
            // The same request code is checked in onActivityResult, which finishes a non-drawer
            // host activity when payment succeeds.
            startActivityForResult(intent, 4122)
        } else if (!isEditing && item.purchaseJson != null && item.paid && mediaPickingFlow != MediaPickingFlow.LIBRARY_LOGO) {
            // This branch covers paid items that carry purchase data but are not blocked by the
            // payment branch above, outside the LIBRARY_LOGO flow.
            showProgress(R.string.processing)
            // The weak reference lets the callback check whether the fragment is still alive
            // before acting on the result.
            val reference = WeakReference(this)
            activity?.obtainLicense(
                item.joPurchase,
                thumbFilledFormat = item.thumbSize,
                contentType = item.contentType,
                brandKitContext = brandKitContext,
                brandKitAssetType = BrandKitAssetType.ICON
            ) { assets ->
                val licenseActivity = this
                // Prefers the first BrandKitLogoOrIcon among the obtained assets; without one, it
                // posts cmdMediaSelected built from the item's license data after 500 ms.
                val selectObtained = {
                    trackElementSelected(item)
                    if (licenseActivity !is DrawerActivity) licenseActivity.finish()
                    val element = assets?.firstOrNull { it is BrandKitLogoOrIcon } as? BrandKitLogoOrIcon
                    if (element != null) {
                        BusEvent(
                            "cmdBrandKitElementSelected",
                            eventTag,
                            data = element,
                            extra = brandKitContext,
                            pickingFlow = mediaPickingFlow
                        ).send()
                    } else {
                        BusEvent(
                            "cmdMediaSelected",
                            eventTag,
                            obj = brandKitContext,
                            media = Media(Media.typeOnlineUrl).apply { copyLicenseDataFrom(item) },
                            mediaPickingFlow = mediaPickingFlow,
                            flag = addOwnElements
                        ).postDelayed(500L)
                    }
                }
                // With assets and a live fragment, selection is either immediate or goes through
                // the asset confirmation. Without assets, selection is retried only if
                // includedInSubscription was true at the start and is false now.
                if (assets != null && skipAssetConfirmation && reference.get()?.isAlive == true) {
                    selectObtained()
                } else if (assets != null && reference.get()?.isAlive == true) {
                    onBrandKitAssetsObtained(assets, selectObtained)
                } else if (
                    reference.get()?.isAlive == true &&
                    !requiresLicense &&
                    !item.includedInSubscription
                ) {
                    onElementSelected(item, v, position)
                }
            }
        } else if (!isEditing) {
            // Free or already licensed items: the picker closes first and the media event follows
            // 500 ms later.
            trackElementSelected(item)
            goBack()
            BusEvent(
                "cmdMediaSelected",
                eventTag,
                obj = brandKitContext,
                media = Media(Media.typeOnlineUrl).apply { copyLicenseDataFrom(item) },
                mediaPickingFlow = mediaPickingFlow,
                flag = addOwnElements
            ).postDelayed(500L)
        } else {
            // Reached only while editing, after the license-dialog and payment routes were
            // skipped.
            super.onElementSelected(item, v, position)
        }
    }

    /**
     * Drops entries without a url, with a url starting with "/", or marked isText = 1. An entry
     * missing id, name or url throws, is logged and skipped, while coroutine cancellation is
     * rethrown.
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> =
        (0 until jaData.length()).map {
            jaData.getJSONObject(it).let { jo -> if (isDataWrapped) jo.getJSONObject("data") else jo }
        }.filter {
            it.optionalString("url") != null &&
                    !it.optString("url").startsWith("/") &&
                    it.optInt("isText") != 1
        }.mapNotNull {
            try {
                EditorElement(
                    it.getString("id"),
                    ElementType.sticker
                ).apply {
                    description = it.getString("name")
                    // Missing dimensions default to 200 x 200.
                    size = Size(it.optInt("width", 200), it.optInt("height", 200))
                    thumbUrl = it.getString("url")
                    // Without svg_url the url falls back to the id, which marks the icon clean and
                    // is the state that onItemClick checks for.
                    url = it.optString("svg_url", id)
                    cleanIcon = url == id || it.optInt("clean") == 1
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error(Exception(sanitizedForLog("Broken icon: $it"), e))
                null
            }
        }

    /**
     * Becoming visible rebroadcasts the current query so the shared search field shows this
     * picker's text.
     */
    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser)
            BusEvent("cmdNewSearchString", searchQuery, item = screen).send()
    }

    /**
     * Both branches run after providers and licenses are ready; super.fetchItems is called right
     * after scheduling, without waiting for that.
     */
    override fun fetchItems(refresh: Boolean) {
        withSearchProvidersAndLicenses { configured ->
            val query = marketplaceQuery()
            val key = dataKey
            // Results replace the list on refresh and append otherwise; a null list means the
            // request failed.
            if (configured && selectedProviders.isNotEmpty()) {
                fetchFromMarketplace(refresh, query) { elements ->
                    if (elements == null)
                        toastError()
                    else if (refresh)
                        setItems(elements)
                    else
                        addItems(elements)
                    finishRefresh()
                }
            } else if (key == dataKey) {
                if (configured && refresh)
                    refreshItems()
                else if (!configured && isUserVisible)
                    toastError()
                finishRefresh()
            }
        }
        super.fetchItems(refresh)
    }

    /**
     * Example page number: with lastPage 3, a refresh requests page 1 and a follow-up requests
     * page 4. The marketplace config is fetched in parallel if it is still missing.
     */
    fun fetchFromMarketplace(
        refresh: Boolean,
        query: String = marketplaceQuery(),
        callback: (List<Licenseable>?) -> Unit
    ) {
        // The results are applied only while the search type is still the one asked for.
        val key = searchType
        // The pagination snapshot is taken before the request and handed to the handler with the
        // response.
        val pageData = getPaginationData()
        if (marketplaceConfig == null) {
            launchWeakly(scope = lifecycleScope) {
                getMarketplaceConfig()
            }
        }
        val path = searchUrl(query, pageSize, if (!refresh) 1 + pageData.lastPage else 1)
        FirestarterK<JSONArray>(
            lifecycleScope,
            path,
            env = Constants.apiUrl,
            method = MethodType.GET
        ) { response ->
            handleFetchFromMarketplace(path, refresh, pageData, this, key, callback, response)
        }
    }

    /**
     * Loads sticker categories from the search API; a failed response is ignored.
     */
    override fun fetchCategories() {
        FirestarterK<JSONArray>(
            lifecycleScope,
            "api/search/category?type=sticker",
            env = Constants.searchApiUrl,
            method = MethodType.GET
        ) { response ->
            response.result?.let { onCategoriesLoaded(it) }
        }
    }

    /**
     * searchQuery always wins. Otherwise fixedQuery is used, or else a random entry from the
     * stored default list, which falls back to "icon" and "logo" when empty, so empty searches can
     * show different results on each refresh.
     */
    fun marketplaceQuery(): String {
        val queries: List<String> = if (fixedQuery.isNotEmpty())
            listOf(fixedQuery.replace('-', ' '))
        else
            defaultPrefs().getObject(
                "prefsKeyDefaultElementSearchQueries",
                object : TypeToken<MutableList<String>>() {},
                "[]"
            ).apply {
                if (isEmpty()) {
                    add("icon")
                    add("logo")
                }
            }
        return searchQuery.ifEmpty { queries.random() }
    }

    /**
     * In a drawer activity the list gets extra bottom padding equal to the bottom navigation
     * height.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        elementPicker.stickerList.set(recyclerView)
        if (activity is DrawerActivity) {
            val view = recyclerView
            view.setBottomPadding(dimenPx(R.dimen.bottom_navigation_height) + view.paddingBottom)
            recyclerView.fitsNavigationBar()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Media license payment finished
        if (requestCode == 4122 && resultCode == Activity.RESULT_OK && activity !is DrawerActivity)
            activity?.finish()
    }

    /**
     * The arguments must be read before onSearchOptionsCreate, and the last search saved for this
     * searchOptionsId is restored only when no query was set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (args.containsKey("argMediaPickingFlow")) {
            mediaPickingFlow =
                MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)
        }
        addOwnElements = args.getBoolean("argAddOwnElements")
        showAi = args.getBoolean("showAi", true)
        brandKitContext =
            args.getInt("argBrandKitContext", -1).let {
                // The integer argument indexes BrandKitContext.values() directly, so it must be a
                // valid ordinal.
                if (it < 0) null else
                    BrandKitContext.values()[it]
            }

        // Without arguments the current folderId, 0 by default, is kept.
        folderId = arguments?.getLong("argFolderId", folderId) ?: folderId

        onSearchOptionsCreate(savedInstanceState, arguments)

        if (searchQuery.isEmpty())
            searchQuery = userPrefs.getStringPref("prefsKeyLastSearchFor_$searchOptionsId")
    }

    override fun onEventMainThread(event: BusEvent) {
        super<ElementPicker>.onEventMainThread(event)

        onSearchOptionsEvent(event)

        when (event.command) {
            "cmdElementsCacheUpdated" ->
                if (event.text == dataKey)
                    // Only the cache entry for this picker's current dataKey triggers a reload.
                    refreshItems()

            "cmdNewSearchString" ->
                if (event.number != 0) {
                    // While hidden, only follow searches typed into the open search of the host activity
                    if (!isUserVisible) {
                        if (searchOptionsQuery == null) return
                        val toolbar = toolbarActivity
                        if (toolbar == null || !toolbar.isSearchExpanded) return
                    }
                    // A repeated query is ignored unless the list is empty, which avoids reloading
                    // the same results.
                    if (!isEmpty() && searchQuery == event.text) return
                    searchQuery = event.text!!
                    // Saved per searchOptionsId, which is what onCreate restores.
                    userPrefs.putStringPref("prefsKeyLastSearchFor_$searchOptionsId", searchQuery)
                    if (searchOptionsQuery == null)
                        refresh()
                    else if (isUserVisible)
                        refreshAll(query = searchQuery)
                }

            "cmdNotifyProUnlocked" ->
                notifyItemsChanged()

            "cmdNotifyPaymentSuccessful" -> {
                // A payment refreshes the list only when the event text is in the role_based array
                // of the push data.
                val roleBased = Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("role_based")
                if (roleBased != null && roleBased.contains(event.text))
                    refreshItems()
            }

            "cmdNotifyOwnedLicensesChanged" ->
                refreshItems()
        }
    }

    /**
     * The AI header row. Its button reports an origin label chosen in order: editor, fixed query,
     * images screen, or plain picker.
     */
    inner class AiHeaderViewHolder(v: View) : StaticHolder(v) {
        private val bTryNow: MaterialButton by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<MaterialButton>(R.id.bTryNow)
        }

        init {
            bTryNow.setOnClickListener {
                val picker = this@OnlineElementPicker
                val from = if (picker.brandKitContext?.isEditor == true && picker.activity is EditorActivity)
                    "editor"
                else if (picker.fixedQuery.isNotEmpty())
                    "SMB"
                else if ((picker.parentFragment as? ScreenFragment)?.screen == Screen.IMAGES)
                    "images"
                else
                    "image picker"

                // On the images screen a cmdTryAiLogo event is sent; elsewhere the tap is tracked
                // and an AI image request is posted, tagged with the activity's hash code.
                if ((picker.parentFragment as? ScreenFragment)?.screen == Screen.IMAGES) {
                    BusEvent("cmdTryAiLogo", from).send()
                } else {
                    Analytics.track("Try AI logo", mapOf("from" to from))
                    BusEvent(
                        "cmdAiImageRequested",
                        from,
                        picker.activity?.hashCode() ?: 0,
                        mediaPickingFlow = picker.mediaPickingFlow,
                        flag = true
                    ).send()
                }
            }
            if (isLogoMakerMode())
                v.findViewById<TextView>(R.id.tvTitle).text =
                    formatString(R.string.generate_logo_with_s_ai, SupportContact.company)
        }

        /**
         * Only with AI credits: sets or clears the icon and strips a leading inverted exclamation
         * mark and a trailing ASCII or full-width one. Rebinding is harmless because the text is
         * already stripped.
         */
        override fun bind(position: Int) {
            if (hasAiCredits()) {
                val button = bTryNow
                val icon = if (aiIconsEnabled) {
                    button.iconTint = ColorStateList.valueOf(button.contentColor())
                    R.drawable.editor_ai_write
                } else
                    0
                button.setIconResource(icon)
                button.text = button.text.toString().removePrefix("\u00a1").removeSuffix("!").removeSuffix("\uff01")
            }
        }
    }

    /**
     * Shown when filters may hide results; tapping anywhere on it asks for the search options.
     */
    inner class EmptyFilteredResultsViewHolder(v: View) : StaticHolder(v) {
        private val messageView: TextView = v.findViewById(R.id.tvEmpty)

        init {
            v.background = v.context.drawableFromAttr(android.R.attr.selectableItemBackground)
            v.setOnClickListener { BusEvent("cmdShowSearchOptions").send() }
        }

        override fun bind(position: Int) = updateMessage()

        /**
         * The hint is built as HTML, with its second sentence in the fragment's primary color.
         */
        fun updateMessage() {
            val html = "${getStringRes(R.string.nothing_found)} <font color='${colorToHex(this@OnlineElementPicker.primaryColor())}'>" +
                    "${getStringRes(R.string.try_searching_all_elements)}</font>"
            messageView.text = html.formatAsHtml()
        }
    }
}
