/*
 * Interceptor that scales per-request timeouts by an optional integer header.
 */
package com.dorderio.app.network

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class TimeoutsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Optional header scaling all timeouts; it is stripped before the request goes out
        val factor = request.header("timeouts_factor")?.let {
            request = request.newBuilder().removeHeader("timeouts_factor").build()
            // A non-numeric value falls back to 1, yet the header is still removed.
            it.toIntOrNull()
        } ?: 1

        // For example, factor 2 gives 70 seconds each for connect, read and write, and a 2-minute
        // limit on the whole call.
        val timeoutSeconds = factor * 35
        chain.call().timeout().timeout(factor.toLong(), TimeUnit.MINUTES)
        return chain.withConnectTimeout(timeoutSeconds, TimeUnit.SECONDS).withReadTimeout(timeoutSeconds, TimeUnit.SECONDS).withWriteTimeout(timeoutSeconds, TimeUnit.SECONDS).proceed(request)
    }
}
