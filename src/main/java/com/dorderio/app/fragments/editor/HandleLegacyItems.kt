/*
 * Routes a legacy sticker response into the shared sticker pipeline. It passes the JSON payload,
 * the pagination state and the picker's shared result holders to
 * StickerPicker.forwardStickerResponse with merge enabled.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaginationData
import com.dorderio.app.network.ApiResult
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun handleLegacyItems(
    status: ApiResult<JSONObject>,
    legacyDataKey: String,
    picker: StickerPicker,
    refresh: Boolean,
    legacyPaginationData: PaginationData,
    limit: Int,
    legacyElements: Ref.ObjectRef<List<Licenseable>?>,
    error: Ref.BooleanRef,
    nounProjectElements: Ref.ObjectRef<List<Licenseable>?>,
    elements: Ref.ObjectRef<List<Licenseable>?>,
    originalDataKey: String,
) {
    // Only status.result is passed, which may be null; the status itself is not forwarded.
    StickerPicker.forwardStickerResponse(
        legacyDataKey,
        picker,
        refresh,
        legacyPaginationData,
        limit,
        legacyElements,
        error,
        nounProjectElements,
        elements,
        originalDataKey,
        status.result,
        merge = true
    )
}
