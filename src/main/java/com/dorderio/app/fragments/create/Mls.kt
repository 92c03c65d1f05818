/*
 * Shows a paged, searchable list of MlsResult items and lets the user pick one. Search text and
 * type come from saved state, arguments or bus events; fetchItems builds a GET to the company
 * search endpoint and stores each page in Cache.keyedFilters under dataKey, and getItemsOrNull
 * reads the list back from there. Picking a row posts "cmdMlsResultSelected" and, inside
 * EditorActivity, opens a photo or text picker child screen. onCreate must run before any fetch,
 * because fetchItems does nothing until both searchText and searchType are set.
 */
package com.dorderio.app.fragments.create

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.MlsResult
import com.dorderio.app.model.SmartAsset
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.addJsonItems
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.isSignedOut
import com.dorderio.app.utilities.toastError
import com.dorderio.app.widget.Checkable2
import com.dorderio.businesscards.R
import com.dorderio.core.base.darkBackgroundColor
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getIdentifier
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.bind
import com.dorderio.core.util.createSingleChoiceAlert
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.normalizeExternalReferenceId
import com.dorderio.core.util.putArgs
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.toJsonString
import java.util.concurrent.CancellationException
import org.json.JSONArray

class Mls : LockableRecyclerScreenFragment<MlsResult>(), Validatable {

    companion object {
        /**
         * View type for the row whose id equals selectedItemId; 0 is an ordinary row, and -1 is
         * the pagination progress row handled by the base class.
         */
        const val VIEW_TYPE_SELECTED = 1
    }

    override val screen: Screen = Screen.MLS

    override val pagingState: Screen = Screen.MLS

    private var elementType: TemplatePlaceholdersGroupType = TemplatePlaceholdersGroupType.MLS

    /**
     * -1 means no campaign, and fetchItems adds campaign_id only when the value is 0 or more.
     */
    private var campaignId = -1L

    private var searchText: String = ""
    private var searchType: String? = null
    private var selectedItemId: String? = null

    /**
     * True only when the fragment is created without saved state; setItems uses it once to scroll
     * to the selected row and then clears it.
     */
    private var firstLoad = false

    /**
     * Set in onCreate when an external reference id becomes the search text; setItems then selects
     * the first result without animation and clears the flag once a non-empty list arrives.
     */
    private var selectFirstOnLoad = false

    private var nestedScrollingLocked = false

    private var hideHeader = false

    override val isHeaderShown get() = searchText.isNotEmpty() && super.isHeaderShown

    /**
     * With no search text, cached data never counts as too old, so an empty search never forces a
     * refresh.
     */
    override fun isDataTooOld(dataKey: String) =
        searchText.isNotEmpty() && super.isDataTooOld(dataKey)

    override val layoutRes: Int get() = R.layout.fragment_mls

    override fun hasChanges() = nestedScrollingLocked

    override fun canSubmit(): Boolean {
        return hideHeader
    }

