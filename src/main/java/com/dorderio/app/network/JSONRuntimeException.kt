/*
 * Wraps an org.json JSONException in a RuntimeException, keeping it as the cause.
 */
package com.dorderio.app.network

import org.json.JSONException

/**
 * RuntimeException(Throwable) sets the message to the cause's toString().
 */
class JSONRuntimeException(e: JSONException) : RuntimeException(e)
