package com.dorderio.app.network

/**
 * The result and status of a backend request, under the name part of the code uses for
 * [ApiResponse].
 */
typealias ApiResult<T> = ApiResponse<T>
