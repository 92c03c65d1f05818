/*
 * Shows a brand kit's logos in a recycler list that can have header rows, placeholders and an
 * empty row, and stores them per folder in the getBrandKitLogos store for the current brand kit
 * context. Adding a logo opens PhotoPickerActivity, and the picked media comes back through
 * onPhotoUploaded, where addMediaToItem sets the logo type and url. Background removal posts the
 * logo url to a server and polls the output url it returns. On success it adds a new logo rather
 * than changing the old one. Row holders load thumbnails and poll urls that are still being
 * generated. The AI logo picker can be opened from the header button, from a bus event or from an
 * argAction argument.
 */
package com.dorderio.app.fragments.library

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getBrandKitLogos
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.backgroundRemovalEndpoint
import com.dorderio.app.utilities.canAccessBrandKit
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.hasAiIcon
import com.dorderio.app.utilities.isAiHeaderEnabled
import com.dorderio.app.utilities.isAiLogoAllowed
import com.dorderio.app.utilities.isAiLogoEnabled
import com.dorderio.app.utilities.jsonParams
import com.dorderio.app.utilities.legacyApi
import com.dorderio.app.utilities.fitToSize
import com.squareup.picasso.MemoryPolicy
import com.dorderio.app.utilities.pingForExistingLinkInScope
import com.dorderio.app.utilities.pingGeneratingLinkInScope
import com.dorderio.app.utilities.showProFeatureDialog
import com.dorderio.app.utilities.showsAiWriteButton
import com.dorderio.app.utilities.toHttpParams
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorOnAccentOfView
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.isScreenTall
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.tr
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.toKey
import com.dorderio.core.util.key
import com.dorderio.core.util.loadDefault
import com.dorderio.core.util.lowercaseLocaleIndependent
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.optStringOrNull
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.RequestCreator
import com.dorderio.businesscards.R as R2
import org.json.JSONArray
import org.json.JSONObject
import kotlin.LazyThreadSafetyMode

@StabilityInferred(parameters = 0)
class BrandKitLogos : BrandKitElementsWithPlaceholders<BrandKitLogo>() {
    companion object {
        /**
         * View type of the AI logo header row; getHeaderViewType, getLayoutResId and
         * createViewHolder all use this value, so the three must stay in step.
         */
        const val VIEW_TYPE_AI_HEADER = 5
    }

