/*
 * Lists the brand kit images of one brand kit context by folder, reading and writing them in
 * brandKitContext.brandKitImages. New images come from PhotoPickerActivity, which is started with
 * the flow, the context ordinal and the target folder as extras. Background removal posts an image
 * URL to a separate service, waits for the returned output URL and adds the result as a new image.
 * The view holder loads each thumbnail, remembers its intrinsic size for later binds, and keeps
 * polling images whose processed file is not ready yet.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.brandKitImages
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.backgroundRemovalEndpoint
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.fitToSize
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.requestJson
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.waitUntilAvailable
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.themedColor
import com.dorderio.core.util.bind
import com.dorderio.core.util.configKey
import com.dorderio.core.util.getStringOrNull
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.scaleFor
import com.squareup.picasso.RequestCreator
import org.json.JSONObject

/**
 * The brand kit's images (photos and backgrounds): listed in the brand assets, and offered as the
 * "my assets" / "workspace assets" tabs of the photo pickers, where a pick hands the image back as
 * cmdBrandKitElementSelected with the picker's flow.
 */
class BrandKitImages : BrandKitElementsWithPlaceholders<BrandKitImage>() {
    override val mediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_IMAGE)

    override val placeholderMediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_IMAGE)

    override val screen = Screen.BRAND_KIT_IMAGES

    override val type: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    /** The flow of the picker hosting this page, if any; picks are handed back with it. */
    private val pickingFlow: MediaPickingFlow?
        get() = arguments?.getString("argMediaPickingFlow")?.let { flow -> MediaPickingFlow.entries.firstOrNull { it.name == flow } }

    // The folders row sits on top of the images
    override val headerCount: Int
        get() = 1

    /**
     * Every header position, here only the folders row, gets view type -2, which stays apart from
     * the image rows (0) and the add tile.
     */
    override fun getHeaderViewType(position: Int): Int = -2

    /**
     * Nothing opens while the brand kit is locked. The context is passed as its ordinal, the form
     * in which BrandKitContext travels between screens, and type goes in "item" for the picker.
     */
    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked()) {
            val pairs = arrayOf<Pair<String, Any?>>(
                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_IMAGE.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type,
                    "argFolderId" to folderId
            )
            // Without an attached activity no intent is built and nothing starts.
            activity?.let { newIntent(it, PhotoPickerActivity::class.java, *pairs) }?.let { startActivity(it) }
        }
    }

    override fun onPhotoUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {
        BrandKitImage().add {
            // SVG uploads get format 2 and all other uploads format 1; offerBackgroundRemoval only
            // accepts format 1.
            it.format = if (photo.confirmedExtension == "svg") 2 else 1
            it.url = photo.url
        }
    }

    override fun onElementSelected(item: BrandKitImage) = selectElement(item, pickingFlow)

    override fun copyItem(item: BrandKitImage) = item.duplicate()
    override fun createPlaceholder(type: String) = BrandKitImage(type)
    override fun createItemFrom(joItem: JSONObject) = BrandKitImage(joItem)
    /**
     * All five checks must hold. A null url makes url?.endsWith(...) null, and null == false is
     * false, so no offer is made. A result of removal ending in "_bgr.png" is not offered again.
     * The config flag defaults to true only when the "element" object exists; with no pushData or
     * no "element" the chain yields null, and null == true is false.
     */
    override fun BrandKitImage.offerBackgroundRemoval(): Boolean = format == 1 &&
            url?.endsWith("_bgr.png") == false &&
            editable &&
            canRemoveBackground &&
            Dorderio.pushData?.optJSONObject("element")?.optBoolean("${configKey(this@BrandKitImages.type)}.remove_background", true) == true

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitImage> = when (viewType) {
        0 -> ViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * The add tile has its own layout when the assets are being managed.
     */
    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        0 -> R.layout.item_brand_kit_image

        VIEW_TYPE_ADD -> if (brandKitContext.isManager)
            R.layout.item_brand_kit_image_add_edit
        else
            R.layout.item_brand_kit_image_add

        else -> super.getLayoutResId(viewType)
    }

    override fun getItemsInFolder(folderId: Long): MutableList<BrandKitImage>? = brandKitContext.brandKitImages[folderId]

    /**
     * A null list leaves the folder as it was. Otherwise the folder gets its own mutable copy.
     */
    override fun setItemsInFolder(folderId: Long, value: List<BrandKitImage>?) {
        if (value != null)
            brandKitContext.brandKitImages[folderId] = value.toMutableList()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // A missing argAction gives an empty list, so firstOrNull() is null and nothing happens.
        val action = arguments?.getString("argAction")?.split(":") ?: emptyList()

        // "cmdTryAiImage:reason" from the brand assets opens the AI image maker of the picker
        if (action.firstOrNull() == "cmdTryAiImage") {
            if (assertBrandKitUnlocked()) {
                val pairs = arrayOf<Pair<String, Any?>>(
                        "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_IMAGE.name,
                        "argBrandKitContext" to brandKitContext.ordinal,
                        "item" to "ADD_AI",
                        "argFolderId" to folderId,
                        "argReason" to action.getOrNull(1)
                )
                activity?.let { newIntent(it, PhotoPickerActivity::class.java, *pairs) }?.let { startActivity(it) }
            }

            // Arguments outlive the view, so without this removal a recreated view would open the
            // AI picker again.
            arguments?.remove("argAction")
        }
    }

    /**
     * The progress views stay up until the service answers and, if it gives a URL, until that URL
     * is available or the wait gives up.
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
            val result = response.result?.getStringOrNull("expected_output")

            when {
                // The output URL may not exist yet. It is polled with limit 90 only while this
                // fragment is alive; a reply without "expected_output" counts as an error at once.
                result != null -> waitUntilAvailable(result, this@BrandKitImages, 90, { isAlive() }) { success ->
                    progressContainer?.visibility = View.GONE

                    if (success) {
                        // The new image takes the original's size through modifyResult; its label,
                        // info, image type and output URL are set in the block.
                        BrandKitImage().add(modifyResult = {
                            it.size.width = item.size.width
                            it.size.height = item.size.height
                        }) {
                            var title = stringOf(R.string.transparent_background)
                            val itemName = item.label

                            // With T the transparent-background string, the label "Flyer" becomes
                            // "Flyer - T", and "Flyer - T" stays unchanged so repeated removals do
                            // not stack the suffix. A null or empty label gives just T.
                            if (itemName != null && itemName.endsWith(title))
                                title = itemName
                            else if (!itemName.isNullOrEmpty())
                                title = "$itemName - $title"

                            it.label = title
                            it.info = item.info
                            it.imageType = item.imageType
                            it.url = result
                        }
                    } else
                        showError(true)
                }
                else -> {
                    progressContainer?.visibility = View.GONE
                    showError(true)
                }
            }
        }
    }

    inner class ViewHolder(v: View) : NamedElementViewHolder(v) {
        private val imageView: ImageView by bind(R.id.ivImage)
        /**
         * Computed once per holder: 8 dp when managing, 4 dp otherwise.
         */
        val imageMargin = dpToPx(if (brandKitContext.isManager) 8 else 4)

        override fun bind(position: Int, item: BrandKitImage) {
            super.bind(position, item)

            val margin = imageMargin

            whenBound(position) {
                // Once a size is known, the image is fitted to it, and WebP is asked for only when
                // the image is no longer pending. Before that it is only scaled to the list.
                val modification: Recycler<BrandKitImage>.(RequestCreator) -> Unit = {
                    if (item.size.width > 0f && item.size.height > 0f)
                        it.fitToSize(item.size, this, margin = margin, useWebP = !item.pending)
                    else
                        it.scaleFor(this, margin = margin)
                }

                loadImage(item.imageUrl(), imageView, modification = modification) { _, success ->
                    when {
                        success -> {
                            // Storing the drawable's size lets later binds take the fitToSize
                            // path.
                            item.size = Size(imageView.drawable.intrinsicWidth.toFloat(), imageView.drawable.intrinsicHeight.toFloat())
                            item.pending = false
                        }

                        // A processed image may not be ready yet: it is loaded once it is
                        // available, unless this holder shows another item by then.
                        item.pending && position == itemPosition -> {
                            // The wait gets limit 5 for an image with a source asset and 45
                            // otherwise. It stops early when the fragment is gone or this holder
                            // shows another position.
                            waitUntilAvailable(item.imageUrl().orEmpty(), this, if (item.sourceAsset() != null) 5 else 45, {
                                val fragment = recycler?.fragment
                                fragment != null && fragment.isAlive() && position == itemPosition
                            }) { available ->
                                item.pending = false

                                // When the processed file never showed up, an image with a source
                                // asset falls back to its plain url.
                                if (position == itemPosition && (available || item.sourceAsset() != null))
                                    loadImage(if (available) item.imageUrl() else item.url, imageView,
                                            modification = modification)
                            }
                        }

                        item.sourceAsset() != null && position == itemPosition -> {
                            // For an image with a source asset that is not pending, the plain url
                            // is loaded once it answers 200.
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
}
