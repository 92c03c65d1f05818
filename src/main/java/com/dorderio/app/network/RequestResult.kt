package com.dorderio.app.network

/** The result and status of a backend request, under the name part of the code uses for [ApiResponse]. */
typealias RequestResult<T> = ApiResponse<T>

/** The result and status of a backend request, under the name part of the code uses for [ApiResponse]. */
typealias NetworkResult<T> = ApiResponse<T>

/** The result and status of a backend request, under the name part of the code uses for [ApiResponse]. */
typealias FirestarterResult<T> = ApiResponse<T>

/** The result and status of a backend request whose result type does not matter to the reader. */
typealias ServerResponse = ApiResponse<Any?>