    /**
     * openAiLogoPicker sends the name of mediaPickingFlows.first(), so this list must not be
     * empty.
     */
    override val mediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_LOGO)
    override val placeholderMediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_LOGO)

    /**
     * Up to three rows precede the items: the AI header when shown, one fixed row, and the AI logo
     * header only when editable and isAiHeaderEnabled. Its order must match getHeaderViewType,
     * which maps position 0 to the AI logo header when enabled.
     */
    override val headerCount: Int get() = (if (showAiHeader) 1 else 0) + 1 + (if (editable && isAiHeaderEnabled) 1 else 0)

    /**
     * The logo-specific empty layout needs three things: AI logos enabled, an editable screen, and
     * no active search (either not searchable or an empty query). Any other case falls back to the
     * generic item_empty.
     */
    override val emptyItemLayout get() = if (isAiLogoEnabled && editable && (!isSearchable || searchQuery.isEmpty()))
        R.layout.item_brand_kit_logo_empty else R2.layout.item_empty
    /**
     * Gives -5 for the logo-specific empty layout and -4 for the generic one. createViewHolder
     * sends only Int.MIN_VALUE..-5 to EmptyViewHolder, so -4 goes to the superclass holder.
     */
    override val emptyViewType get() = -4 - (if (emptyItemLayout == R.layout.item_brand_kit_logo_empty) 1 else 0)
    /**
     * `&&` binds tighter than `||`, so the header shows when super allows it and either branded
     * folders are shown with a parentScreen present, or forceShowHeader is set.
     */
    override val showAiHeader get() = super.showAiHeader && (brandKitContext.showsBrandedFolders && parentScreen != null || forceShowHeader)

    // The AI header sits on top when enabled, followed by the banner row (20)
    override fun getHeaderViewType(position: Int): Int =
        if (position == 0 && editable && isAiHeaderEnabled) VIEW_TYPE_AI_HEADER
        else if (position == (if (editable && isAiHeaderEnabled) 1 else 0) && showAiHeader) 20
        else -2

    /**
     * Zero for a company context without brand kit access. Otherwise a positive count from super
     * grows by one, for example 2 becomes 3, while 0 stays 0.
     */
    override val addPlaceholder: Int
        get() = if (!canAccessBrandKit && brandKitContext.isCompany) 0
        else super.addPlaceholder.let { if (it > 0) it + 1 else it }

    override val screen = Screen.BRAND_KIT_LOGOS
    val canAddItems get() = isAiLogoEnabled
    /**
     * A company context without brand kit access shows no_results in place of the usual empty
     * message.
     */
    override val emptyMessageRes get() = if (canAccessBrandKit || !brandKitContext.isCompany) super.emptyMessageRes else R.string.no_results
    val canSelectItems get() = isAiLogoEnabled
    override val type get() = BrandKitAssetType.LOGO

    override fun createPlaceholder(type: String) = BrandKitLogo(type)
    override fun createItemFrom(joItem: JSONObject) = BrandKitLogo(joItem)
    override fun copyItem(item: BrandKitLogo) = item.copy()
    /**
     * Reads and writes go to the same getBrandKitLogos(brandKitContext) store, keyed by folder id.
     */
    override fun getItemsInFolder(folderId: Long) = getBrandKitLogos(brandKitContext)[folderId]
    override fun setItemsInFolder(folderId: Long, value: List<BrandKitLogo>?) {
        // A null value leaves the stored list as it is instead of clearing it. A non-null list is
        // stored as a new mutable list made by toMutableList.
        value?.let {
            getBrandKitLogos(brandKitContext)[folderId] = it.toMutableList()
        }
    }

    /**
     * The unlock check is titled "SVG Logo" for the ADD_EXTRA type and uses name for every other
     * type. In that case name must not be null, or `!!` throws.
     */
    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        val elementTitle = if (type == "ADD_EXTRA")
            "SVG Logo"
        else
            name!!

        if (assertBrandKitUnlocked(target = elementTitle)) {
            // Without an attached activity no intent is built and nothing starts. The picker
            // receives the LIBRARY_LOGO flow, the context ordinal, the type string and the current
            // folder.
            val intent = activity?.let {
                newIntent(
                    it, PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to "LIBRARY_LOGO",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type,
                    "argFolderId" to folderId
                )
            }
            if (intent != null) startActivity(intent)
        }
    }

    override fun onPhotoUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {
        // Each upload makes a new BrandKitLogo, which addMediaToItem fills with the media's type
        // and url inside add.
        BrandKitLogo().add { addMediaToItem(it, photo) }
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        -2 -> super.getLayoutResId(viewType)
        VIEW_TYPE_AI_HEADER -> R.layout.item_ai_logo_header
        // View types 0, 1 and 2 are the logo row, the image add row and the SVG add row. Managers
        // get the edit variants of each layout, and the logo row also needs the screen to be
        // editable.
        0 -> if (editable && this@BrandKitLogos.brandKitContext.isManager) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo
        1 -> if (this@BrandKitLogos.brandKitContext.isManager) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        2 -> if (this@BrandKitLogos.brandKitContext.isManager) R.layout.item_brand_kit_svg_add_edit else R.layout.item_brand_kit_svg_add
        else -> super.getLayoutResId(viewType)
    }

    /**
     * Offered only for raster logos (logoType 1, which addMediaToItem sets for non-SVG media)
     * whose url does not already end in _bgr.png, on an editable screen where canRemoveBackground
     * holds. The remote flag "<type key>.remove_background" under pushData's element object
     * defaults to true when the flag is missing. If pushData or element is missing, the comparison
     * with true fails and nothing is offered.
     */
    override fun BrandKitLogo.offerBackgroundRemoval() = logoType == 1 && url?.let { !it.endsWith("_bgr.png") } == true && editable && canRemoveBackground &&
            Dorderio.pushData?.optJSONObject("element")?.optBoolean("${this@BrandKitLogos.type.toKey()}.remove_background", true) == true

    override fun removeBackgroundOf(item: BrandKitLogo) {
        showSnackbar(R.string.this_may_take_a_while, backgroundColor = resolveColor(R.color.gray_themed))
        // Shows an indeterminate progress bar, which stays up until the request or the polling
        // finishes either way.
        uploadProgressBar?.isIndeterminate = true
        progressContainer?.visibility = View.VISIBLE

        FirestarterK<JSONObject>(
            scope = lifecycleScope,
            endpoint = backgroundRemovalEndpoint,
            params = jsonParams().put("image", item.url!!).toHttpParams(),
            env = AppConfig.businessApiUrl,
            doNotAppendCredentials = legacyApi,
            method = MethodType.POST
        ) { result ->
            val socketTaskUrl = result.result?.optStringOrNull("expected_output")

            if (socketTaskUrl != null) {
                // Polls the output url with a limit of 90, and only while the fragment still has a
                // view.
                pingGeneratingLinkInScope(
                    socketTaskUrl, this@BrandKitLogos, 90,
                    keepPinging = { _, _ -> hasActiveView }
                ) { _, success ->
                        progressContainer?.visibility = View.GONE

                        if (success) {
                            // The result becomes a new logo next to the original. modifyResult
                            // copies the original's width and height onto it.
                            BrandKitLogo().add(modifyResult = { logo ->
                                logo.size.width = item.size.width
                                logo.size.height = item.size.height
                            }) { logo ->
                                logo.label = item.label.let { label ->
                                    val suffix = getStringRes(R.string.transparent_background)
                                    // With S as the transparent_background string: a label already
                                    // ending in S is kept, so repeated removals don't stack
                                    // suffixes. A null or empty label becomes S alone, and "Main"
                                    // becomes "Main - S".
                                    if (label != null && label.endsWith(suffix)) {
                                        label
                                    } else {
                                        if (label.isNullOrEmpty()) {
                                            suffix
                                        } else {
                                            "$label - ${suffix}"
                                        }
                                    }
                                }

                                // The new logo goes into the original's folder and points at the
                                // polled output url.
                                logo.folderId = item.folderId

                                logo.url = socketTaskUrl
                            }
                        } else {
                            showError(true)
                        }
                }
            } else {
                // A response without expected_output hides the progress and shows the error right
                // away.
                progressContainer?.visibility = View.GONE
                showError(true)
            }
        }
    }

    /**
     * Every empty view type of -5 or lower gets EmptyViewHolder; -2 and any unlisted type use the
     * superclass holders.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitLogo> = when (viewType) {
        -2 -> super.createViewHolder(v, viewType)
        0 -> ViewHolder(v)
        VIEW_TYPE_AI_HEADER -> AiHeaderViewHolder(v)
        in Int.MIN_VALUE..-5 -> EmptyViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    inner class ViewHolder(v: View) : BrandKitElements<BrandKitLogo>.NamedElementViewHolder(v) {
        /**
         * Created lazily with LazyThreadSafetyMode.NONE, since view lookups happen only on the
         * main thread.
         */
        private val imageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }

        /**
         * The margin is 8 dp for managers and 4 dp otherwise, in pixels. It is also passed as the
         * width to loadDefault when the size is unknown.
         */
        private val imageMargin = (if (this@BrandKitLogos.brandKitContext.isManager) 8 else 4).dpToPixels.toInt()

        override fun bind(position: Int, item: BrandKitLogo) {
            super.bind(position, item)

            // With a known positive size the image is fitted to it. A just-created item skips
            // Picasso's memory cache so a stale cached image isn't shown. With no size, the
            // default load is used instead.
            val modification: (Recycler<BrandKitLogo>, RequestCreator) -> Unit = { recycler, it ->
                if (item.size.height > 0f && item.size.width > 0f)
                    it.fitToSize(item.size, recycler, margin = imageMargin).apply {
                        if (item.justCreated) memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    }
                else
                    it.loadDefault(recycler, width = imageMargin)
            }

            // Loading waits until the row is laid out, so fitToSize can measure against the
            // recycler.
            whenLaidOut(position) {
                loadImage(
                    item.defaultThumbUrl, this@ViewHolder.imageView,
                    modification = modification,
                ) { _, success ->
                    if (success) {
                        // Records the drawable's intrinsic size, so later binds take the fitToSize
                        // path in modification.
                        item.size = Size(imageView.drawable.intrinsicWidth.toFloat(), imageView.drawable.intrinsicHeight.toFloat())
                        item.justCreated = false
                    } else if (item.justCreated && position == itemPosition) {
                        // A freshly created item's thumbnail may still be generating, so its url
                        // is polled. There are 5 tries when a full url exists, since that url
                        // can serve as fallback, and 45 otherwise. Polling stops once the holder
                        // is rebound to another position or the fragment loses its view.
                        pingGeneratingLinkInScope(
                            item.defaultThumbUrl, this,
                            if (item.url != null) 5 else 45,
                            keepPinging = { _, _ -> recycler?.fragment?.hasActiveView ?: false && position == itemPosition }
                        ) { _, generated ->
                                item.justCreated = false

                                // Reloads only if this holder still shows the same position. It
                                // uses the thumbnail when generation succeeded, and otherwise the
                                // full url as a fallback.
                                if (position == itemPosition && (generated || item.url != null)) {
                                    loadImage(
                                        if (generated) item.defaultThumbUrl else item.url,
                                        this@ViewHolder.imageView,
                                        modification = modification
                                    )
                                }
                        }
                    } else if (item.url != null && position == itemPosition) {
                        // For an existing item whose thumbnail failed, checks the full url with a
                        // limit of 5, and loads it only on HTTP 200.
                        pingForExistingLinkInScope(
                            item.url.orEmpty(), this, 5
                        ) { _, _, responseCode ->
                                if (responseCode == 200)
                                    loadImage(item.url, this@ViewHolder.imageView, modification = modification)
                                false
                        }
                    }
                }
            }
        }
    }

    /**
     * The empty row binds nothing. Tapping the row or its add button calls onAddClick with no
     * arguments.
     */
    inner class EmptyViewHolder(v: View) : RecyclerScreenFragment<BrandKitLogo>.ItemHolder(v) {
        override fun bind(position: Int, item: BrandKitLogo) = Unit

        private val addButton: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bAdd) }
        private val addFolderButton: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bAddFolder) }

        init {
            v.setOnClickListener { onAddClick() }

            addButton?.setOnClickListener {
                onAddClick()
            }

            addFolderButton?.let { addFolderButton ->
                addFolderButton.visibility = if (activity?.isScreenTall == true || isTablet) View.VISIBLE else View.GONE

                addFolderButton.setOnClickListener {
                    BusEvent(
                        "cmdAddFolder",
                        count = brandKitContext.ordinal,
                        data = BrandKitAssetType.LOGO
                    ).postDelayed()
                }
            }

            // When the AI logo header sits above this row, the top margin is dropped so the two
            // rows meet.
            if (editable && isAiHeaderEnabled) {
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
            }
        }
    }

    /**
     * The header's button logs the event and opens the AI picker when AI logos are allowed.
     * Otherwise it shows the pro feature dialog.
     */
    inner class AiHeaderViewHolder(v: View) : RecyclerScreenFragment<BrandKitLogo>.ItemHolder(v) {
        override fun bind(position: Int, item: BrandKitLogo) = Unit

        private val tryNowButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<MaterialButton>(R.id.bTryNow) }

        init {
            tryNowButton.setOnClickListener {
                if (isAiLogoAllowed) {
                    Analytics.logEvent(
                        "Try AI logo",
                        mapOf("from" to "asset logos")
                    )

                    openAiLogoPicker("asset logos")
                } else {
                    activity?.showProFeatureDialog("AI logo from asset logos")
                }
            }

            if (isAiLogoEnabled) {
                // The title is replaced with brand-named text only while isAiLogoEnabled holds.
                v.findViewById<TextView>(R.id.tvTitle).text = tr(R.string.generate_logo_with_s_ai, SupportContact.brandName())
            }
        }

        override fun onPositionChanged(position: Int) {
            if (showsAiWriteButton) {
                tryNowButton.run {
                    // A hasAiIcon value of false sets resource 0, which clears any icon. A value
                    // of true also tints the icon in the on-accent color.
                    val iconResource = if (hasAiIcon) {
                        iconTint = ColorStateList.valueOf(colorOnAccentOfView)
                        R.drawable.editor_ai_write
                    } else 0

                    setIconResource(iconResource)

                    // Strips a leading "¡" and a trailing ASCII or full-width "!", so "¡Try now!"
                    // becomes "Try now".
                    text = text.toString().removePrefix("¡").removeSuffix("!").removeSuffix("！")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private fun openAiLogoPicker(reason: String?) {
        // Uses the screen's flow name, like onAddClick, which sends LIBRARY_LOGO.
        if (assertBrandKitUnlocked()) {
            // Runs only after assertBrandKitUnlocked passes. It opens PhotoPickerActivity with
            // item ADD_AI, the current folder and the given reason, which may be null.
            val intent = activity?.let {
                newIntent(
                    it, PhotoPickerActivity::class.java,
                    "argMediaPickingFlow" to mediaPickingFlows.first().name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to "ADD_AI",
                    "argFolderId" to folderId,
                    "argReason" to reason
                )
            }
            if (intent != null) startActivity(intent)
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.id) {
            "cmdTryAiLogo" -> {
                // The event text is "prefix:reason". An empty reason becomes null. The stored
                // action is cleared so onViewCreated2 does not open the picker a second time.
                openAiLogoPicker(event.text?.substringAfter(':')?.nullIfEmpty())

                arguments?.remove("argAction")
            }
            else -> super.onEventMainThread(event)
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        (arguments?.getString("argAction")?.split(':')).let { action ->
            if (action?.firstOrNull() == "cmdTryAiLogo") {
                // argAction has the form "cmdTryAiLogo:reason". Here the reason is the second part
                // of the split, so "cmdTryAiLogo:" gives "" rather than null, and "a:b" gives only
                // "a". Removing the argument keeps a recreated view from opening the picker again.
                openAiLogoPicker(action.getOrNull(1))
                arguments?.remove("argAction")
            }
        }
    }
}

private inline fun BrandKitLogos.addMediaToItem(it: BrandKitLogo, media: Media) {
    // SVG media by confirmed extension gets logoType 2 and everything else gets 1. Only type 1 can
    // be offered background removal.
    it.logoType = if (media.confirmedExtension != "svg") 1 else 2
    it.url = media.url

    // AI-generated media gets a new tags array holding only the AI_LOGO_MAKER key, which replaces
    // any earlier tags.
    if (media.aiGenerated) {
        it.tags = JSONArray().apply {
            put(MediaPickingFlow.AI_LOGO_MAKER.key)
        }
    }
}
