/*
 * Shows an image in a dialog by loading a screen-fitted preview first and then swapping in the
 * item's largest version once the preview finishes. The item is read from fragment arguments as a
 * Licenseable, or as a Media under "item". Its known sizes decide between a sized request and a
 * fetch that measures the bitmap first. In the add and background-removal flows a button hands the
 * item to loadImageItem together with imageSize, fetching standard sizes first when none are
 * cached. onActivityResult repeats that load after a matching unlock, and a bus event hides the
 * watermark.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.canUnlockViaFluer
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.hasAiAccess
import com.dorderio.app.utilities.loadImageItem
import com.dorderio.app.utilities.pingGeneratingLinkInScope
import com.dorderio.app.utilities.placeholderFor
import com.dorderio.app.utilities.showLoadError
import com.dorderio.app.utilities.trimTabPath
import com.dorderio.businesscards.R
import com.dorderio.core.base.screenSizePx
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.extraFromJson
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fromFile
import com.dorderio.core.util.fromUrl
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resize
import com.dorderio.core.util.setLongClickToastRes
import com.dorderio.core.util.toFile
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.util.withPlaceholderFit
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.NetworkPolicy
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog whose views are bound lazily; several of them are nullable, so most view access goes
 * through safe calls.
 */
@AndroidEntryPoint
class ImageViewer : HiltImageViewerBaseDialog() {

    /**
     * Tapping the preview area outside the image closes the dialog.
     */
    private val flPreview: View by FragmentLazyView(this, R.id.flPreview)
    val ivWatermark: View? by FragmentLazyView(this, R.id.ivWatermark, true)
    private val ivImage: ImageView? by FragmentLazyView(this, R.id.ivImage, true)
    val fabRemoveBackground: ExtendedFloatingActionButton? by FragmentLazyView(this, R.id.fabRemoveBackground, true)
    val bMore: FloatingActionButton? by FragmentLazyView(this, R.id.bMore, true)

    /**
     * Size handed to loadImageItem. Setting a non-null value enables the remove-background button,
     * while setting null leaves the button as it was.
     */
    var imageSize: Size? = null
        set(value) {
            field = value

            if (value != null)
                fabRemoveBackground?.isEnabled = true
        }

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var designRepository: DesignRepository

    override val name: String = "Image Viewer"

    /** Thumbnails are picked for the tablet layout when the host activity uses it. */
    private val thumbnailPreference: Boolean
        get() = toolbarActivity?.isTablet == true

    override val layoutResId: Int
        get() = R.layout.dialog_image_viewer

