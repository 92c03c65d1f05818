package com.dorderio.app.fragments.library

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.getBrandKitColors
import com.dorderio.app.model.brandKitFolders
import com.dorderio.app.model.getBrandKitLogos
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.minimalBrandKitLoad
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.businesscards.R
import com.dorderio.core.base.identifierOf
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.normalizedTitle
import com.dorderio.multiplatform.data.core.util.asyncAll

import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

abstract class BrandKitElementsWithPlaceholders<T : BrandKitAsset> : BrandKitElements<T>() {

    /** Placeholder holders show their empty state only where the user can fill them. */
    open val showEmptyStates: Boolean
        get() = editable

    /**
     * Shows the placeholders row above the items. No row type is laid out for it here, so it stays
     * off unless a screen lays one out.
     */
    open val showAiHeader: Boolean
        get() = false

    /** The host asked for the header row even outside a parent screen. */
    val forceShowHeader: Boolean
        get() = arguments?.getBoolean("argForceShowHeader", false) == true

    /** Key of the placeholder whose value was picked last; null when none was. */
    var selectedKey: String? = null

    /** A picked value replaces the text being edited instead of adding a new element. */
    var editingText = false

    /** Set when a reload is asked for while the items are loading; read once they have loaded. */
    var reloadRequested = false

    /** The screen is resumed and visible. */
    val isShown: Boolean
        get() = isResumed && isVisible

