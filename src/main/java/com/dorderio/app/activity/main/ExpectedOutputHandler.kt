/*
 * Reads an "expected_output" URL from a JSON API result and, when it is present, hands it to
 * pingGeneratingLinkInScope together with a check that the original sticker still carries the same
 * media. The second callback then replaces that sticker with a copy of its media that points at
 * the new URL and is flagged as background-removed. When the URL is missing or the sticker is
 * gone, a failure toast is shown, and the action is put back at actionPosition if the same sticker
 * is still selected. Every path that ends ends by dropping stickerId from processingStickerIds.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Media
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.onBackgroundRemoved
import com.dorderio.app.utilities.pingGeneratingLinkInScope
import com.dorderio.app.utilities.toast
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.businesscards.R
import com.dorderio.core.util.string
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toObject
import org.json.JSONObject

class ExpectedOutputHandler(
    private val activity: StickerViewEditorActivity,
    private val selectedSticker: Sticker?,
    private val actionPosition: Int,
    private val item: ElementAction,
    private val stickerId: String,
    private val mediaId: String
) : suspend (ApiResult<JSONObject>) -> Unit {
    override suspend fun invoke(result: ApiResult<JSONObject>) {
        // A null result or a null lookup leaves url null, which takes the failure branch at the
        // bottom.
        val url = result.result?.string("expected_output")

        if (url != null) {
            pingGeneratingLinkInScope(url, activity, 90, { activity, _ ->
                activity.stickerView.stickers.any {
                    // Matching on both id and mediaId means a sticker whose media changed in the
                    // meantime no longer counts as present.
                    it.id == stickerId && (it as? DrawableSticker)?.media?.mediaId == mediaId
                }
            }) { activity, found ->
                val v = if (found) (activity.stickerView.stickers.firstOrNull {
                    it.id == stickerId && (it as? DrawableSticker)?.media?.mediaId == mediaId
                } as? DrawableSticker)?.media else null

                // Work on a separate copy of the sticker's media
                val media = if (v != null)
                    v.toJson().toObject<Media>()
                else
                    null

                if (media != null) {
                    media.copyLicenseDataFrom(Media(Media.typeOnlineUrl))
                    // The id is derived from the old one, so media "abc" becomes
                    // "abc_removed_background".
                    media.mediaId = mediaId + "_removed_background"
                    // The asset and the local file are cleared so that the media refers only to
                    // the generated URL, which serves as both thumbnail and full image.
                    media.assetId = null
                    media.fileUrl = null
                    media.thumbUrl = url
                    media.url = url
                    media.type = Media.typeOnlineUrl
                    media.backgroundRemoved = true

                    // The type comes from the originally selected sticker, so selectedSticker must
                    // be a DrawableSticker here, while the sticker to replace is looked up by id
                    // alone.
                    activity.addOrReplaceDrawableSticker(
                        media,
                        (selectedSticker as DrawableSticker).type,
                        stickerToReplace = activity.stickerView.stickers.firstOrNull { it.id == stickerId } as? DrawableSticker
                    )
                    onBackgroundRemoved()
                } else {
                    // The toast is shown only when the sticker has disappeared, not when it was
                    // found without media.
                    if (!found)
                        activity.toast(R.string.failed_to_load_image)

                    if (activity.stickerView.currentSticker == selectedSticker) {
                        // Put the action back if this sticker is still selected
                        activity.add(actionPosition, item)
                    }
                }

                // remove returns true only if the id was still listed, so progress is refreshed
                // just once per sticker.
                if (activity.processingStickerIds.remove(stickerId))
                    activity.updateProgress(true)
            }
        } else {
            // No URL came back, so the same recovery runs as in the not-found case above.
            activity.toast(R.string.failed_to_load_image)

            if (activity.stickerView.currentSticker == selectedSticker) {
                // Put the action back if this sticker is still selected
                activity.add(actionPosition, item)
            }

            if (activity.processingStickerIds.remove(stickerId))
                activity.updateProgress(true)
        }
    }
}
