/*
 * Passes the address-list result to the completion callback unchanged and suspends until the
 * callback returns.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.dorderio.app.network.ApiResult

suspend fun forwardAddressResult(completion: suspend (ApiResult<List<Address>>) -> Unit, result: ApiResult<List<Address>>) = completion(result)
