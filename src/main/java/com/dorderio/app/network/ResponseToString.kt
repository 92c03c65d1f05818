package com.dorderio.app.network

/** The body of a response shortened for a log or report line; "null" when there is none. */
fun responseToString(result: Any?): String = result?.toString()?.firestarterMessage ?: "null"
