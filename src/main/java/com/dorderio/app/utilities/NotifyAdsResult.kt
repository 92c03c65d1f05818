/*
 * Runs the completion callback with this ad result as its receiver, unchanged.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.OurAd
import com.dorderio.app.network.ApiResult

suspend fun ApiResult<List<OurAd>>.notifyAdsResult(completion: suspend ApiResult<List<OurAd>>.() -> Unit) {
    completion()
}
