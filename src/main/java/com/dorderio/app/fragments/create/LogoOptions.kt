/*
 * Shows the list of actions for one logo image passed in the fragment arguments: adding it to
 * brand kit assets, using it in a new design with or without its background, downloading it, or
 * removing the watermark. onCreate reads the media and the optional picking flow, and onCreateView
 * makes sure page sizes are loaded, closing the sheet if that fetch fails. The options are the
 * displayed ImageOption entries, and some rows are drawn with a locked layout depending on pro
 * access and background-removal support. A tap starts a coroutine for the chosen action, and most
 * successful paths end by dismissing. A storage-permission grant retries the download, and a
 * pro-unlock event refreshes the option rows.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.cachedLogos
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkFailure
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppBranding
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.createDesignWithMedia
import com.dorderio.app.utilities.createJsonObject
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.selectBrandKitContext
import com.dorderio.app.utilities.showContactSupportDialog
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.app.utilities.showErrorDialog
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.showPaywall
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.widget.ImageOption
import com.dorderio.app.widget.ImageOption.ADD_TO_ASSETS
import com.dorderio.app.widget.ImageOption.DOWNLOAD
import com.dorderio.app.widget.ImageOption.REMOVE_BACKGROUND
import com.dorderio.app.widget.ImageOption.REMOVE_WATERMARK
import com.dorderio.app.widget.ImageOption.USE_IN_DESIGN
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formattedStringOf
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.stringOf
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.hasOrRequestPermissions
import com.dorderio.core.util.isDenied
import com.dorderio.core.util.okButton
import com.dorderio.core.util.setContentPadding
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toFileName
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toast
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Options fragment for one logo; every action uses the media read from the arguments and does
 * nothing while that media is null or the fragment is busy.
 */
@AndroidEntryPoint
class LogoOptions : HiltLogoOptionsBaseFragment<ImageOption>() {

    companion object {
        /**
         * Equals the highest view type getItemViewType returns, 1, for locked rows.
         */
        const val MAX_ITEM_LAYOUT_TYPE = 1
    }

    override val name = "Logo Options"

    /**
     * Parsed from the "item" argument in onCreate; it stays null if that argument is missing.
     */
    private var media: Media? = null

    /**
     * When this is AI_LOGO_MAKER, downloading needs pro access, and any non-null flow's key is
     * added as a tag on logos added to assets.
     */
    var mediaPickingFlow: MediaPickingFlow? = null

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var designRepository: DesignRepository

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        recyclerView.setContentPadding(dpToPx(8))