    /**
     * On becoming visible, re-posts the current search type and text, tagged with this fragment's
     * hashCode, so listeners can show this screen's search.
     */
    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)

        if (isVisibleToUser) {
            BusEvent("cmdSearchTypeSelected", searchType, hashCode()).post()
            BusEvent("cmdNewSearchString", searchText, hashCode(), obj = pagingState).post()
        }
    }

    /**
     * Two columns on tablets or in landscape, otherwise one.
     */
    override val spanCount get() =
        if (isTablet || isLandscape()) 2
        else 1

    override fun onItemClick(v: View, position: Int) {
        selectResult(position)
    }

    /**
     * The row is marked as selected only when the host is Checkable2 and the id changed;
     * notifyItemChanged rebinds that row so getItemViewType can switch it to the selected layout.
     * The selection event is posted in every case.
     */
    private fun selectResult(position: Int, item: MlsResult = items[position], animate: Boolean = true) {
        if (item.id != selectedItemId && parentHost is Checkable2) {
            selectedItemId = item.id
            notifyItemChanged(position)
        }

        BusEvent("cmdMlsResultSelected", count = hashCode(), item = item, flag = animate).post()

        if (activity is EditorActivity) {
            // The child is the photo picker when the parent pages the pull-out photo picker,
            // otherwise the text picker; the item travels to it as a JSON string.
            val tabScreen = (if (parentScreen?.pagingState == Screen.PULL_OUT_PHOTO_PICKER) Screen.MLS_PHOTO_PICKER else Screen.MLS_TEXT_PICKER).create()

            tabScreen.putArgs(Pair("item", item.toJsonString()), Pair("argEditorReplaceText", arguments?.getBoolean("argEditorReplaceText") == true))

            showChild(tabScreen, R.id.childContainer, if (animate) Transition.OPEN else null, true)

            // Locks nested scrolling while the child picker is shown.
            BusEvent("cmdToggleNestedScrollingLock", flag = true).post()
        }
    }

    /**
     * Because dataKey includes the search type and text, changing either one reads a different
     * cached list.
     */
    override fun getItemsOrNull(): List<MlsResult> = Cache.keyedFilters[dataKey] ?: emptyList()

    override fun getItemViewType(position: Int): Int =
        when (items[position].id) {
            selectedItemId -> VIEW_TYPE_SELECTED
            else -> 0
        }

    override fun getLayoutResId(viewType: Int) =
        when (viewType) {
            -1 -> {
                super.getLayoutResId(viewType)
                R.layout.progress_pagination
            }
            VIEW_TYPE_SELECTED -> R.layout.item_mls_result_selected
            else -> R.layout.item_mls_result
        }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<MlsResult> =
        when (viewType) {
            -1 -> super.createViewHolder(v, viewType)
            else -> ViewHolder(v)
        }

    override fun setItems(items: Collection<MlsResult>?) {
        super.setItems(items)

        if (items != null) {
            lifecycleScope.launchInScope {
                if (firstLoad) {
                    if (selectedItemId != null) {
                        runDelayed {
                            // Scrolls only when getItemCountOffset() is 0, to the position of the
                            // restored selection.
                            if (getItemCountOffset() == 0) {
                                val selectedPosition = items.indexOfFirst { it.id == selectedItemId }

                                scrollToPosition(toAdapterPosition(selectedPosition))
                            }
                        }
                    }
                }

                firstLoad = false

                if (selectFirstOnLoad)
                    items.firstOrNull()?.let { selectResult(0, it, animate = false) }

                if (items.isNotEmpty())
                    selectFirstOnLoad = false
            }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.setPadding(8.dpToPixelsInt, 8f.dpToPixels.toInt(), 8f.dpToPixels.toInt(), dimenToPixels(R.dimen.automation_vertical_padding))
    }

    /**
     * With no search text or type there is nothing to request, so the refresh indicator is stopped
     * at once.
     */
    override fun fetchItems(refresh: Boolean) {
        if (searchText.isEmpty() || searchType == null) {
            finishRefresh()
            return
        }

        if (
            refresh &&
            parentHost !is Checkable2 &&
            parentScreen?.pagingState == Screen.PULL_OUT_TEXT_PICKER &&
            (Cache.companyTextAssets?.get("feed") == null || isDataTooOld(SmartAsset::class.java.name + "feed"))
        ) {
            // The text picker feed needs the company's text assets loaded first
            lifecycleScope.launchInScope {
                // On success this calls fetchItems(true) again; the feed is now cached and fresh,
                // so that call skips this branch and runs the search. On failure it shows the
                // message in an error snackbar.
                when (val result = repository.fetchAssets(
                    BrandKitContext.COMPANY_ASSETS,
                    BrandKitAssetType.TEXT,
                    activity
                )) {
                    is ApiResult.Success<*, *> -> fetchItems(true)
                    is ApiResult.Fail<*, *> -> {
                        showSnackbar(
                            title = result.message,

                            backgroundColor = resolveColorOfFragment(R.color.error)
                        )

                        finishRefresh()
                    }
                }
            }
        }

        else {
            // On refresh, the company's title and subtitle field lists go into MlsResult's shared
            // keys before any results are parsed.
            if (refresh)
                currentCompany?.let {
                    MlsResult.summaryKeys = it.mlsTitleFields ?: emptyList()
                    MlsResult.enumerationKeys = it.mlsSubtitleFields ?: emptyList()
                }

            // Captured before the request so a late response is cached under the key it was made
            // for, and is shown only if that key is still current.
            val requestDataKey = dataKey

            val paginationData = getRecyclerPaginationData()

            val resourcePath = "brand/companies/%s/search".format(currentCompanyId()).let {
                val campaignParam = if (campaignId >= 0L) "campaign_id=$campaignId&" else ""
                // A refresh always asks for offset 1; otherwise the offset is lastPage + 1, so
                // after three loaded pages the next request uses offset 4.
                val offset = (paginationData.lastPage.takeUnless { refresh } ?: 0) + 1
                // The search text is URL-encoded, so "12 Main" is sent as "12%20Main".
                val searchTextParam = "search_term=${Uri.encode(searchText)}&search_key=$searchType&offset=$offset"

                "$it?$campaignParam$searchTextParam"
            }

            val targetUrl = AppConfig.businessApiUrl
            // When signed out, the request is sent without credentials.
            val doNotAppendCredentials = isSignedOut()

            FirestarterK<JSONArray>(
                lifecycleScope,
                endpoint = resourcePath,
                env = targetUrl,
                doNotAppendCredentials = doNotAppendCredentials,
                method = MethodType.GET
            ) { result ->
                val items = (result.result ?: if (result.status == 204) JSONArray() else null)?.run {
                    // A refresh records the data age and resets the page counters before this page
                    // is counted.
                    if (refresh) {
                        updateDataAge(requestDataKey)

                        paginationData.apply {
                            itemCount = 0
                            lastPage = 0
                        }
                    }

                    paginationData.itemCount += length()
                    paginationData.lastPage++
                    paginationData.morePages = length() > 0

                    val list = mutableListOf<MlsResult>()
                    addJsonItems(list) { json -> MlsResult(json) }
                    list
                }

                if (items == null) {
                    finishRefresh()

                    if (liftOnScroll)
                        toastError()
                } else {
                    // A page that does not come from a refresh is appended only when a cached list
                    // already exists for the key.
                    if (refresh) Cache.keyedFilters[requestDataKey] = items
                    else Cache.keyedFilters[requestDataKey]?.let { Cache.keyedFilters[requestDataKey] = it + items }

                    // If the search changed while the request ran, the result is kept in the cache
                    // but the visible list is left as it is.
                    if (requestDataKey == dataKey) {
                        if (refresh) setItems(items) else addItems(items)

                        finishRefresh()
                    }
                }
            }
        }
    }

    /**
     * Each element type, search type and search text gets its own key, and so its own cached list
     * and data age.
     */
    override val dataKey: String
        get() = "${super.dataKey}_${elementType}_${searchType}_$searchText"

    override val isPro: Boolean get() {
        return (searchText.isNotEmpty() && searchType != null && super.isPro) ||
            parentHost !is Checkable2 &&
            parentScreen?.pagingState == Screen.PULL_OUT_TEXT_PICKER &&
            (Cache.companyTextAssets?.get("feed") == null || isDataTooOld(SmartAsset::class.java.name + "feed"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The element type argument is read as an ordinal of TemplatePlaceholdersGroupType.
        elementType = TemplatePlaceholdersGroupType.values()[ensureArguments().getInt("argElementType")]
        campaignId = requireArguments().getLong("argCampaignId", campaignId)
        // Saved state comes first, then textExtra(), and the empty default is kept only if neither
        // has a value.
        searchText = savedInstanceState?.getString("text") ?: textExtra() ?: searchText
        searchType = savedInstanceState?.getString("argSearchType") ?: requireArguments().getString("argSearchType")

        if (searchType == null) {
            val mlsId = requireArguments().getString("argExternalReferenceId").normalizeExternalReferenceId

            if (searchText.isEmpty() && mlsId != null) {
                // When an external reference id is given and no text is set, the id becomes the
                // search text, but only if the company offers a "list_key" search type.
                searchType = currentCompany?.mlsSearchTypes?.keys?.firstOrNull { it == "list_key" }?.also {
                    selectFirstOnLoad = true
                    searchText = mlsId
                }
            }

            if (searchType == null)
                // Otherwise falls back to the company's first search type, which can still leave
                // searchType null.
                searchType = currentCompany?.mlsSearchTypes?.keys?.firstOrNull()
        }

        selectedItemId = savedInstanceState?.getString("argMlsResultId") ?: requireArguments().getString("argMlsResultId")

        firstLoad = savedInstanceState == null
    }

    override fun onEventMainThread(event: BusEvent) {
        when {
            // Handles only events with a nonzero count while liftOnScroll is true. An unchanged
            // text on a non-empty list is ignored unless flag is true; a flagged event first
            // closes an open child screen.
            event.command == "cmdNewSearchString" && event.count != 0 && liftOnScroll -> {
                if (!isEmpty() && searchText == event.text && event.flag != true)
                    return

                if (event.flag == true && childFragmentManager.backStackEntryCount > 0)
                    goBack()

                searchText = event.text!!
                onRefresh()
            }

            event.command == "cmdShowSearchOptions" && liftOnScroll -> {
                currentCompany?.mlsSearchTypes?.let { searchTypes ->
                    createSingleChoiceAlert(
                        options = searchTypes.map { (name, value) ->
                            try {
                                // The label's resource name is the part of the value after the
                                // first ':' with dots removed; for a value "x:a.b" it looks up
                                // string "ab".
                                getStringRes(value.substringAfter(':').replace(".", "").getIdentifier("string"))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Throwable) {
                                // Falls back to the raw key as the label and reports the missing
                                // string; a CancellationException is rethrown instead of being
                                // swallowed.
                                name.also {
                                    error(Exception("String for search type $name $value not found", e))
                                }
                            }
                        },
                        callback = { which ->
                            searchType = searchTypes.keys.toList()[which]

                            BusEvent("cmdSearchTypeSelected", searchType, hashCode(), flag = true).post()
                        }
                    ).showDialog()
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * Saved under the same keys that onCreate reads back first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("text", searchText)
        outState.putString("argSearchType", searchType)
        outState.putString("argMlsResultId", selectedItemId)
    }

    override fun validate() {}

    /**
     * Holds one result row; the select button forwards to the fragment's onItemClick with the
     * row's position.
     */
    inner class ViewHolder(v: View) : Item(v) {
        private val imageView: ImageView by bind(R.id.ivImage)
        private val titleView: TextView by bind(R.id.tvTitle)
        private val descriptionView: TextView by bind(R.id.tvDescription)

        init {
            val selectButton = v.findViewById<View>(R.id.bSelect)
            onItemClick(selectButton) { i -> this@Mls.onItemClick(itemView, i) }
        }

        override fun bind(position: Int, item: MlsResult) {
            // Uses the thumbnail of the first image, or null when the result has no images.
            val url = item.images.firstOrNull()?.getThumbnail()

            // A dark color fills the view while the image loads, and image_placeholder is shown if
            // loading fails.
            loadImage(url, imageView, modification = {
                it.fit().centerCrop()
                it.placeholder(ColorDrawable(itemView.context.darkBackgroundColor)).error(R.drawable.image_placeholder)
            })

            titleView.apply {
                text = item.summary
            }

            descriptionView.apply {
                text = item.enumeration
            }
        }
    }
}
