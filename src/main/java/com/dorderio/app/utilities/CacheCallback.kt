package com.dorderio.app.utilities

import com.dorderio.core.util.info
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/**
 * Logs responses that OkHttp served from its cache.
 */
class CacheCallback : EventListener() {

    /**
     * Runs only for responses OkHttp served from its cache, so network responses are never logged
     * here.
     */
    override fun cacheHit(call: Call, response: Response) {
        info("Grabbed from cache with code ${response.code}: ${call.request().url}")
    }
}
