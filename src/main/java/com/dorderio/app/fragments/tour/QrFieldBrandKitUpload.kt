/*
 * Builds a brand kit logo or icon from the event's media URL and POSTs it to the user-assets
 * endpoint of the business API. On success it posts a cmdBrandKitItemsUpdated bus event and
 * updates the QR view model's logo and preview on the main dispatcher. On failure it shows a toast
 * through the fields instead.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.brandKitIcons
import com.dorderio.app.model.getBrandKitLogos
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.utilities.isLogoAllowed
import com.dorderio.app.utilities.isLogoUploadAllowed
import com.dorderio.app.utilities.isTrustedHost
import com.dorderio.businesscards.R
import com.dorderio.core.util.jsonRequestBody
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.showToast
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Uploads the event's media as a brand kit logo or icon and passes the new asset to the QR view model. */
class QrFieldBrandKitUpload(private val event: BusEvent, private val fields: QrFields) {
    suspend fun run() {
        // The asset is a logo when either logo check passes; otherwise the upload becomes an icon.
        val type = if (isLogoAllowed() || isLogoUploadAllowed()) BrandKitAssetType.LOGO else BrandKitAssetType.ICON
        val asset = if (type == BrandKitAssetType.LOGO) BrandKitLogo() else BrandKitIcon()
        // Looks up the entry under key 0L in the user-asset logos or icons that match the chosen
        // type.
        val assets = (if (asset is BrandKitLogo) getBrandKitLogos(BrandKitContext.USER_ASSETS) else BrandKitContext.USER_ASSETS.brandKitIcons)[0L]
        if (assets != null)
            // The new asset goes one above the first existing order, e.g. a first order of 4 gives
            // 5, and an empty list gives 1; with no entry, the order is left out of the body.
            asset.order = (assets.firstOrNull()?.order ?: 0) + 1
        else
            asset.omitOrder = true
        asset.logoType = 2
        // Requires event.media to be non-null; a null media throws before any request is sent.
        asset.url = event.media!!.url

        val result = Dorderio.repository.request<JSONObject>(
            endpoint = type.pathFor(BrandKitContext.USER_ASSETS.contextKey, *longArrayOf()),
            params = asset.toJsonBody().toString().jsonRequestBody,
            env = AppConfig.businessApiUrl,
            // Static and storage hosts get no credentials.
            doNotAppendCredentials = if (AppConfig.businessApiUrl == "https://static.app.example/assets/") true else AppConfig.businessApiUrl == AppConfig.staticUrl || AppConfig.businessApiUrl == AppConfig.s3Url,
            method = MethodType.POST
        )
        // A failed request and a null result both lead to the failure toast below.
        val json = if (result.success) result.result else null
        val newAsset = if (json != null) {
            if (asset is BrandKitLogo)
                BrandKitLogo(json)
            else
                BrandKitIcon(json)
        } else
            null

        if (newAsset != null)
            withContext(mainDispatcher) {
                BusEvent("cmdBrandKitItemsUpdated", type).post()

                fields.viewModel.updateLogoAndPreview(newAsset.url, newAsset.defaultThumbUrl, newAsset.size)
            }
        else
            withContext(mainDispatcher) {
                fields.showToast(R.string.failed_to_upload_selected_image_please_try_again)
            }
    }
}