    override fun onCreateView(savedInstanceState: Bundle?) {
        flPreview.setOnClickListener { dismiss() }

        // When true, the large-version load first waits on pingGeneratingLinkInScope, which keeps
        // pinging only while this viewer still has an active view.
        val wait = arguments?.getBoolean("argWaitForUpload", false) ?: false

        // argLicenseable wins; the Media under "item" is only read when argLicenseable is absent.
        val lp: Licenseable? =
            arguments?.extraFromJson<Licenseable>("argLicenseable")
                ?: arguments?.extraFromJson<Media>("item")

        // The watermark appears only for AI-generated Media when the user lacks AI access, so a
        // plain Licenseable never shows it.
        ivWatermark?.isVisible = (lp as? Media)?.aiGenerated == true && !hasAiAccess()

        val displaySize = screenSizePx
        val screenSize = Size(displaySize.x, displaySize.y)
        // Template size from the item's thumbnail, else the blank preview size passed in; it may
        // be null.
        val templateSize = lp?.thumbSize
            ?: arguments?.extraFromJson<Size>("argPreviewBlankSize")

        // Starts as the best large version that carries a size, else the template size; if both
        // are null, a decoded bitmap may fill it in later.
        imageSize = lp?.getBestLargeVersion(withSize = true)?.size ?: templateSize

        // Replaces the preview with the largest available version once the preview has loaded
        val loadLargerVersion: ImageViewer.(Boolean) -> Unit = { success ->
            val largeVersion = lp?.getBestLargeVersion()

            val scaledSize = (largeVersion?.size ?: lp?.thumbSize)?.let { fitSize(it, screenSize) }

            val dimensionalUrl = largeVersion?.imageUrl ?: when {
                // If the preview failed and the item has a license id, the untrimmed url is used.
                // Otherwise "/tab/" is trimmed, and argUrlString is the last fallback.
                !success && lp?.licenseId != null -> lp.url
                else -> lp?.url?.trimTabPath("/tab/")
            } ?: arguments?.getString("argUrlString")

            val onLoad: ImageViewer.(Boolean) -> Unit = {
                setProgressVisibility(View.GONE)
                fabRemoveBackground?.isEnabled = true
            }

            fun loadImage() {
                // With a positive known size the request is resized directly; otherwise the bitmap
                // is fetched first to learn its dimensions.
                if (scaledSize != null && scaledSize.widthValue > 0f && scaledSize.heightValue > 0f) {
                    val hostActivity = activity ?: return
                    val picasso = fromUrl(dimensionalUrl)
                    // After a successful preview its drawable becomes the placeholder, so the
                    // preview stays on screen until the large image replaces it.
                    val placeholder = if (success) ivImage?.drawable else placeholderFor(hostActivity, scaledSize)
                    val request = picasso.withPlaceholderFit(placeholder, true)
                        .resize(scaledSize.widthValue, scaledSize.heightValue)
                        .centerCrop(Gravity.TOP or Gravity.START)
                    // onLoad hides the progress indicator and re-enables the remove-background
                    // button.
                    ivImage?.let { request.loadInto(it, this, onLoad) }
                } else {
                    fromUrl(dimensionalUrl).fetch(this) { bitmap ->
                        if (bitmap != null) {
                            val hostActivity = activity ?: return@fetch
                            // Paid items are sized through Version.fitInto; any other item keeps
                            // its aspect ratio fitted to the screen.
                            val size = if (lp != null && lp.paid)
                                Licenseable.Version.fitInto(bitmap, screenSize, lp)
                            else
                                fitSize(Size(bitmap.width, bitmap.height), screenSize)

                            // Overrides imageSize only when neither a sized large version nor a
                            // template size existed; otherwise the earlier value is kept.
                            if (lp?.getBestLargeVersion(withSize = true) == null && templateSize == null)
                                imageSize = size

                            // A new request for the same url is built to display the bitmap at the
                            // measured size.
                            val picasso = fromUrl(dimensionalUrl)
                            val placeholder = if (success) ivImage?.drawable else placeholderFor(hostActivity, size)
                            val request = picasso.withPlaceholderFit(placeholder, true)
                                .resize(size.widthValue, size.heightValue)
                                .centerCrop(Gravity.TOP or Gravity.START)
                            ivImage?.let { request.loadInto(it, this, onLoad) }
                        }
                    }
                }
            }

            if (dimensionalUrl.isNullOrEmpty())
                onLoad(this, false)
            else if (wait)
                pingGeneratingLinkInScope(dimensionalUrl, this, keepPinging = { viewer, _ -> viewer.hasActiveView() }) { _, _ ->
                    loadImage()
                }
            else
                loadImage()
        }

        // Template size fitted to the screen, used to size the preview and its placeholder.
        val scaledTemplateSize = templateSize?.let { fitSize(it, screenSize) }

        // While waiting for an upload, an explicit preview url wins. Otherwise the order is
        // thumbUrl, then the best thumbnail version for this layout, then argPreviewUrl.
        val imageUrl = if (wait && arguments?.containsKey("argPreviewUrl") == true) {
            arguments?.getString("argPreviewUrl")
        } else {
            lp?.thumbUrl ?: lp?.getBestThumbVersion(thumbnailPreference).let { version ->
                if (version != null) version.imageUrl else arguments?.getString("argPreviewUrl")
            }
        }

        // With no url, a Media item is loaded from its local file.
        val picasso = if (imageUrl == null && lp is Media)
            fromFile(lp.fileUrl?.toFile())
        else
            fromUrl(imageUrl)

        // A known positive template size lets the preview load without measuring first.
        if (scaledTemplateSize != null && scaledTemplateSize.widthValue > 0f && scaledTemplateSize.heightValue > 0f) {
            picasso.withPlaceholder(placeholderFor(requireActivity(), scaledTemplateSize))
                .resize(scaledTemplateSize.widthValue, scaledTemplateSize.heightValue)
                .centerCrop(Gravity.TOP or Gravity.START)

            if (imageUrl != null) {
                // The button stays disabled and progress stays visible until loadLargerVersion's
                // onLoad runs.
                fabRemoveBackground?.isEnabled = false
                setProgressVisibility(View.VISIBLE)
                picasso.loadInto(ivImage!!, this, loadLargerVersion)
            } else {
                // A local file has no larger version to follow, so the image is simply shown.
                picasso.into(ivImage)
            }
        } else {
            // With no usable template size, the preview bitmap is fetched to measure it before
            // display.
            picasso.fetch(this) { bitmap ->
                if (bitmap != null) {
                    val size = if (lp != null && lp.paid)
                        Licenseable.Version.fitInto(bitmap, screenSize, lp)
                    else
                        fitSize(Size(bitmap.width, bitmap.height), screenSize)

                    // Only fills imageSize if nothing set it earlier.
                    if (imageSize == null)
                        imageSize = size

                    // The fetch just downloaded the image, so the OFFLINE policy redraws it from
                    // cache at the measured size.
                    activity?.let { hostActivity ->
                        picasso.networkPolicy(NetworkPolicy.OFFLINE)
                            .withPlaceholder(placeholderFor(hostActivity, size))
                            .resize(size.widthValue, size.heightValue)
                            .centerCrop(Gravity.TOP or Gravity.START)

                        if (imageUrl != null)
                            ivImage?.let { picasso.loadInto(it, this, loadLargerVersion) }
                        else
                            ivImage?.let { picasso.into(it) }
                    }
                } else {
                    // A failed preview fetch goes straight to the large version with success
                    // false, which selects the untrimmed url for licensed items.
                    loadLargerVersion(this, false)
                }
            }
        }

        val backRemoverFlow = arguments?.getBoolean("argBackRemoverFlow") == true
        // The action buttons are set up only in the background-remover or add flow.
        if (!backRemoverFlow && arguments?.getBoolean("argAddFlow") != true) return

        // Without an item there is nothing to open, so the buttons stay hidden.
        lp ?: return

        fabRemoveBackground?.run {
            // Outside background removal the same button is relabelled to open the item in the
            // editor.
            if (!backRemoverFlow) {
                setText(R.string.open_in_editor)
                setIconResource(R.drawable.ic_edit_24dp)
            }

            setOnClickListener {
                lifecycleScope.launch {
                    // Cached standard groups allow loading at once, with no network round trip.
                    if (sizeRepository.standardGroups.isNotEmpty()) {
                        loadItem(lp, imageUrl, backRemoverFlow)
                        return@launch
                    }

                    // Disabled during the fetch so repeated taps cannot start parallel requests.
                    it.isEnabled = false
                    val result = sizeRepository.fetchStandardSizes()
                    it.isEnabled = true

                    if (result.success) {
                        loadItem(lp, imageUrl, backRemoverFlow)
                    } else {
                        // If the size fetch fails, an error is shown and the item is not loaded.
                        this@ImageViewer.showLoadError()
                    }
                }
            }

            show()
        }

        // The more-options button is shown only for Media outside the background-remover flow.
        if (!backRemoverFlow && lp is Media) {
            bMore?.run {
                setOnClickListener {
                    // Dismisses first, then posts the delayed event that opens the image options
                    // for this Media.
                    dismiss()

                    BusEvent(
                        "cmdMediaSelected",
                        item = lp,
                        flow = MediaPickingFlow.IMAGE_OPTIONS
                    ).postDelayed()
                }

                setLongClickToastRes(R.string.more_options)

                onLaidOut {
                    // Reserves room for both buttons, for example heights 56 and 48 give 56*2 +
                    // 48*2 = 208 px.
                    view?.minimumHeight = height * 2 + (fabRemoveBackground?.let { it.height * 2 } ?: 0)
                }

                show()
            }
        } else {
            // With only one button shown, the room reserved is twice its height.
            fabRemoveBackground?.onLaidOut {
                view?.minimumHeight = height * 2
            }
        }

        // Prefetches standard sizes when no limits are cached; the result is not checked here.
        if (sizeRepository.limits.isEmpty())
            lifecycleScope.launch {
                sizeRepository.fetchStandardSizes()
            }
    }

