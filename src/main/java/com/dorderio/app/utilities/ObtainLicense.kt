package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Size
import com.dorderio.core.util.launchSafely
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Licenses [joPurchase] through the payment repository into [brandKitContext] (the current one
 * when null), and passes the licensed assets to [callback] on the main thread. On failure the
 * error is shown and [callback] gets null.
 */
fun Activity.obtainLicense(
    joPurchase: JSONObject,
    thumbFilledFormat: Size? = null,
    contentType: String? = null,
    brandKitContext: BrandKitContext? = null,
    brandKitAssetType: BrandKitAssetType? = null,
    callback: Activity.(List<BrandKitAsset>?) -> Unit
) {
    launchSafely {
        val assets = try {
            Dorderio.paymentRepository.obtainLicense(
                joPurchase,
                thumbSize = thumbFilledFormat,
                licenseContentType = contentType,
                brandKitContext = brandKitContext ?: BrandKitContext.current(),
                expectingType = brandKitAssetType
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            toastError()
            null
        }
        callback(assets)
    }
}
