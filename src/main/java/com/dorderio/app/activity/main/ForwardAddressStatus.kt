/*
 * Calls the completion callback with a new ApiResult built from null and the incoming result's
 * status, so the address list is dropped.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.dorderio.app.network.ApiResult

suspend fun forwardAddressStatus(completion: suspend (ApiResult<List<Address>>) -> Unit, result: ApiResult<List<Address>>) = completion(ApiResult(null, result.status))
