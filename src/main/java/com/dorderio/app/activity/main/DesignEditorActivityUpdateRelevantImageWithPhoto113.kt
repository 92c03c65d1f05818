package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.newJsonObject
import org.json.JSONObject

/** Applies the base64 thumbnail: backgrounds take the data directly, other images get it as a source that keeps the box size. */
fun DesignEditorActivity.updateRelevantImageWithPhoto1_onSuccess(
    flow: MediaPickingFlow,
    photo: Media,
    base64Thumb: String,
    justLicensed: Boolean,
    base64UploadId: String
) {
    // Only the editor background flow or an SVG id of "background" counts as a background;
    // everything else is wrapped as a source so the existing box size is kept.
    val o = if (flow != MediaPickingFlow.EDITOR_BACKGROUND && photo.willReplaceSvgId != "background")
        newJsonObject().put("source", JSONObject().put("base_64", base64Thumb)).put("keep_box_size", true)
    else
        newJsonObject().put("base_64", base64Thumb)

    // The pending upload id is passed on so the shared handler can match this result to its
    // upload.
    updateRelevantImageWithPhoto(photo, flow, justLicensed, base64UploadId, o)
}
