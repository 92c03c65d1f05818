package com.dorderio.app.network

/** The text shortened for a log line. */
val String.firestarterMessage: String
    get() = if (length > 300) take(300) + "…" else this

/** The status and the shortened body of a result, for log lines. */
fun describeResult(result: ApiResponse<*>?): String =
    if (result == null) "No result" else "${result.status} ${result.result.toString().firestarterMessage}"

/** [describeResult] of this result, in the forms part of the code calls it. */
fun ApiResponse<*>?.errorMessage(): String = describeResult(this)

val ApiResponse<*>?.errorMessage: String
    get() = describeResult(this)

@JvmName("errorMessageOf")
fun errorMessage(result: ApiResponse<*>?): String = describeResult(result)

/** [describeResult] under the other names the screens and services call it by. */
fun describeResponse(result: ApiResponse<*>?): String = describeResult(result)

val ApiResponse<*>?.resultDescription: String
    get() = describeResult(this)

val ApiResponse<*>?.responseMessage: String
    get() = describeResult(this)

val ApiResponse<*>?.responseErrorMessage: String
    get() = describeResult(this)

fun responseErrorMessage(result: ApiResponse<*>?): String = describeResult(result)

@JvmName("errorMessageOfReceiver")
fun ApiResponse<*>?.errorMessageOf(): String = describeResult(this)

fun getResultMessage(result: ApiResponse<*>?): String = describeResult(result)

fun resultMessage(result: ApiResponse<*>?): String = describeResult(result)

@get:JvmName("resultMessageValue")
val ApiResponse<*>?.resultMessage: String
    get() = describeResult(this)

/** No response arrived at all (status 0): the device is offline or the host unreachable. */
val Int.isConnectionError: Boolean
    get() = this == 0

@get:JvmName("getIsNetworkError")
val Int.isNetworkError: Boolean
    get() = this == 0

fun isNetworkError(status: Int): Boolean = status == 0

/** Neither trying again nor carrying on without the result helps (see [ApiResponse.recoverable]). */
fun Int.isUnrecoverable(): Boolean = !(isRetryable() || this == java.net.HttpURLConnection.HTTP_NOT_FOUND)

@get:JvmName("getIsUnrecoverable")
val Int.isUnrecoverable: Boolean
    get() = isUnrecoverable()

fun ApiResponse<*>?.responseErrorText(): String = describeResult(this)

/** The text shortened for a log line, as [firestarterMessage]. */
fun String.takeForLogs(): String = firestarterMessage