        // createDesignWithMedia needs the size list, so an empty repository is filled here; a
        // failed fetch shows a toast and closes the options instead of leaving them unusable.
        if (sizeRepository.sizes.isEmpty()) {
            lifecycleScope.launch {
                setProgressVisibility(View.VISIBLE)
                if (sizeRepository.fetchSizes().success)
                    setProgressVisibility(View.GONE)
                else {
                    showErrorToast()
                    dismiss()
                }
            }
        }
    }

    /**
     * DOWNLOAD gets its title set before filtering, then only entries whose isDisplayed is true
     * are kept, in enum order.
     */
    override fun getItemsOrNull(): List<ImageOption> = ImageOption.entries.asSequence()
        .map { imageOption ->
            if (imageOption == DOWNLOAD)
                imageOption.setTitle(R.string.download)
            imageOption
        }
        .filter(ImageOption::isDisplayed)
        .toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media = arguments?.getJsonExtra<Media>("item")
        if (arguments?.containsKey("argMediaPickingFlow") == true)
            // The argument must hold the exact name of a MediaPickingFlow constant, because
            // valueOf throws for any other string and the !! throws for a null value.
            mediaPickingFlow = MediaPickingFlow.valueOf(requireArguments().getString("argMediaPickingFlow")!!)
    }

    /**
     * View type 1 draws the row as a locked option; type 0 falls back to the base layout.
     */
    override fun getLayoutResId(viewType: Int) =
        if (viewType == 1) R.layout.item_locked_option
        else super.getLayoutResId(viewType)

    /**
     * A row is locked in two cases: DOWNLOAD in the AI logo maker flow without pro access, or
     * REMOVE_BACKGROUND when background removal is not available; every other row is type 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (
            (items[position] == DOWNLOAD && mediaPickingFlow == MediaPickingFlow.AI_LOGO_MAKER && !hasProAccess()) ||
            (items[position] == REMOVE_BACKGROUND && !canRemoveBackground)
        ) 1 else 0
    }

    /**
     * After pro is unlocked, the DOWNLOAD row is rebound so its view type is checked again and
     * drops to 0, and the watermark option is removed.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyProUnlocked") {
            updateItem(DOWNLOAD)
            remove(REMOVE_WATERMARK)
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // Copied to a local so the null check smart-casts for use inside the coroutine.
        val media = media
        if (isIdle && media != null) {
            lifecycleScope.launch {
                when (val option = items[position]) {
                    ADD_TO_ASSETS -> {
                        // Users who are not team members, or who lack the assets_manage
                        // permission, can only save to their own assets, so no picker is shown.
                        if (!isTeamMember() || !hasCompanyPermission("assets_manage")) {
                            addToAssets(BrandKitContext.USER_ASSETS, media)
                            return@launch
                        }

                        // Otherwise the user picks a brand kit context, with the company offered
                        // first, and the save runs in a new coroutine from the picker callback.
                        activity?.selectBrandKitContext(companyFirst = true, current = BrandKitContext.current()) { context ->
                            lifecycleScope.launch {
                                addToAssets(context, media)
                            }
                        }
                    }
                    USE_IN_DESIGN, REMOVE_BACKGROUND -> {
                        val removeBackground = option == REMOVE_BACKGROUND
                        // The same call serves both options, and only the flag differs; the sheet
                        // stays open if the design could not be created.
                        val success = createDesignWithMedia(
                            designRepository,
                            sizeRepository,
                            media,
                            removeBackground = removeBackground
                        )
                        if (success)
                            dismiss()
                    }
                    DOWNLOAD -> downloadMedia(media)
                    REMOVE_WATERMARK -> activity.showPaywall("Remove AI watermark")
                }
            }
        }
    }

    /**
     * Saves the media as a new BrandKitLogo in the given context: it loads the cached logos if
     * needed, creates the logo with a POST and, when needed, resends tags with a PUT. It then
     * updates the cache and tells the user where to find the logo.
     */
    private suspend fun addToAssets(context: BrandKitContext, media: Media? = this.media) {
        with(BrandKitLogo()) {
            setProgressVisibility(View.VISIBLE)
            logoType = 1
            if (media == null) return
            url = media.url ?: return
            name = media.assetName
            mediaPickingFlow?.let {
                tags = JSONArray().put(it.toKey())
            }

            Analytics.track("Add library $type")

            // The list under key 0L holds the context's logos; if it is not cached yet it is
            // fetched first so the new order can be computed, and a failed fetch stops with a
            // toast.
            if (!cachedLogos(context).containsKey(0L)) {
                val result = Dorderio.repository.fetchAssets(context, BrandKitAssetType.LOGO, activity)
                if (result is ApiResult.Fail<*, *>) {
                    toast(result.message)
                    setProgressVisibility(View.GONE)
                    return
                }
            }

            // Order is one past the last cached logo, for example a last order of 4 gives 5; when
            // no list exists even after fetching, it stays first in order, as the primary logo.
            if (cachedLogos(context).containsKey(0L))
                order = (cachedLogos(context)[0L]?.lastOrNull()?.order ?: 0) + 1
            else
                order = 0

            val endpoint = BrandKitAssetType.LOGO.endpoint(context.isWorkspace())

            // The logo built in this block is serialized and posted to the context's logo
            // endpoint; a null result means creation failed.
            var response = Dorderio.repository.request<JSONObject>(
                endpoint,
                toJson().toJsonRequestBody(),
                method = MethodType.POST
            )
            var asset = response.result?.let { BrandKitLogo(it) }

            if (tags != null && (asset?.tags?.length() ?: 0) == 0 && asset != null) {
                // The created asset came back without labels, so they are sent again as tags in an update
                response.result!!.put("tags", createJsonObject().put("labels", tags))

                val assetId = asset.assetId

                response = Dorderio.repository.request<JSONObject>(
                    "$endpoint/$assetId",
                    response.result!!.toJsonRequestBody(),
                    method = MethodType.PUT
                )
                asset = response.result?.let { BrandKitLogo(it) }
            }

            // The reason includes the status of the last response, the PUT when tags were resent,
            // and is passed to the error dialogs.
            val reason = "add_logo_to_assets_${response.status}"
            setProgressVisibility(View.GONE)
            if (asset != null) {
                asset.justCreated = true
                // The new logo goes to the front of the cached list and is marked justCreated;
                // nothing is inserted if that list is absent.
                cachedLogos(context)[0L]?.add(0, asset)
                val contextText = stringOf(if (context.isWorkspace()) R.string.workspace_assets else R.string.my_assets)

                // When the don't-show-again flag is set, only a toast appears; otherwise a dialog
                // explains where the logo is, and its negative button sends a cmdTryAiLogo event
                // with flag true.
                if (usagePrefs().isFlagSet("prefsKeyDoNotShowLogoLicenseAdded")) {
                    toast(formattedStringOf(R.string.added_to_s, contextText))
                } else {
                    showDoNotShowAgainDialog(
                        "prefsKeyDoNotShowLogoLicenseAdded",
                        formattedStringOf(R.string.added_to_s, contextText),
                        formattedStringOf(
                            R.string.find_this_logo_in_the_editor_by_tapping_on_elements_s1_and_then_s2,
                            contextText,
                            stringOf(R.string.see_all)
                        )
                    ) {
                        negativeButton(R.string.go_to_my_logos) {
                            Event("cmdTryAiLogo", flag = true).send()
                        }
                        positiveButton(android.R.string.ok) { }
                    }
                }
                // The sheet closes right after the toast or dialog is shown, without waiting for
                // the dialog.
                dismiss()
            } else if (response.isNetworkFailure) {
                activity?.showErrorDialog(reason, stringOf(R.string.please_check_your_connection))
            } else {
                activity?.showContactSupportDialog(
                    reason,
                    messageRes = R.string.failed_to_create_project_from_template_please_contact_s
                )
            }
        }
    }

    /**
     * Pro access is checked before the URL or permission, so locked users see the paywall even
     * without a URL. If storage permission has to be requested, nothing happens now and
     * onRequestPermissionsResult calls this again.
     */
    private fun downloadMedia(media: Media? = this.media) {
        val url = media?.url
        if (mediaPickingFlow == MediaPickingFlow.AI_LOGO_MAKER && !hasProAccess()) {
            activity.showPaywall("Download AI logo")
            dismiss()
        } else if (url != null && hasOrRequestPermissions(5002, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // A detached fragment has no activity, so the download is skipped.
            val activity = activity ?: return
            Analytics.track("Download logo")
            activity.startServiceCompat(
                DownloadAndOpenFileService.createIntent(activity, url, media?.assetName?.toFileName())
            )
            if (usagePrefs().isFlagSet("prefsKeyDoNotShowLogoDownloadHelp")) {
                dismiss()
            } else {
                val dialog = activity.showDoNotShowAgainDialog(
                    "prefsKeyDoNotShowLogoDownloadHelp",
                    R.string.check_your_notifications_for_requested_download,
                    R.string.pull_screen_down_from_the_top_to_see_the_progress
                ) { _ ->
                    okButton { }
                }
                // If the dialog is shown, the sheet closes when the dialog is dismissed; if no
                // dialog is returned, it closes at once.
                if (dialog != null)
                    dialog.setOnDismissListener { dismiss() }
                else
                    dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 5002 is the request code downloadMedia uses for the write-storage permission.
        if (requestCode == 5002) {
            if (isDenied(grantResults))
                // Denial only shows a toast that names the app; the download is not retried.
                toast(formattedStringOf(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppBranding.appName()))
            else if (grantResults.isNotEmpty()) {
                // Permission granted: retry the download after a short delay
                lifecycleScope.launch {
                    // The retry waits 500 ms and then calls downloadMedia with its default, the
                    // stored media.
                    delay(500L)
                    downloadMedia()
                }
            }
        }
    }
}
