/*
 * Builds the parameters for placing a picked image on the design and asks the editor's web view to
 * create it asynchronously. The caller's source JSON is changed in place with resize and
 * signed-URL flags, then wrapped together with size and position. The companion callbacks either
 * undo pending-upload state on error, or route the new element into upload, purchase, paid or
 * removal handling and then select it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.defaultJson
import com.dorderio.core.util.assetTypeName
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.parseUri
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ImageAdder(
    private val photo: Media,
    private val joSource: JSONObject,
    private val joSize: JSONObject,
    private val joPosition: JSONObject,
    private val owner: DesignEditorActivity,
    private val base64UploadId: String?,
    private val flow: MediaPickingFlow?,
) {
    fun addImage(activity: DesignEditorActivity) {
        try {
            // Online images are resized externally, except photodexia ones and webrand / inkive links on AWS
            val externalResize =
                photo.type == Media.typeOnlineUrl && photo.provider != "sstk" && photo.provider != "photodexia" &&
                        photo.url?.contains("photodexia.com/", true) != true &&
                        (photo.url?.contains(".amazonaws.com/", true) != true ||
                                photo.url?.contains(".webrand.", true) != true &&
                                photo.url?.contains(".inkive.", true) != true)
            joSource.put("external_resize", externalResize)

            // An externally resized URL that carries query parameters is a signed one
            val url = photo.url
            if (externalResize && url != null) {
                // True only when the parsed URI has at least one query parameter. A null or empty
                // set leaves signed_url absent rather than false.
                if (parseUri(url).queryParameterNames?.isEmpty() == false)
                    joSource.put("signed_url", true)
            }

            val joParams = defaultJson()
                .put("source", joSource)
                .put("size", joSize)
                .put("position", joPosition)
                .put("keep_box_size", true)

            // Only this provider adds the external source and id pair. Every other provider is
            // identified by its source JSON alone.
            if (photo.provider == "sstk") {
                joParams.put("external_source", photo.provider!!)
                        .put("external_id", photo.licenseId)
            }

            // Set before the create call is issued, so the flag is already in place when either
            // callback runs.
            if (owner.isReplacingSvg())
                owner.replacingSvg = true

            // The first lambda handles failure and the trailing lambda receives the new element
            // id. Both carry the same base64UploadId so upload bookkeeping can be settled.
            activity.webView?.designCreateAsync(BrandKitAssetType.IMAGE.assetTypeName, joParams.toString(), { error ->
                handleImageError(activity, base64UploadId, error)
            }) { id ->
                onImageAdded(photo, activity, flow, base64UploadId, owner, id)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cancelled caller stops, instead of the cancellation
            // being reported as an error.
            if (e is CancellationException)
                throw e

            logThrowable(6, e)

            activity.showError(e)
        }
    }

    companion object {
        fun handleImageError(
            activity: DesignEditorActivity,
            base64UploadId: String?,
            error: Throwable?
        ) {
            // Loading and upload are ended only if this id was still pending. A null or already
            // removed id just shows the error.
            if (activity.pendingUploads.remove(base64UploadId)) {
                activity.setEditorLoading(false)

                activity.endUpload()
            }

            activity.showError(error)
        }

        fun onImageAdded(
            photo: Media,
            activity: DesignEditorActivity,
            flow: MediaPickingFlow?,
            base64UploadId: String?,
            owner: DesignEditorActivity,
            id: String
        ) {
            // The id may arrive wrapped in quotes, e.g. "\"a1\"" becomes a1. The trimmed form is
            // used for every later call.
            val trimpedId = id.trim('"')
            photo.willReplaceSvgId = trimpedId
            val paid = photo.paid
            val priceCodeOrCredits = photo.priceCodeOrCredits
            val hasPurchaseData = photo.purchaseJson != null
            info("Added image: $trimpedId (not trimmed: $id) $paid $priceCodeOrCredits $hasPurchaseData")
            if (photo.isUploadable) {
                activity.uploadMediaToCanvas(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)
                activity.endUpload()

                activity.activeUploadIds.remove(base64UploadId)
            } else {
                // Subscription purchases are checked before paid ones. Inside this else branch
                // !isUploadable always holds, so any other media, including paid media without
                // purchase data, is scheduled for removal.
                if (photo.includedInSubscription && photo.purchaseJson != null) {
                    activity.confirmPurchase(photo)
                    activity.processPurchasedMedia(photo, flow, true)
                } else if (photo.paid && photo.purchaseJson != null) {
                    activity.confirmPurchase(photo)
                    activity.addPaidMedia(photo, trimpedId, true)
                    owner.showBuyCredits()
                } else if (!photo.isUploadable) {
                    owner.scheduleRemoval(trimpedId, 2000)
                }
            }

            // Runs on every path, including media just scheduled for removal.
            activity.updateSelection(trimpedId)
        }
    }
}
