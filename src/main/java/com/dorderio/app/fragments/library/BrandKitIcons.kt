/*
 * Shows a brand kit's icon images as a folder-based list, with leading add cells for logos and
 * icons that depend on the kit's restrictions and on whether logos exist. Items for each folder
 * are read from and written to brandKitIconCache for the current brandKitContext. New icons come
 * from PhotoPickerActivity and arrive through onPhotoUploaded, which builds a BrandKitImage and
 * hands it to add. Background removal posts the image URL to a service, waits for the returned URL
 * to become reachable, and then adds a labelled copy. The icon view holder loads each image and
 * retries once a pending upload becomes available.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.AppConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.brandKitIconCache
import com.dorderio.app.model.brandKitLogos
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.backgroundRemovalEndpoint
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.fitToSize
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.requestJson
import com.dorderio.app.utilities.shouldShowTutorials
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.waitUntilAvailable
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.isWideScreen
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.themedColor
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.configKey
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.scaleFor
import com.dorderio.core.util.tagOf
import com.squareup.picasso.RequestCreator
import com.dorderio.businesscards.R as R2
import org.json.JSONArray
import org.json.JSONObject

class BrandKitIcons : BrandKitElementsWithPlaceholders<BrandKitImage>() {
    override val mediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_ICON)

    /**
     * Placeholders accept both logo and icon picking flows, while real additions use only the icon
     * flow.
     */
    override val placeholderMediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

    override val screen = Screen.BRAND_KIT_ICONS

    override val type: BrandKitAssetType
        get() = BrandKitAssetType.ICON

    /**
     * True exactly when the "icon_add" restriction is absent, so headerCount adds its extra cell
     * only when that restriction is present.
     */
    val isIconAddHidden: Boolean
        get() = !hasRestriction("icon_add")

    /**
     * The generic empty layout is used for read-only lists and for searches with a non-empty
     * query; otherwise the icon layout with add buttons is used.
     */
    override val emptyItemLayout: Int
        get() = if (!editable || (isSearchable && searchQuery.isNotEmpty()))
            R2.layout.item_empty
        else
            R.layout.item_brand_kit_icon_empty

    // One lower when the icon specific empty layout is used, so that it gets its own holder
    override val emptyViewType: Int
        get() = -4 - if (emptyItemLayout == R.layout.item_brand_kit_icon_empty) 1 else 0

    /**
     * Only root-level lists (folderId <= 0) get add cells. Example: with logos present and both
     * restrictions, position 0 yields 20 and position 1 yields 21. With logos and only "icon_add",
     * position 0 yields 21. Without logos, either restriction gives 22 at position 0, and anything
     * else is -2.
     */
    override fun getHeaderViewType(position: Int): Int = when {
        !brandKitContext.brandKitLogos[0L].isNullOrEmpty() && (folderId <= 0L) && hasRestriction("icon_add") &&
                position == (if (hasRestriction("logo_add")) 1 else 0) -> 21
        !brandKitContext.brandKitLogos[0L].isNullOrEmpty() && (folderId <= 0L) && hasRestriction("logo_add") && position == 0 -> 20
        (folderId <= 0L) && (hasRestriction("logo_add") || hasRestriction("icon_add")) && position == 0 -> 22
        else -> -2
    }

    fun showsTutorial() = shouldShowTutorials()

    override val headerCount: Int
        get() {
            // Example in the root folder with logos and both restrictions: ads is 2, plus 1
            // because "icon_add" is present, giving 3.
            var ads = 0

            if ((folderId <= 0L)) {
                // With logos present and both add restrictions active, two leading add cells are
                // shown, matching the view types 20 and 21 in getHeaderViewType; otherwise at most
                // one.
                ads = if (!brandKitContext.brandKitLogos[0L].isNullOrEmpty() && hasRestriction("logo_add") && hasRestriction("icon_add"))
                    2
                else if (hasRestriction("logo_add") || hasRestriction("icon_add"))
                    1
                else
                    0
            }

            return ads + if (!isIconAddHidden) 1 else 0
        }

    /**
     * One slot is added on top of a positive base count: 3 becomes 4, while 0 stays 0.
     */
    override val addPlaceholder: Int get() {
        val count = super.addPlaceholder
        return if (count > 0) count + 1 else count
    }


    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        // "ADD_EXTRA" is reported as the SVG feature; any other type uses the fragment's name,
        // which must not be null here.
        val feature = if (type == "ADD_EXTRA") "SVG Icon" else name!!

        // The picker opens only when assertBrandKitUnlocked returns true. The intent carries the
        // icon flow, the context ordinal, the requested type and the current folder.
        if (assertBrandKitUnlocked(target = feature)) {
            val pairs = arrayOf<Pair<String, Any?>>(
                    "argMediaPickingFlow" to "LIBRARY_ICON",
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type,
                    "argFolderId" to folderId
            )
            // With no attached activity, no intent is built and nothing starts.
            activity?.let { newIntent(it, PhotoPickerActivity::class.java, *pairs) }?.let { startActivity(it) }
        }
    }

    override fun onPhotoUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {
        BrandKitImage().add {
            // Format 2 marks SVG uploads and 1 everything else; AI-generated uploads also get a
            // tag for the AI logo maker flow.
            it.format = if (photo.confirmedExtension == "svg") 2 else 1
            it.url = photo.url
            if (photo.aiGenerated)
                it.tags = JSONArray().put(tagOf(MediaPickingFlow.AI_LOGO_MAKER))
        }
    }

    //////////////////////
    // Creating the adapter
    //////////////////////

    override fun copyItem(item: BrandKitImage) = item.duplicate()
    override fun createPlaceholder(type: String) = BrandKitImage(type)
    override fun createItemFrom(joItem: JSONObject) = BrandKitImage(joItem)
    /**
     * Offered only for format 1 images whose URL does not already end in "_bgr.png". A null URL
     * compares as null, not false, so no offer is made. The remote flag defaults to true when
     * missing from the "element" object, but an absent pushData or element object yields no offer.
     */
    override fun BrandKitImage.offerBackgroundRemoval(): Boolean = format == 1 &&
            url?.endsWith("_bgr.png") == false &&
            editable &&
            canRemoveBackground &&
            Dorderio.pushData?.optJSONObject("element")?.optBoolean("${configKey(this@BrandKitIcons.type)}.remove_background", true) == true

    /**
     * View type 0 is an icon. Types -5 and below use the empty holder, which catches emptyViewType
     * when the icon empty layout gives -5. Type -4 falls through to the base class.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitImage> = when (viewType) {
        0 -> ViewHolder(v)
        in Int.MIN_VALUE..-5 -> EmptyViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Type 0 gets the editable logo layout only for editable manager views. Types 1 and 2 are the
     * image and SVG add cells, with manager variants.
     */
    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        -2 -> super.getLayoutResId(viewType)

        0 -> if (editable && brandKitContext.isManager)
            R.layout.item_brand_kit_logo_edit
        else
            R.layout.item_brand_kit_logo

        1 -> if (brandKitContext.isManager)
            R.layout.item_brand_kit_image_add_edit
        else
            R.layout.item_brand_kit_image_add

        2 -> if (brandKitContext.isManager)
            R.layout.item_brand_kit_svg_add_edit
        else
            R.layout.item_brand_kit_svg_add

        else -> super.getLayoutResId(viewType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Returns null when the folder has never been cached.
     */
    override fun getItemsInFolder(folderId: Long): MutableList<BrandKitImage>? = brandKitIconCache(brandKitContext)[folderId]

    override fun setItemsInFolder(folderId: Long, value: List<BrandKitImage>?) {
        // A null value leaves any existing cache entry untouched instead of clearing it.
        if (value != null)
            brandKitIconCache(brandKitContext)[folderId] = value
    }

    //////////////////////
    // Interacting with items
    //////////////////////

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // An action such as "cmdTryAiLogo:reason" splits into the command and an optional reason,
        // which is passed as argReason or null when absent.
        val action = arguments?.getString("argAction")?.split(":") ?: emptyList()

        if (action.firstOrNull() == "cmdTryAiLogo") {
            if (assertBrandKitUnlocked()) {
                val pairs = arrayOf<Pair<String, Any?>>(
                        "argMediaPickingFlow" to mediaPickingFlows.first().name,
                        "argBrandKitContext" to brandKitContext.ordinal,
                        "item" to "ADD_AI",
                        "argFolderId" to folderId,
                        "argReason" to action.getOrNull(1)
                )
                activity?.let { newIntent(it, PhotoPickerActivity::class.java, *pairs) }?.let { startActivity(it) }
            }

            // The argument is removed whether or not the unlock check passed, so the command is
            // not repeated when this runs again with the same arguments.
            arguments?.remove("argAction")
        }
    }

    /**
     * The item must have a URL. Progress stays visible until the request ends, fails, or the wait
     * for the result finishes.
     */
    override fun removeBackgroundOf(item: BrandKitImage) {
        showSnackbar(R.string.this_may_take_a_while, backgroundColor = themedColor(R.color.gray_themed))
        uploadProgressBar?.isIndeterminate = true
        progressContainer?.visibility = View.VISIBLE

        FirestarterK<JSONObject>(
                lifecycleScope,
                endpoint = backgroundRemovalEndpoint(),
                params = jsonBody(requestJson().put("image", item.url!!)),
                env = AppConfig.businessApiUrl,
                doNotAppendCredentials = shouldSkipCredentials(),
                method = MethodType.POST
        ) { response ->
            @Suppress("MoveVariableDeclarationIntoWhen")
            val result = response.result?.getStringOrNull("expected_output")

            // The wait continues only while the fragment is alive. The copy keeps the source
            // item's width, height and info.
            when {
                // Wait for the processed image to become available before adding it
                result != null -> waitUntilAvailable(result, this@BrandKitIcons, 90, { isAlive() }) { success ->
                    progressContainer?.visibility = View.GONE

                    if (success) {
                        BrandKitImage().add(modifyResult = {
                            it.size.width = item.size.width
                            it.size.height = item.size.height
                        }) {
                            // Example: a label "Logo" becomes "Logo - " plus the
                            // transparent-background text. A label already ending in that text is
                            // kept so the suffix is not doubled, and a null or empty label gives
                            // just that text.
                            var title = stringOf(R.string.transparent_background)
                            val itemName = item.label

                            if (itemName != null && itemName.endsWith(title))
                                title = itemName
                            else if (!itemName.isNullOrEmpty())
                                title = "$itemName - $title"

                            it.label = title
                            it.info = item.info
                            it.url = result
                        }
                    } else
                        showError(true)
                }
                else -> {
                    // A response with no "expected_output" string is treated as a failure.
                    progressContainer?.visibility = View.GONE
                    showError(true)
                }
            }
        }
    }

    //////////////////////
    // A view holder representing a single icon
    //////////////////////

    inner class ViewHolder(v: View) : NamedElementViewHolder(v) {
        private val imageView: ImageView by bind(R.id.ivImage)
        /**
         * Manager views use an 8 dp image margin and others use 4 dp.
         */
        val imageMargin = dpToPx(if (brandKitContext.isManager) 8 else 4)

        override fun bind(position: Int, item: BrandKitImage) {
            super.bind(position, item)

            val margin = imageMargin

            whenBound(position) {
                // A known size lets the request fit the image to it, with WebP used only once the
                // item is no longer pending. Unknown sizes fall back to scaling for the view.
                val modification: Recycler<BrandKitImage>.(RequestCreator) -> Unit = {
                    if (item.size.width > 0f && item.size.height > 0f)
                        it.fitToSize(item.size, this, margin = margin, useWebP = !item.pending)
                    else
                        it.scaleFor(this, margin = margin)
                }

                loadImage(item.imageUrl(), imageView, modification = modification) { _, success ->
                    when {
                        success -> {
                            // Records the loaded drawable's size so later binds take the fitToSize
                            // path.
                            item.size = Size(imageView.drawable.intrinsicWidth.toFloat(), imageView.drawable.intrinsicHeight.toFloat())
                            item.pending = false
                        }

                        // Retries only if the holder still shows the same position. Items with a
                        // source asset wait 5 and others 45, and waiting stops once the fragment
                        // dies or the holder is rebound.
                        item.pending && position == itemPosition -> {
                            // Reload once the pending image is ready
                            waitUntilAvailable(item.imageUrl().orEmpty(), this, if (item.sourceAsset() != null) 5 else 45, {
                                val fragment = recycler?.fragment
                                fragment != null && fragment.isAlive() && position == itemPosition
                            }) { available ->
                                item.pending = false

                                // If the pending URL never became available but a source asset
                                // exists, the item's plain url is loaded instead.
                                if (position == itemPosition && (available || item.sourceAsset() != null))
                                    loadImage(if (available) item.imageUrl() else item.url, imageView,
                                            modification = modification)
                            }
                        }

                        item.sourceAsset() != null && position == itemPosition -> {
                            // For a failed load of an item with a source asset, the plain url is
                            // reloaded only after a ping returns HTTP 200.
                            ping(item.url ?: "", this, 5) { _, code ->
                                if (code == 200)
                                    loadImage(item.url, imageView, modification = modification)
                                false
                            }
                        }
                    }
                }
            }
        }
    }

    //////////////////////
    // An empty view with buttons for adding icons and folders
    //////////////////////

    inner class EmptyViewHolder(v: View) : BaseItemHolder(v) {
        /**
         * The empty cell shows no item data, so binding does nothing.
         */
        override fun bind(position: Int, item: BrandKitImage) = Unit

        private val addButton: View? by bindOptional(R.id.bAdd)
        val addFolderButton: View? by bindOptional(R.id.bAddFolder)

        init {
            // Tapping anywhere on the cell and tapping the add button both start the same add
            // flow.
            v.setOnClickListener { onAddClick() }
            addButton?.setOnClickListener { onAddClick() }
            addFolderButton?.let {
                // The folder button is shown only on wide screens or tablets, and it sends a
                // folder-creation event tagged with the icon asset type.
                it.visibility = if (activity?.isWideScreen() == true || isTablet) View.VISIBLE else View.GONE
                it.setOnClickListener {
                    Event("cmdAddFolder", null, brandKitContext.ordinal, null, BrandKitAssetType.ICON).send()
                }
            }
        }
    }
}
