package com.dorderio.app.utilities

import com.dorderio.app.model.OurAd
import com.dorderio.app.network.ApiResult

/**
 * Passes a new result with no data but this result's status, so listeners see only the failure.
 */
suspend fun ApiResult<List<OurAd>>.notifyAdsFailure(completion: (suspend ApiResult<List<OurAd>>.() -> Unit)): Unit =
    completion(ApiResult(null, status))