    /** Marks the screen as loading or not, with its progress frame. */
    @JvmName("setLoadingShown")
    fun setLoading(loading: Boolean = false) {
        isLoading = loading
        progressContainer?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** Rebinds the rows after the cached colors changed. */
    fun refreshColors() {
        hideProgress()
        reloadAndNotify()
    }

    /** Rebinds the rows after [editable] or the cached palettes changed. */
    fun refreshEditable() = reloadAndNotify()

    /** Loads the items again for a reload that was asked for while they were loading. */
    fun updateContent() {
        reloadRequested = false
        fetchItems(true)
    }

    /** Names the brand kit the screen shows, so that events for another one can be told apart. */
    fun brandKitContextKey(): String = brandKitContext.name

    /** An asset of the shown brand kit changed: the rows showing placeholders are bound again. */
    fun placeholdersFor(asset: LibraryAsset, contextKey: String) {
        if (contextKey == brandKitContextKey() && hasActiveView)
            reloadAndNotify()
    }

    /**
     * The row of loading placeholders shown above the items, with its progress, empty state and
     * retry views.
     */
    open inner class PlaceholdersViewHolder(v: View) : BaseItemHolder(v) {
        val placeholderContainer: View by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(identifierOf("llPlaceholders", "id")) ?: itemView
        }
        val emptyStateView: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.llEmpty) }
        val retryView: View by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.bRetry) ?: View(itemView.context)
        }
        val progressView: View by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.progressBar) ?: View(itemView.context)
        }

        /** The whole row is hidden. */
        var hidden = false

        /** No retry is offered, as after a load that was not asked for by the user. */
        var suppressed = false

        var isEmptyStateEnabled = true

        var isProgressEnabled = false
            private set

        fun isAttached(): Boolean = itemView.isAttachedToWindow

        fun setProgressVisible(visible: Boolean) {
            isProgressEnabled = visible
        }

        fun setProgressShown(shown: Boolean, delayed: Boolean = false) {
            lifecycleScope.launch {
                setProgressShownCoroutine(shown, this@BrandKitElementsWithPlaceholders, delayed)
            }
        }

        /** Shows the placeholders while the row loads, and takes them away once it is bound. */
        fun updatePlaceholders(enable: Boolean) = setProgressShown(enable, delayed = enable)

        fun setPlaceholdersLoading(loading: Boolean) = updatePlaceholders(loading)

        override fun bind(position: Int, item: T) = setProgressShown(isProgressEnabled, delayed = true)

        /** The logos and icons shown in the placeholders have been loaded. */
        open fun onLogoAssetsLoaded(assets: Map<*, *>) {
            isEmptyStateEnabled = assets.isEmpty()
            updatePlaceholders(false)
        }
    }

    /** The profile fields that fill the texts, each in one of the row's field views. */
    inner class FieldsViewHolder(v: View) : PlaceholdersViewHolder(v) {
        /** Field views in order, with the field each one shows (null while empty). */
        val fieldViews: MutableMap<ViewGroup, BrandKitField?> = (1..6)
            .mapNotNull { itemView.findViewById<View>(identifierOf("b$it", "id")) as? ViewGroup }
            .associateWithTo(LinkedHashMap<ViewGroup, BrandKitField?>()) { null }

        private var userDetails: Map<String, Collection<String>>? = null

        init {
            for (fieldView in fieldViews.keys)
                fieldView.setOnClickListener { clicked ->
                    val field = fieldViews[fieldView] ?: return@setOnClickListener
                    lifecycleScope.launch {
                        onPlaceholderClicked(this@BrandKitElementsWithPlaceholders, field, clicked)
                    }
                }
        }

        override fun bind(position: Int, item: T) {
            lifecycleScope.launch {
                updateFields(this@BrandKitElementsWithPlaceholders, BrandKitField.values().map { it.key })
            }
        }

        fun setUpdating(updating: Boolean) {
            setProgressVisible(updating)
            setProgressShown(updating, delayed = updating)
        }

        /** The user's profile details (detail type to values), read again from the cache when [refresh] is set. */
        fun withUserDetails(refresh: Boolean = false): Map<String, Collection<String>> =
            (userDetails.takeUnless { refresh } ?: Cache.details ?: emptyMap()).also { userDetails = it }

        fun setFieldText(v: ViewGroup, field: BrandKitField?, value: String? = field?.plainText()) {
            val label = v.findViewById<TextView>(R.id.tvName) ?: v.getChildAt(0) as? TextView
            label?.text = value ?: field?.title().orEmpty()
            v.visibility = if (field == null) View.INVISIBLE else View.VISIBLE
        }
    }


    inner class LogosOrIconsViewHolder(v: View) : PlaceholdersViewHolder(v) {
        override fun onLogoAssetsLoaded(assets: Map<*, *>) {
            lifecycleScope.launch {
                // Folders and logos are only fetched here when nothing has been cached for them yet
                val minimalFoldersLoad = brandKitContext.brandKitFolders[0L] == null && minimalBrandKitLoad
                val minimalLogosLoad = getBrandKitLogos(brandKitContext)[0L] == null && minimalBrandKitLoad
                val logosLimit = 100
                val logosEndpoint = "${ BrandKitAssetType.LOGO.endpoint(brandKitContext.isCompany) }?limit=$logosLimit&first=0"
                // Either task may be null when its data is already cached; failures are collected
                // as errors instead of stopping the other task.
                val errors = asyncAll(
                        if (minimalFoldersLoad) suspend {
                            when (val f = repository.fetchAssets(brandKitContext, BrandKitAssetType.FOLDER, activity)) {
                                is ApiResult.Failure<*, *> -> throw IllegalStateException("Error loading folders ${f.message}")
                                else -> Unit
                            }
                        } else null,
                        if (minimalLogosLoad) suspend {
                            val response = repository.request<JSONArray>(logosEndpoint, null, brandKitContext.baseUrl, method = MethodType.GET)

                            (response.result ?: JSONArray().takeIf { response.status < 300 } ?: throw IllegalStateException("Error loading logos - ${ response.status }")).let {
                                val row = ArrayList<BrandKitLogo>().apply {
                                    it.mapObjectsTo(this) { obj ->
                                        if (obj.optString("type").equals(BrandKitAssetType.LOGO.name, ignoreCase = true)) BrandKitLogo(obj) else null
                                    }
                                }
                                // Cache key of the first page of logos
                                val key = "${ Screen.BRAND_KIT_LOGOS.name.normalizedTitle }_${ if (brandKitContext.isCompany) "company" else "user" }_0"
                                // Offset counts every returned object, including non-logo entries
                                // filtered out of the row, so the next page starts after all of
                                // them.
                                getPaginationData(key).itemCount = it.length()
                                // A full page means more logos may follow; a shorter page marks
                                // the end. With limit 100, 100 items sets hasMore, 37 clears it.
                                getPaginationData(key).morePages = it.length() == logosLimit
                                getBrandKitLogos(brandKitContext)[0L] = row
                                refreshFromCache(key)
                            }
                        } else null
                )

                // The base handling runs after both loads finish, so it sees any freshly cached
                // folders and logos.
                super@LogosOrIconsViewHolder.onLogoAssetsLoaded(assets)

                if (errors.isNotEmpty())
                    showError()
            }
        }
    }

    inner class PalettesViewHolder(v: View) : PlaceholdersViewHolder(v) {
        /** Chunks of six color cells; the first one shows the colors outside palettes. */
        val palettesGroup: ViewGroup by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(identifierOf("llColors", "id")) as? ViewGroup ?: itemView as ViewGroup
        }

        /** The palette views, after a first child that is no palette. */
        val container: ViewGroup by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<View>(R.id.container) as? ViewGroup ?: itemView as ViewGroup
        }

        override fun bind(position: Int, item: T) {
            setPlaceholdersLoading(true)
            val error = Ref.BooleanRef()
            val colorsLoaded = Ref.BooleanRef()
            val palettesLoaded = Ref.BooleanRef()
            lifecycleScope.launch { loadColors(error, colorsLoaded, palettesLoaded, this@PalettesViewHolder) }
            lifecycleScope.launch { loadPalettes(error, colorsLoaded, palettesLoaded, this@PalettesViewHolder) }
        }

        fun getEndpoint(): String = BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany)

        /** Shows [color] in the cell [v]; an empty cell for null. */
        fun bindColor(v: ViewGroup, color: BrandKitColor?, palette: BrandKitPalette? = null, refresh: Boolean = true) {
            v.setBackgroundColor(color?.getColorInt() ?: Color.TRANSPARENT)
            v.tag = color
            v.visibility = if (color != null || (editable && palette != null)) View.VISIBLE else View.INVISIBLE
            if (refresh)
                v.invalidate()
        }

        /** Shows the name and the first six colors of [palette] in [v]. */
        fun bindPalette(v: ViewGroup, palette: BrandKitPalette) {
            v.findViewById<TextView>(R.id.tvName)?.text = palette.label
            for (i in 1..6)
                (v.findViewById<View>(identifierOf("b$i", "id")) as? ViewGroup)?.let {
                    bindColor(it, palette.colors.getOrNull(i - 1), palette, refresh = false)
                }
        }

        /** Called by the color and palette loads: completes once both have finished. */
        suspend fun checkCompletion(colorsLoaded: Ref.BooleanRef, palettesLoaded: Ref.BooleanRef, error: Ref.BooleanRef, placeholders: BrandKitElementsWithPlaceholders<*>) =
            finishLoading(colorsLoaded, palettesLoaded, error, this, placeholders)

        suspend fun finishLoading(colorsLoaded: Ref.BooleanRef, palettesLoaded: Ref.BooleanRef, error: Ref.BooleanRef, holder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder, placeholders: BrandKitElementsWithPlaceholders<*>) =
            placeholders.applyCompletion(colorsLoaded, palettesLoaded, error, holder)

        /** Binds the cached colors and palettes again after one of them changed. */
        fun refreshPalettes() {
            setLoading()
            lifecycleScope.launch {
                val loaded = Ref.BooleanRef().apply { element = true }
                applyCompletion(loaded, loaded, Ref.BooleanRef(), this@PalettesViewHolder)
            }
        }

        fun add(newColor: BrandKitColor, palette: BrandKitPalette?) {
            lifecycleScope.launch {
                val result = repository.request<JSONObject>(BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany), newColor.toJson().toRequestBody(), brandKitContext.baseUrl, method = MethodType.POST).result
                if (result != null) {
                    val color = BrandKitColor(result).also {
                        it.justCreated = true
                        // A missing palette is stored as id 0.
                        it.palette = palette?.paletteId ?: 0L
                    }
                    (palette?.colors ?: getBrandKitColors(brandKitContext))?.add(0, color)
                    refreshColors()
                } else {
                    // Progress is hidden only on failure; on success refreshColors handles the
                    // view.
                    showError()
                    hideProgress()
                }
            }
        }
    }
}