    /**
     * Returns loadImageItem's result and passes imageSize as it stands at call time.
     */
    suspend fun loadItem(item: Licenseable, url: String?, backRemoverFlow: Boolean): Boolean =
        loadImageItem(
                designRepository,
                sizeRepository,
                item,
                url,
                imageSize,
                backRemoverFlow = backRemoverFlow
        )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only request code 1122 carrying data, and only when canUnlockViaFluer allows it.
        if (requestCode == 1122 && canUnlockViaFluer() && data != null)
            data.getStringExtra("UNLOCK_ID_VIA_FLUER")?.let { unlockId ->
                lifecycleScope.launch {
                    // The item is re-parsed from the arguments on ioDispatcher, not kept from
                    // onCreateView.
                    val item: Licenseable? = withContext(ioDispatcher) {
                        arguments?.extraFromJson<Licenseable>("argLicenseable")
                            ?: arguments?.extraFromJson<Media>("item")
                    }

                    // Loads only when the returned unlock id matches this item's license id.
                    if (item != null && unlockId == item.licenseId) {
                        // Uses the same url order as the preview, except that a null argPreviewUrl
                        // here falls through to thumbUrl.
                        val url =
                            (if (arguments?.getBoolean("argWaitForUpload", false) == true)
                                arguments?.getString("argPreviewUrl")
                            else
                                null)
                                ?: item.thumbUrl
                                ?: item.getBestThumbVersion(thumbnailPreference)?.imageUrl
                                ?: arguments?.getString("argPreviewUrl")

                        // Always loads in background-remover mode, whatever flow the arguments
                        // named.
                        loadItem(
                            item,
                            url,
                            backRemoverFlow = true
                        )
                    }
                }
            }
    }

    /**
     * Any other bus command is ignored; a pro unlock removes the watermark.
     */
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdNotifyProUnlocked")
            ivWatermark?.isVisible = false
    }
}
