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
